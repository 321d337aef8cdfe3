package velox.bookmap;

/**
 * A cancelled order of the market by order book of one alias, queued for indicator calculators.
 */
public class MboCancelEvent2 {
    public final String alias;
    public final String orderId;

    public MboCancelEvent2(String alias, String orderId) {
        this.alias = alias;
        this.orderId = orderId;
    }
}
