/*
 * Holds an alias and four prices of one bar, set once in the constructor and read back through
 * getters; toString prints them for logging.
 */
package velox.bookmap;

/**
 * The previous session's bar (open, high, low, close) of an alias, as replayed from a feed file.
 */
public class ReplayCustomEventWrapper {
    private final String alias;
    private final double low;
    private final double open;
    private final double high;
    private final double close;

    /**
     * Arguments come as low, open, high, close, which is not the open, high, low, close order
     * toString prints, so callers must pass them by position with care.
     */
    public ReplayCustomEventWrapper(String alias, double low, double open, double high, double close) {
        this.alias = alias;
        this.low = low;
        this.open = open;
        this.high = high;
        this.close = close;
    }

    public String getAlias() {
        return alias;
    }

    public double getLow() {
        return low;
    }

    public double getOpen() {
        return open;
    }

    public double getHigh() {
        return high;
    }

    public double getClose() {
        return close;
    }

    @Override
    public String toString() {
        return "ReplayCustomEventWrapper [alias=" + alias + ", open=" + open + ", high=" + high + ", low=" + low
                + ", close=" + close + "]";
    }
}
