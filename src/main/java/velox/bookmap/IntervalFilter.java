package velox.bookmap;

/**
 * How a feed's bars are formed: a live-like feed allows every chart interval, a nanobars feed
 * (isNanobars()) comes as bars of getIntervalSeconds() seconds, and charts don't go below that interval.
 */
public class IntervalFilter {

    private final boolean nanobars;
    private Integer intervalSeconds;

    /**
     * An ordinary feed: no nanobars, no interval limit.
     */
    public IntervalFilter() {
        this(false, null);
    }

    public IntervalFilter(boolean nanobars, Integer intervalSeconds) {
        this.nanobars = nanobars;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * True for a nanobars feed.
     */
    public boolean isNanobars() {
        return nanobars;
    }

    /**
     * The nanobar interval in seconds, null when unknown.
     */
    public Integer getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public boolean isLive() {
        return !nanobars;
    }

    /**
     * Null for no limit.
     */
    public Integer getMinIntervalSeconds() {
        return nanobars ? intervalSeconds : null;
    }

    @Override
    public String toString() {
        return nanobars ? "nanobars " + intervalSeconds + "s" : "live";
    }
}
