package velox.bookmap;

/**
 * Asks the data provider to add width nanoseconds of history before the data of an alias.
 */
public class HistoricalDataAddMessage {
    public final String alias;
    public final long width;

    public HistoricalDataAddMessage(String alias, long width) {
        this.alias = alias;
        this.width = width;
    }
}
