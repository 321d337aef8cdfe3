package velox.bookmap;

/**
 * A cancelled order of the market by order book of one alias, queued for indicator calculators.
 */
public class QueuedMboCancelEvent {
    public final String alias;
    public final String orderId;

    public QueuedMboCancelEvent(String alias, String orderId) {
        this.alias = alias;
        this.orderId = orderId;
    }
}
