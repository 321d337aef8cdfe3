package velox.api.layer1.data;

/**
 * A request to move an order to new absolute prices.
 */
public class OrderMoveParameters extends OrderUpdateParameters {
    public final double stopPrice;
    public final double limitPrice;

    public OrderMoveParameters(String orderId, double stopPrice, double limitPrice) {
        super(orderId);
        this.stopPrice = stopPrice;
        this.limitPrice = limitPrice;
    }
}
