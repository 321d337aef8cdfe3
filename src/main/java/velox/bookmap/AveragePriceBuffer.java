/*
 * Keeps a running volume-weighted average trade price per slot, along with total volume and
 * bid-aggressor volume. shift slides the window left and clears the freed slots, and addTrade
 * folds a trade into a slot when pad is true.
 */
package velox.bookmap;

public class AveragePriceBuffer {
  public final int[] volumes;
  public final double[] averages;
  public final int[] bidVolumes;
  protected int size;

  public AveragePriceBuffer(int size) {
    this.size = size;
    averages = new double[size];
    volumes = new int[size];
    bidVolumes = new int[size];
  }

  /**
   * Slots shiftX..index move down by shiftX, then the shiftX slots after the new index are zeroed.
   * For example, shiftX 2 with index 5 moves slots 2..5 to 0..3 and clears 4 and 5.
   */
  public void shift(int shiftX, int index) {
    if (shiftX > 0) {
      for (int i = shiftX; i <= index; i++) {
        volumes[i - shiftX] = volumes[i];
        averages[i - shiftX] = averages[i];
        bidVolumes[i - shiftX] = bidVolumes[i];
      }
      index -= shiftX;
    }
    for (int i = index + 1; i <= index + shiftX; i++) {
      volumes[i] = 0;
      averages[i] = 0;
      bidVolumes[i] = 0;
    }
  }

  public void addTrade(int index, TradeEvent trade, boolean pad) {
    if (pad) {
      addToAverage(index, trade.price, trade.size, trade.isBidAggressor);
    }
  }

  /**
   * Example: volume 10 at average 100 plus 5 at 103 gives sum 1515, volume 15 and average 101.
   * Sizes of zero or less are skipped, so an empty slot is never divided by zero.
   */
  protected void addToAverage(int index, double price, int lastSize, boolean isBid) {
    if (lastSize > 0) {
      double sum = price * lastSize + (volumes[index] * averages[index]);
      volumes[index] += lastSize;
      if (isBid) {
        bidVolumes[index] += lastSize;
      }
      averages[index] = sum / volumes[index];
    }
  }
}
