package velox.bookmap;

import java.util.concurrent.TimeUnit;

/**
 * Spacing of the current-time messages generated while history is replayed.
 */
public enum TimeUpdateInterval {
    DEFAULT(TimeUnit.SECONDS.toNanos(1));

    public final long nanos;

    TimeUpdateInterval(long nanos) {
        this.nanos = nanos;
    }
}
