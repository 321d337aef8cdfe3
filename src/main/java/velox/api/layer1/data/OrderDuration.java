package velox.api.layer1.data;

/**
 * How long an order stays working.
 */
public enum OrderDuration {
    GTC, FOK, IOC
}
