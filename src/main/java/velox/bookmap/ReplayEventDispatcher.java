package velox.bookmap;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;

/**
 * Produces the current-time ticks that fall inside a stretch of replayed time.
 */
public class ReplayEventDispatcher {

    /**
     * Every request ticks at startTime + k * interval; the ticks of all requests inside (from, to]
     * go to updater once each, in ascending order. Of a stretch longer than a second (a gap the
     * clock jumps over) only the last second gets ticks, the first of them reporting the skipped
     * events.
     */
    public static void dispatch(long from, long to, Set<Layer1ApiRequestCurrentTimeEvents> requests,
            Consumer<CurrentTimeUserMessage> updater) {
        boolean skipped = from < to - TimeUpdateInterval.DEFAULT.nanos;
        from = Math.max(from, to - TimeUpdateInterval.DEFAULT.nanos);
        TreeSet<Long> ticks = new TreeSet<>();
        for (Layer1ApiRequestCurrentTimeEvents request : requests) {
            if (request.interval > 0) {
                addTicks(from, to, request.startTime, request.interval, ticks::add);
            }
        }
        for (Long t : ticks) {
            updater.accept(new CurrentTimeUserMessage(t, skipped));
            skipped = false;
        }
    }

    /**
     * Adds the request to the set, or removes the request it cancels.
     */
    public static void register(Set<Layer1ApiRequestCurrentTimeEvents> requests, Layer1ApiRequestCurrentTimeEvents request) {
        if (request.isAdd) {
            requests.add(request);
        } else {
            requests.remove(request);
        }
    }

    /**
     * Calls action for each multiple of the interval inside (from, to], in ascending order.
     */
    public static void forEachTick(long from, long to, TimeUpdateInterval interval, Consumer<Long> action) {
        addTicks(from, to, 0L, interval.nanos, action);
    }

    private static void addTicks(long from, long to, long start, long interval, Consumer<Long> action) {
        long first = from < start ? start : start + ((from - start) / interval + 1) * interval;
        for (long t = first; t <= to; t += interval) {
            action.accept(t);
        }
    }
}
