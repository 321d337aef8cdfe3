/*
 * Stores one price and a hidden flag per slot and shifts them as a scrolling window padded with
 * the last kept entry. Hidden and out-of-range slots read as NaN.
 */
package velox.bookmap;

public class PriceSeries {
  public final double[] prices;
  public final boolean[] hidden;

  public PriceSeries(int size) {
    prices = new double[size];
    hidden = new boolean[size];
  }

  /**
   * The second argument is the last kept slot and the third is the pad count: after the move,
   * slots index+1 through index+highestIndex copy slot index.
   */
  public void shiftEntries(int shiftFrom, int index, int highestIndex) {
    if (shiftFrom > 0) {
      for (int i = shiftFrom; i <= index; i++) {
        prices[i - shiftFrom] = prices[i];
        hidden[i - shiftFrom] = hidden[i];
      }
      index -= shiftFrom;
      highestIndex += shiftFrom;
    }

    for (int i = index + 1; i <= index + highestIndex; i++) {
      prices[i] = prices[index];
      hidden[i] = hidden[index];
    }
  }

  public void setPrice(int index, TradeEvent trade, boolean isHidden) {
    prices[index] = trade.price;
    setVisible(index, isHidden);
  }

  public void setVisible(int index, boolean visible) {
    // hidden holds the negation of the flag.
    hidden[index] = !visible;
  }

  public double[] getPrices(int fromIndex, int toIndex) {
    double[] result = new double[toIndex - fromIndex];
    for (int i = fromIndex; i < toIndex; i++) {
      result[i - fromIndex] = getPrice(i);
    }
    return result;
  }

  public double getPrice(int index) {
    // Indices past the end read as NaN instead of throwing, but negative ones still throw.
    if (index >= hidden.length) {
      return Double.NaN;
    }
    return hidden[index] ? Double.NaN : prices[index];
  }
}
