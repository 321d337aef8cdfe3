package velox.api.layer1.utils;

/**
 * Result of a price calculation for an indicator's markers.
 */
public class CalculatePricesResult {
}
