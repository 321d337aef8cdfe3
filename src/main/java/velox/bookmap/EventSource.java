package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.messages.GeneratedEventInfo;

/**
 * The event tree of a session as the chart reads it: snapshots and interval aggregates of each
 * instrument, generated events of add-ons, the export read and the end of a replay. Queries never
 * see events later than the current time they are given, since a replay loads ahead of its clock.
 */
public class EventSource extends DataProvider {

    /**
     * Runs the deletion of files the storage leaves behind, off the caller's thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Event tree files");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Hears the session's state: everything was played, reading paused while loading, and whether
     * level removals are played.
     */
    public interface Listener {
        default void onFinished() {
        }

        default void onPaused(boolean paused) {
        }

        default void onRemovalsModeChanged(boolean noRemovals) {
        }
    }

    /**
     * Hears that the tree of an instrument changed in the past.
     */
    public interface TreeListener {
        void onTreeChanged(String alias);
    }

    private final Listener listener;
    private final boolean replay;
    private boolean finishReported = false;
    private volatile boolean loading = false;

    /**
     * A replay tree ends when its loader is done and everything was read; a live one never does.
     * The time tracker, when given, follows the events recorded here.
     */
    public EventSource(Listener listener, TimeTracker timeTracker, boolean replay) {
        this.listener = listener;
        this.replay = replay;
        if (timeTracker != null) {
            timeTracker.subscribe(this);
        }
    }

    /**
     * A global event of the session; the loader's end marker means everything is loaded.
     */
    public void publish(Event event) {
        if (event instanceof MarkerEvent) {
            fullyLoaded = true;
        }
        addGlobalEvent(event);
    }

    /**
     * The first read that finds a fully loaded replay read to its end tells the listener, outside
     * the tree's lock.
     */
    @Override
    public EventTreeEntry read(boolean peek) {
        EventTreeEntry entry;
        boolean finished = false;
        synchronized (this) {
            entry = super.read(peek);
            if (entry == null && replay && fullyLoaded && !stopped && !closed && readIndex >= timeline.size()
                    && !finishReported) {
                finishReported = true;
                finished = true;
            }
        }
        if (finished) {
            listener.onFinished();
        }
        return entry;
    }

    @Override
    public synchronized void rewindTo(long time) {
        super.rewindTo(time);
        finishReported = false;
    }

    public boolean isFullyLoaded() {
        return !replay || fullyLoaded;
    }

    /**
     * The player's reading ends: the tree counts as finished. It can still be queried.
     */
    public synchronized void stop() {
        stopped = true;
    }

    /**
     * Drops all events; queries fail from now on.
     */
    public synchronized void close() {
        stop();
        closed = true;
        timeline.clear();
        trees.clear();
        generated.clear();
        treeListeners.clear();
    }

    /**
     * While loading the tree cannot be rewound; the listener hears it paused. Removals off keeps
     * the levels of loaded history from being removed.
     */
    public void setLoading(boolean loading, boolean removals) {
        this.loading = loading;
        listener.onPaused(loading);
        listener.onRemovalsModeChanged(!removals);
    }

    public synchronized List<String> getAliases() {
        return new ArrayList<>(trees.keySet());
    }

    public synchronized long getFirstTime(long defaultTime) {
        return timeline.isEmpty() ? defaultTime : timeline.get(0).event.time;
    }

    public synchronized long getLastTime(long defaultTime) {
        return timeline.isEmpty() ? defaultTime : timeline.get(timeline.size() - 1).event.time;
    }

    /**
     * Time of the timeline event at the index.
     */
    public synchronized long getTimestamp(int index) {
        return timeline.get(index).event.time;
    }

    /**
     * Puts the export's poll after the time. Not possible while loading or merging history, or
     * while a catch-up polls.
     */
    public synchronized boolean canRewindTo(long time) {
        if (loading || pendingHistoryLoads > 0 || closed || pollIndex >= 0) {
            return false;
        }
        int index = 0;
        while (index < timeline.size() && timeline.get(index).event.time <= time) {
            index++;
        }
        pollIndex = index;
        return true;
    }

    /**
     * The export is done: the next poll starts from the beginning again.
     */
    public synchronized void finishExport() {
        pollIndex = -1;
    }

    public void addTreeListener(TreeListener listener) {
        treeListeners.add(listener);
    }

