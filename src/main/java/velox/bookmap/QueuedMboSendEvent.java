package velox.bookmap;

/**
 * A new order of the market by order book of one alias, queued for indicator calculators.
 */
public class QueuedMboSendEvent {
    public final String alias;
    public final String orderId;
    public final boolean isBid;
    public final int price;
    public final int size;

    public QueuedMboSendEvent(String alias, String orderId, boolean isBid, int price, int size) {
        this.alias = alias;
        this.orderId = orderId;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }
}
