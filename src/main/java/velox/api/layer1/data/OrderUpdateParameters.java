package velox.api.layer1.data;

/**
 * A request to change a working order.
 */
public abstract class OrderUpdateParameters {
    public final String orderId;

    protected OrderUpdateParameters(String orderId) {
        this.orderId = orderId;
    }
}
