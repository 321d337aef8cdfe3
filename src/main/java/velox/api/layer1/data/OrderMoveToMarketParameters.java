package velox.api.layer1.data;

/**
 * A request to move an order to the market, at most the given number of ticks through it.
 */
public class OrderMoveToMarketParameters extends OrderUpdateParameters {
    public final int offset;

    public OrderMoveToMarketParameters(String orderId, int offset) {
        super(orderId);
        this.offset = offset;
    }
}