    public void removeTreeListener(TreeListener listener) {
        treeListeners.remove(listener);
    }

    /**
     * The time of the instrument's oldest data, the start of what a chart can show, when there is
     * data at or before the time; the time itself when there is none.
     */
    public synchronized long getAlignedTime(String alias, long time) {
        InstrumentTree tree = trees.get(alias);
        if (tree == null) {
            return time;
        }
        List<Event> events = tree.events(DataRequest.RequestType.DATA, true);
        int count = countUpTo(events, time);
        return count == 0 ? time : events.get(0).time;
    }

    /**
     * The lock the instrument's events are handled under; null once the instrument is gone, so its
     * events are dropped.
     */
    public synchronized Object lockFor(String alias, Event event) {
        return trees.get(alias);
    }

    /**
     * The running calculator of the instrument's market data.
     */
    public synchronized AggregationCalculator getCalculator(String alias) {
        InstrumentTree tree = trees.get(alias);
        return tree == null ? null : tree.calculator;
    }

    /**
     * Market data of the instrument at the time; null for an unknown instrument.
     */
    public synchronized AggregationEventsBundle queryAt(String alias, long time) {
        InstrumentTree tree = trees.get(alias);
        if (tree == null) {
            return null;
        }
        return tree.calculator.snapshotAt(tree.events(DataRequest.RequestType.DATA, true), time);
    }

    /**
     * What the request reads, aggregated up to the time; null for an unknown instrument.
     */
    public synchronized TimedItem queryAt(DataRequest request, long time) {
        if (request.type == DataRequest.RequestType.DATA && request.aggregated) {
            return queryAt(request.alias, time);
        }
        InstrumentTree tree = trees.get(request.alias);
        if (tree == null) {
            return null;
        }
        return aggregate(request, tree.events(request.type, request.aggregated), Long.MIN_VALUE, time, time);
    }

    /**
     * As queryAt, for callers that report a tree that cannot answer.
     */
    public synchronized TimedItem getData(DataRequest request, long time) throws BookmapStateException {
        checkAlias(request.alias);
        return queryAt(request, time);
    }

    private void checkAlias(String alias) throws BookmapStateException {
        if (closed) {
            throw new BookmapStateException("Event tree is closed");
        }
        if (!trees.containsKey(alias)) {
            throw new BookmapStateException("No data for " + alias);
        }
    }

    private static TimedItem aggregate(DataRequest request, List<Event> events, long from, long to, long timestamp) {
        TimedItem bundle = AggregationCalculator.createBundle(request.type, request.aggregated, timestamp);
        for (int i = from == Long.MIN_VALUE ? 0 : countUpTo(events, from - 1), n = countUpTo(events, to); i < n; i++) {
            AggregationCalculator.add(bundle, events.get(i));
        }
        return bundle;
    }

    /**
     * The events the request reads from its tree between from and to, none later than end.
     */
    public synchronized List<Event> queryRange(DataRequest request, long from, long to, long end) {
        InstrumentTree tree = trees.get(request.alias);
        if (tree == null) {
            return Collections.emptyList();
        }
        List<Event> events = tree.events(request.type, request.aggregated);
        int start = countUpTo(events, from - 1);
        return new ArrayList<>(events.subList(start, Math.max(start, countUpTo(events, Math.min(to, end)))));
    }

    /**
     * Recorded events of every instrument between from and to, none later than end, in time
     * order.
     */
    public synchronized List<AliasedEvent> getEvents(long from, long to, long end) {
        List<AliasedEvent> result = new ArrayList<>();
        long last = Math.min(to, end);
        for (EventTreeEntry entry : timeline) {
            if (entry.alias != null && entry.event.time >= from && entry.event.time <= last) {
                result.add(new AliasedEvent(entry.alias, entry.event));
            }
        }
        result.sort((a, b) -> Long.compare(a.event.time, b.event.time));
        return result;
    }

