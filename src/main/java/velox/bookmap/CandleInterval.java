/*
 * Enumerates the candle lengths, each with a duration in nanoseconds, a display label, and flags
 * saying whether it may be used for history and for live data. There are sixteen constants. Only 1
 * sec is live-only; 15 sec, 2 and 3 min, and 2, 3 and 4 h are history-only; all the others allow
 * both.
 */
package velox.bookmap;

import java.util.concurrent.TimeUnit;

public enum CandleInterval {

    INTERVAL_1_SEC(TimeUnit.SECONDS.toNanos(1), "1 sec", false, true),

    INTERVAL_5_SEC(TimeUnit.SECONDS.toNanos(5), "5 sec", true, true),

    INTERVAL_10_SEC(TimeUnit.SECONDS.toNanos(10), "10 sec", true, true),

    INTERVAL_15_SEC(TimeUnit.SECONDS.toNanos(15), "15 sec", true, false),

    INTERVAL_30_SEC(TimeUnit.SECONDS.toNanos(30), "30 sec", true, true),

    INTERVAL_1_MIN(TimeUnit.MINUTES.toNanos(1), "1 min", true, true),

    INTERVAL_2_MIN(TimeUnit.MINUTES.toNanos(2), "2 min", true, false),

    INTERVAL_3_MIN(TimeUnit.MINUTES.toNanos(3), "3 min", true, false),

    INTERVAL_5_MIN(TimeUnit.MINUTES.toNanos(5), "5 min", true, true),

    INTERVAL_10_MIN(TimeUnit.MINUTES.toNanos(10), "10 min", true, true),

    INTERVAL_15_MIN(TimeUnit.MINUTES.toNanos(15), "15 min", true, true),

    INTERVAL_30_MIN(TimeUnit.MINUTES.toNanos(30), "30 min", true, true),

    INTERVAL_1_HOUR(TimeUnit.HOURS.toNanos(1), "1 h", true, true),

    INTERVAL_2_HOUR(TimeUnit.HOURS.toNanos(2), "2 h", true, false),

    INTERVAL_3_HOUR(TimeUnit.HOURS.toNanos(3), "3 h", true, false),

    INTERVAL_4_HOUR(TimeUnit.HOURS.toNanos(4), "4 h", true, false);

    /**
     * The default interval is live-only, since its allowsHistory flag is false.
     */
    public static final CandleInterval DEFAULT = INTERVAL_1_SEC;

    final long durationNanos;

    final String label;

    public final boolean allowsHistory;

    public final boolean allowsLive;

    private CandleInterval(long durationNanos, String label, boolean allowsHistory,
            boolean allowsLive) {
        this.durationNanos = durationNanos;
        this.label = label;
        this.allowsHistory = allowsHistory;
        this.allowsLive = allowsLive;
    }

    public long getDuration() {
        return durationNanos;
    }

    /**
     * Linear search on exact nanosecond equality: fromDuration(5_000_000_000L) returns
     * INTERVAL_5_SEC, and a duration with no matching constant returns null.
     */
    public static CandleInterval fromDuration(long value) {
        for (CandleInterval timeframe : values()) {
            if (timeframe.durationNanos == value) {
                return timeframe;
            }
        }
        return null;
    }

    /**
     * Returns the short label, such as 1 min, instead of the constant name.
     */
    @Override
    public String toString() {
        return label;
    }

}
