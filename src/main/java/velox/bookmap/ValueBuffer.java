/*
 * Stores open, high, low and close values per slot, starting as NaN so unwritten slots read as no
 * value. Shifts scroll and pad them like the other buffers, and setValues writes all four at once.
 */
package velox.bookmap;

import java.util.Arrays;

public class ValueBuffer {
  public final double[] openValues;
  public final double[] highValues;
  public final double[] lowValues;
  public final double[] closeValues;

  public ValueBuffer(int size) {
    openValues = new double[size];
    highValues = new double[size];
    lowValues = new double[size];
    closeValues = new double[size];
    Arrays.fill(openValues, Double.NaN);
    Arrays.fill(highValues, Double.NaN);
    Arrays.fill(lowValues, Double.NaN);
    Arrays.fill(closeValues, Double.NaN);
  }

  /**
   * Example: shiftFrom 1, highestIndex 4 and index 2 move slots 1..4 to 0..3, then index becomes 3
   * and slots 4..6 copy slot 3.
   */
  public void shiftValues(int shiftFrom, int highestIndex, int index) {
    if (shiftFrom > 0) {
      for (int i = shiftFrom; i <= highestIndex; i++) {
        openValues[i - shiftFrom] = openValues[i];
        highValues[i - shiftFrom] = highValues[i];
        lowValues[i - shiftFrom] = lowValues[i];
        closeValues[i - shiftFrom] = closeValues[i];
      }
      highestIndex -= shiftFrom;
      index += shiftFrom;
    }
    for (int i = highestIndex + 1; i <= highestIndex + index; i++) {
      openValues[i] = openValues[highestIndex];
      highValues[i] = highValues[highestIndex];
      lowValues[i] = lowValues[highestIndex];
      closeValues[i] = closeValues[highestIndex];
    }
  }

  public void setValues(int index, double open, double high, double low, double close) {
    openValues[index] = open;
    highValues[index] = high;
    lowValues[index] = low;
    closeValues[index] = close;
  }
}