    /**
     * The state at from, then one aggregate per interval of count equal intervals from from to to.
     * Nothing later than end or the current time is included. For an unknown instrument the
     * result is null if nullIfMissing, else the tree cannot answer.
     */
    public synchronized <T extends TimedItem> ArrayList<T> queryTree(DataRequest request, long from, long to, long end,
            int count, long currentTime, boolean nullIfMissing) throws BookmapStateException {
        InstrumentTree tree = trees.get(request.alias);
        if (tree == null && nullIfMissing) {
            return null;
        }
        checkAlias(request.alias);
        long last = Math.min(end, currentTime);
        List<Event> events = tree.events(request.type, request.aggregated);
        ArrayList<TimedItem> result = new ArrayList<>();
        result.add(request.type == DataRequest.RequestType.DATA && request.aggregated
                ? tree.calculator.snapshotAt(events, Math.min(from - 1, last))
                : aggregate(request, events, Long.MIN_VALUE, Math.min(from - 1, last), from));
        long step = Math.max(1L, (to - from + 1) / Math.max(1, count));
        for (int i = 0; i < count; i++) {
            long start = from + i * step;
            long stop = i == count - 1 ? to : start + step - 1;
            result.add(aggregate(request, events, start, Math.min(stop, last), Math.min(stop, last)));
        }
        return (ArrayList<T>) result;
    }

    /**
     * queryTree for the heatmap, which builds a placeholder without data.
     */
    public <T extends TimedItem> ArrayList<T> requestSnapshots(DataRequest request, long from, long to, long end,
            int count, long currentTime, boolean nullIfMissing) {
        try {
            return queryTree(request, from, to, end, count, currentTime, nullIfMissing);
        } catch (BookmapStateException e) {
            return null;
        }
    }

    /**
     * Generated events of a generator for an instrument, aggregated up to the time.
     */
    public synchronized TimedItem queryAt(String generatorName, String alias, long time, long currentTime)
            throws BookmapStateException {
        List<CustomGeneratedEvent> events = generatedEvents(generatorName, alias);
        return aggregateGenerated(generatorName, events, Long.MIN_VALUE, Math.min(time, currentTime), time);
    }

    /**
     * The generator's state at from, then one aggregate per interval, as queryTree.
     */
    public synchronized ArrayList<TimedItem> queryTree(String generatorName, String alias, long from, long to, long end,
            int count, long currentTime) throws BookmapStateException {
        List<CustomGeneratedEvent> events = generatedEvents(generatorName, alias);
        long last = Math.min(end, currentTime);
        ArrayList<TimedItem> result = new ArrayList<>();
        result.add(aggregateGenerated(generatorName, events, Long.MIN_VALUE, Math.min(from - 1, last), from));
        long step = Math.max(1L, (to - from + 1) / Math.max(1, count));
        for (int i = 0; i < count; i++) {
            long start = from + i * step;
            long stop = i == count - 1 ? to : start + step - 1;
            result.add(aggregateGenerated(generatorName, events, start, Math.min(stop, last), stop));
        }
        return result;
    }

    private List<CustomGeneratedEvent> generatedEvents(String generatorName, String alias) throws BookmapStateException {
        if (closed) {
            throw new BookmapStateException("Event tree is closed");
        }
        if (!generators.containsKey(generatorName)) {
            throw new BookmapStateException("Unknown generator " + generatorName);
        }
        return generated.getOrDefault(generatorName, new HashMap<>()).getOrDefault(alias, Collections.emptyList());
    }

    /**
     * Events of a generator that declared aggregators are folded per aggregation class; those of
     * one that did not are handed as they are.
     */
    private TimedItem aggregateGenerated(String generatorName, List<CustomGeneratedEvent> events, long from, long to,
            long timestamp) {
        GeneratedEventInfo[] infos = generators.get(generatorName);
        boolean aggregated = false;
        if (infos != null) {
            for (GeneratedEventInfo info : infos) {
                aggregated |= info.aggregator != null;
            }
        }
        if (!aggregated) {
            RawEventsContainer container = new RawEventsContainer(timestamp);
            for (CustomGeneratedEvent e : events) {
                if (e.getTime() >= from && e.getTime() <= to) {
                    container.rawEvents.add(e);
                }
            }
            return container;
        }
        CustomEventMap map = new CustomEventMap(timestamp);
        for (CustomGeneratedEvent e : events) {
            if (e.getTime() < from || e.getTime() > to) {
                continue;
            }
            for (GeneratedEventInfo info : infos) {
                if (info.aggregator != null && info.valueClass.isInstance(e)) {
                    CustomGeneratedEvent aggregation = map.customEvents.computeIfAbsent(info.aggregationClass,
                            c -> info.aggregator.getInitialValue(timestamp));
                    info.aggregator.aggregateAggregationWithValue(aggregation, e);
                }
            }
        }
        return map;
    }
}
