/*
 * Keeps a grid of depth sizes, with one int row per step and one column per price level, plus
 * per-row lowest and highest indices and, when hasLimits is set, per-row limits. update fills row
 * 0 from a depth book, shiftRows scrolls rows down and pads new ones with copies of the last kept
 * row, and the index getters widen stored indices by the limits.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

public class DepthLevels {
  public final int rowCount;
  public final int columnCount;
  public final int[][] values;
  /**
   * Holds the latest raw value per column for each side, written on every setValue with zeros
   * included.
   */
  private final int[] initialValues;
  private final int[] lastValues;

  private int[] lowestIndices;
  private int[] highestIndices;

  private final boolean hasLimits;
  private int[] lowLimits;
  private int[] highLimits;

  private final Supplier<int[]> rowFactory;

  public DepthLevels(int rowCount, int columnCount, Supplier<int[]> rowFactory, boolean hasLimits) {
    this.columnCount = columnCount;
    this.rowCount = rowCount;
    this.rowFactory = rowFactory;
    this.hasLimits = hasLimits;
    values = new int[rowCount][columnCount];
    initialValues = new int[columnCount];
    lastValues = new int[columnCount];
    lowestIndices = new int[rowCount];
    highestIndices = new int[rowCount];
    // Lowest indices start at -1 and highest at 0 until setIndices writes a row.
    Arrays.fill(lowestIndices, -1);
    if (hasLimits) {
      lowLimits = new int[rowCount];
      highLimits = new int[rowCount];
    }
  }

  /**
   * Example: shiftFrom 2, highestIndex 5 and index 1 move rows 2..5 to 0..3, leaving highestIndex
   * 3 and index 3, so rows 4..6 are padded from row 3. Moved rows are shared by reference, while
   * each padded row gets a fresh array from rowFactory and a copy of the contents.
   */
  public void shiftRows(int shiftFrom, int highestIndex, int index) {
    if (shiftFrom > 0) {
      for (int i = shiftFrom; i <= highestIndex; i++) {
        values[i - shiftFrom] = values[i];
        lowestIndices[i - shiftFrom] = lowestIndices[i];
        highestIndices[i - shiftFrom] = highestIndices[i];
        if (hasLimits) {
          lowLimits[i - shiftFrom] = lowLimits[i];
          highLimits[i - shiftFrom] = highLimits[i];
        }
      }
      highestIndex -= shiftFrom;
      index += shiftFrom;
    }
    for (int i = highestIndex + 1; i <= highestIndex + index; i++) {
      values[i] = rowFactory.get();
      System.arraycopy(values[highestIndex], 0, values[i], 0, columnCount);
      lowestIndices[i] = lowestIndices[highestIndex];
      highestIndices[i] = highestIndices[highestIndex];
      if (hasLimits) {
        lowLimits[i] = lowLimits[highestIndex];
        highLimits[i] = highLimits[highestIndex];
      }
    }
  }

  public void setValue(int row, int column, int value, boolean isInitial) {
    // Columns outside 0..columnCount-1 are ignored.
    if (0 <= column && column < columnCount) {
      if (value == 0) {
        // a zero value shows the value last stored for the other side
        int[] values = isInitial ? lastValues : initialValues;
        this.values[row][column] = values[column];
      } else {
        this.values[row][column] = value;
      }
      int[] lastUpdatedValues = isInitial ? initialValues : lastValues;
      lastUpdatedValues[column] = value;
    }
  }

  public void update(DepthBook depthBook, int offset, Integer lowLimit, Integer highLimit) {
    // A missing best price counts as 0. Column i covers level offset - i and is written as the
    // initial side when at or below the best price, so offset 100 with best 98 makes columns 2 and
    // up initial.
    Integer bestPrice = ObjectUtils.firstNonNull(depthBook.getBestPrice(true), 0);
    for (int i = 0; i < columnCount; i++) {
      int depth = offset - i;
      setValue(0, i, depthBook.getSize(depth), depth <= bestPrice);
    }
    if (lowLimit != null && highLimit != null) {
      // Indices are stored only when both limits are given; offset 100 with lowLimit 95 and
      // highLimit 105 stores 5 and -5.
      setIndices(0, offset - lowLimit, offset - highLimit);
    }
  }

  public void setIndices(int row, int lowestIndex, int highestIndex) {
    lowestIndices[row] = lowestIndex;
    highestIndices[row] = highestIndex;
  }

  public void setLimits(int row, int lowLimit, int highLimit) {
    if (hasLimits) {
      lowLimits[row] = lowLimit;
      highLimits[row] = highLimit;
    }
  }

  public int[] getIndices(boolean isLowestIndices) {
    int[] result = isLowestIndices ? lowestIndices : highestIndices;
    // Cloning keeps callers from writing into the stored indices.
    result = result.clone();
    if (hasLimits) {
      for (int i = 0; i < result.length; i++) {
        if (isLowestIndices) {
          result[i] = Math.min(result[i], lowLimits[i]);
        } else {
          result[i] = Math.max(result[i], highLimits[i]);
        }
      }
    }
    return result;
  }

  public int getIndex(boolean getLowest, int row) {
    int value = (getLowest ? lowestIndices : highestIndices)[row];
    if (hasLimits) {
      if (getLowest) {
        value = Math.min(value, lowLimits[row]);
      } else {
        value = Math.max(value, highLimits[row]);
      }
    }
    return value;
  }
}
