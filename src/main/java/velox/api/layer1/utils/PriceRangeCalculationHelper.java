package velox.api.layer1.utils;

/**
 * Helper for price range calculations. The program creates one at startup so that the class is
 * loaded before the charts need it.
 */
public class PriceRangeCalculationHelper {
}
