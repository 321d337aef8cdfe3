package velox.bookmap;

/**
 * A changed order of the market by order book of one alias, queued for indicator calculators.
 */
public class QueuedMboReplaceEvent {
    public final String alias;
    public final String orderId;
    public final int price;
    public final int size;

    public QueuedMboReplaceEvent(String alias, String orderId, int price, int size) {
        this.alias = alias;
        this.orderId = orderId;
        this.price = price;
        this.size = size;
    }
}
