package velox.bookmap;

/**
 * A trade of the chart's history replayed into an orders load, marked live or historical; the
 * trader accepts it and does nothing with it.
 */
public class TradeRecordMessage implements SilentUserMessage {

    public final long time;
    public final String alias;
    public final double price;
    public final boolean live;

    public TradeRecordMessage(long time, String alias, double price, boolean live) {
        this.time = time;
        this.alias = alias;
        this.price = price;
        this.live = live;
    }
}
