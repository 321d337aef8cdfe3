package velox.api.layer1.common;

import java.time.Instant;

/**
 * Wall-clock time with nanosecond resolution.
 */
public class NanoClock {

    /**
     * Nanoseconds since the epoch (UTC).
     */
    public static long currentTimeNanos() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }
}
