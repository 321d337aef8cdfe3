/*
 * Holds a price, a validity flag that starts false and a calculation result, and prints as the
 * result alone.
 */
package velox.bookmap;

import velox.api.layer1.utils.CalculatePricesResult;

public class PriceResult {
  public Double price;
  public Boolean valid = false;
  public CalculatePricesResult result;

  @Override
  public String toString() {
    return "" + result;
  }
}
