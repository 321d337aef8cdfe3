/*
 * Tracks recent context switch durations and reports sustained lag. Each recordSwitch call,
 * checked by TimerFactory.checkEdt to be on the EDT, appends a record, updates a running lagging
 * count and a running total, evicts records older than 30 s while keeping at least 10, then checks
 * the thresholds. When they are crossed, the listener gets the counts and all history is reset, so
 * it fires again only after new lag builds up.
 */
package velox.bookmap;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.NanoClock;

public class ContextSwitchMonitor {
    private static final long windowNanos = TimeUnit.SECONDS.toNanos(30);
    private static final long maxQueueSize = windowNanos * 1000;
    /**
     * A switch counts as lagging only above 300 ms; exactly 300 ms does not.
     */
    private static final long lagThresholdNanos = TimeUnit.MILLISECONDS.toNanos(300);
    /**
     * The total compared against this sums every recorded duration, not only the lagging ones.
     */
    private static final long maxTotalLagNanos = TimeUnit.SECONDS.toNanos(5);

    @FunctionalInterface
    public interface LagListener {
        void onLagDetected(int lagCount, long totalLagNanos);
    }

    static class SwitchRecord {
        long timestamp;
        long durationNanos;
        boolean lagging;
    }

    private final LagListener listener;

    private final Queue<SwitchRecord> switches = new ArrayDeque<>();
    private int lagCount = 0;
    private long totalLagNanos = 0;

    public ContextSwitchMonitor(LagListener listener) {
        this.listener = listener;
    }

    /**
     * Example: four 1500 ms switches within 30 s give a lagCount of 4 and a total of 6 s, so the
     * listener fires with (4, 6 s in nanos). Three 2 s switches total 6 s but a count of 3 is not
     * above 3, so nothing fires.
     */
    public void recordSwitch(long durationMillis) {
        TimerFactory.checkEdt();
        if(switches.size() > maxQueueSize) {
            throw new RuntimeException("Switches queue unreasonably large: " + switches.size());
        }

        long now = NanoClock.currentTimeNanos();
        SwitchRecord record = new SwitchRecord();
        record.timestamp = now;
        record.durationNanos = TimeUnit.MILLISECONDS.toNanos(durationMillis);
        record.lagging = record.durationNanos > lagThresholdNanos;

        lagCount += record.lagging ? 1 : 0;
        totalLagNanos += record.durationNanos;
        switches.add(record);

        evictOldSwitches(now);
        checkLag();
    }

    private void evictOldSwitches(long now) {
        // At least ten records always stay, so after an idle period the last ten switches still
        // count however old they are.
        while(switches.size() > 10 && switches.peek().timestamp < now - windowNanos) {
            SwitchRecord evicted = switches.poll();
            lagCount -= evicted.lagging ? 1 : 0;
            totalLagNanos -= evicted.durationNanos;
        }
    }

    private void checkLag() {
        if(lagCount > 3 && totalLagNanos > maxTotalLagNanos) {
            // The values are copied and the state reset before the callback, so the listener sees
            // an empty monitor if it records again.
            int detectedLagCount = lagCount;
            long detectedTotalLagNanos = totalLagNanos;
            switches.clear();
            lagCount = 0;
            totalLagNanos = 0;
            listener.onLagDetected(detectedLagCount, detectedTotalLagNanos);
        }
    }
}
