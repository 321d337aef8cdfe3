package velox.bookmap;

/**
 * A depth update of one alias, queued for indicator calculators.
 */
public class QueuedDepthEvent {
    public final String alias;
    public final boolean isBid;
    public final int price;
    public final int size;

    public QueuedDepthEvent(String alias, boolean isBid, int price, int size) {
        this.alias = alias;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }
}
