/*
 * Records a market mode per slot, shifts the slots with the same scroll-and-pad scheme as the
 * other buffers, and exports ranges as int codes.
 */
package velox.bookmap;

import velox.api.layer1.data.MarketMode;

public class MarketModeHistory {
  public MarketMode[] modes;

  public MarketModeHistory(int count) {
    modes = new MarketMode[count];
  }

  /**
   * After slots shiftFrom..highestIndex move down, the slots past the new highestIndex repeat its
   * mode, so padded slots carry the latest known mode.
   */
  public void shiftModes(int shiftFrom, int highestIndex, int index) {
    if (shiftFrom > 0) {
      for (int i = shiftFrom; i <= highestIndex; i++) {
        modes[i - shiftFrom] = modes[i];
      }
      highestIndex -= shiftFrom;
      index += shiftFrom;
    }
    for (int i = highestIndex + 1; i <= highestIndex + index; i++) {
      modes[i] = modes[highestIndex];
    }
  }

  public void setMode(int index, MarketMode mode) {
    modes[index] = mode;
  }

  /**
   * from is inclusive and to is exclusive.
   */
  public int[] getModeCodes(int from, int to) {
    int[] result = new int[to - from];
    for (int i = from; i < to; i++) {
      result[i - from] = toCode(modes[i]);
    }
    return result;
  }

  /**
   * Null and HALTED both map to 0, OPEN maps to 1 and END_OF_DAY to 2; any other mode throws.
   */
  private int toCode(MarketMode mode) {
    if (mode == null) {
      return 0;
    } else {
      switch (mode) {
        case OPEN:
          return 1;
        case END_OF_DAY:
          return 2;
        case HALTED:
          return 0;
        default:
          throw new IllegalStateException("Unknown market mode: " + mode);
      }
    }
  }
}
