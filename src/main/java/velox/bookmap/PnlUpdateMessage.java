package velox.bookmap;

/**
 * Profit and loss of one alias at a time (nanoseconds).
 */
public class PnlUpdateMessage {
    public String alias;
    public long timestamp;
    public double pnl;
}
