package velox.api.layer1.data;

/**
 * A request to change the size of an order.
 */
public class OrderResizeParameters extends OrderUpdateParameters {
    public final int size;

    public OrderResizeParameters(String orderId, int size) {
        super(orderId);
        this.size = size;
    }
}
