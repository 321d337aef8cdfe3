/*
 * Runs indicator calculations for one source alias. As an adapter it receives market, order and
 * user events, passes them to the online calculators of registered indicators, and keeps a
 * time-stamped queue of them for replay. setChartModel fixes the visible window, bumps a version
 * counter and launches a range calculation per indicator; when a range completes, setCompleted
 * either requests the intervals that appeared meanwhile or starts an online calculator, which
 * replays queued events from the range end before it joins the live feed. Calculation work runs in
 * submission order on a single-thread executor, with maps and window state guarded by syncLock and
 * the queue and each adapter by their own monitors. A rewind goes beginRewind, then startRewind
 * (refilling the queue from the event source), then setChartModel, which ends it.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.IndicatorFullValues;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.MutablePair;

public class IndicatorCalculationManager implements OnlineValueCalculatorAdapter {

    /**
     * Ten seconds, used both as the minimum age before cleanQueue drops an event and as the
     * look-back span that startRewind reloads.
     */
    private static final long TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * chart model to report values to.
     */
    private PnlIndicatorManager chartModel;
    private Object stateLock = new Object();
    /**
     * Source alias for indicators to accept.
     */
    final String alias;
    /**
     * Time provider for the current time nanos.
     */
    private final BookmapApi timeProvider;
    /**
     * Supplies the recent historical events that startRewind converts and puts back into
     * timedQueue.
     */
    private final EventSource eventSource;
    /**
     * Single thread executor processing all calculation-related actions.
     */
    final ExecutorService calcExecutor = Executors.newFixedThreadPool(1);
    /**
     * Single thread executor for notifying adapters about left time changes.
     */
    private final ExecutorService userExecutor = Executors.newFixedThreadPool(1);
    /**
     * Guards calculatables, adapters, pendingNames, scheduledNames, pendingRunnables,
     * intervalCounts, state and chartModel; taken by event callbacks on the caller's thread and by
     * tasks on calcExecutor, and re-entered by nested calls such as calculateRange from
     * setCompleted.
     */
    Object syncLock = new Object();
    /**
     * Indicator full name to calculatable, holding only indicators whose graph type the filter
     * accepted; entries are added on calcExecutor, so they appear only after earlier queued tasks
     * have run.
     */
    private Map<String, OnlineCalculatable> calculatables = new HashMap<>();
    /**
     * Names whose online calculator started while chartModel was null; flushPendingStarts marks
     * them ready later, and setChartModel discards them.
     */
    private Set<String> pendingStarts = new HashSet<>();
    /**
     * Live online calculators per indicator; an adapter gets live events only while it is in this
     * map, and any task for an adapter that is no longer a value here is dropped.
     */
    Map<String, OnlineValueCalculatorAdapter> adapters = new HashMap<>();
    /**
     * Interval index at the last pruning request, so cleanQueue schedules at most one pruning per
     * change of interval.
     */
    private long lastIntervalIndex = -1;
    /**
     * Events with their times in arrival order, replayed into each newly started online
     * calculator; guarded by its own monitor, not by syncLock.
     */
    private Queue<MutablePair<Long, Object>> timedQueue = new LinkedList<>();
    /**
     * Indicators whose range calculation was launched by setChartModel and has not reached online
     * start; setChartModel skips these instead of launching a second calculation.
     */
    private Set<String> pendingNames = new HashSet<>();
    /**
     * Indicators with a range calculation scheduled or running; a further calculateRange call for
     * the same name is deferred rather than run alongside.
     */
    private Set<String> scheduledNames = new HashSet<>();
    /**
     * At most one deferred runnable per name; each new deferral wraps the older one, so deferred
     * calls run oldest first when finishCalculation fires.
     */
    private Map<String, Runnable> pendingRunnables = new HashMap<>();
    /**
     * Per-indicator interval count, seeded by setChartModel and used in setCompleted to cap a
     * fixed window's right edge.
     */
    private Map<String, Integer> intervalCounts = new HashMap<>();
    private final GraphTypeFilter graphFilter;
    private final CalculationState state = new CalculationState();
    /**
     * Set by beginRewind and cleared at the end of startRewind; while set, queue pruning, event
     * forwarding and recalculation are off.
     */
    public boolean rewinding = false;
    /**
     * Set by startRewind and cleared only by setChartModel, so forwarding and recalculation stay
     * off between the end of the replay load and the next window setup.
     */
    public boolean rewindInProgress = false;

    /**
     * Incremented on each rewind start. Queue cleanups scheduled in an
     * older generation are skipped by {@link #cleanQueue(long)}.
     */
    public volatile int generation = 0;
    /**
     * Indicators whose online calculator has been started since their last
     * range calculation.
     */
    private Set<String> startedNames = new HashSet<>();

    public IndicatorCalculationManager(BookmapApi timeProvider, String alias,
                                       EventSource eventSource, GraphTypeFilter graphFilter) {
        this.timeProvider = timeProvider;
        this.alias = alias;
        this.graphFilter = graphFilter;
        this.eventSource = eventSource;
    }

    /**
     * Registration is queued on calcExecutor rather than done directly, so it is ordered after
     * tasks already submitted; the indicator is not calculated until the next setChartModel or
     * recalculateIndicator. After shutdown the request is silently dropped.
     */
    public void addIndicator(Layer1ApiUserMessageModifyIndicator r) {
        try {
            calcExecutor.execute(() -> {
                if (graphFilter.accepts(r.graphType)) {
                    synchronized(syncLock) {
                        calculatables.put(r.fullName, r.onlineCalculatable);
                    }
                }
            });
        } catch (RejectedExecutionException e) {}
    }

    /**
     * Runs at once under syncLock. A range calculation already in flight keeps its captured
     * calculatable, but startIndicatorCalculation then finds no entry and starts no online
     * calculator.
     */
    public void removeIndicator(Layer1ApiUserMessageModifyIndicator r) {
        synchronized (syncLock) {
            calculatables.remove(r.fullName);
            pendingNames.remove(r.fullName);
            adapters.remove(r.fullName);
        }
    }

    /**
     * Called from an online calculator's consumer; both branches hand the update to calcExecutor
     * so chart writes are serialized with range results. Full-values results replace the series
     * (an empty list is ignored); any other result is added at the given time, or at the current
     * time when the time is -1.
     */
    private void sendIndicatorValues(String indicatorName, String sourceAlias,
                                     Object result, long time) {
        try {
            if (result instanceof IndicatorFullValues) {
                calcExecutor.execute(() -> {
                    synchronized (syncLock) {
                        List values = ((IndicatorFullValues) result)
                                .getValues();
                        if (values.size() > 0 && chartModel != null) {
                            chartModel.setValues(indicatorName, values);
                        }
                    }
                });
            } else {
                calcExecutor.execute(() -> {
                    synchronized (syncLock) {
                        if (chartModel != null) {
                            long timestamp = time == -1 ? timeProvider.getCurrentTime() : time;
                            chartModel.addValue(indicatorName, timestamp, result, true);
                        }
                    }
                });
            }
        } catch (RejectedExecutionException e) {}
    }

    /**
     * Runs on calcExecutor under syncLock, called from setCompleted. It creates the online
     * calculator, feeds it the window settings, replays queued events from startTime on, signals
     * real-time start and only then registers it. Because live callbacks also need syncLock, none
     * can land between the replay and the registration.
     */
    private void startIndicatorCalculation(String name, long intervalWidth, long leftTime,
                                           long startTime) {
        OnlineCalculatable calculatable = calculatables.get(name);
        if (calculatable != null) {
            // Holds the adapter's invalidation callbacks. The flag starts true and
            // getAndSet(false) returns true once, so only the first invalidation of this adapter
            // schedules work; later calls do nothing because each start creates a fresh holder.
            AdapterHolder holder = new AdapterHolder() {

                /**
                 * Only the first invalidation schedules a recalculation.
                 */
                AtomicBoolean invalidated = new AtomicBoolean(true);

                // Recalculates with partial set to true, keeping the chart's values and buffering
                // new ones, whereas invalidate below resets the indicator first.
                public void invalidateSynchronous() {
                    if (invalidated.getAndSet(false)) {
                        try {
                            calcExecutor.submit(() -> {
                                synchronized(syncLock) {
                                    // Skip if the adapter has been replaced or removed.
                                    if (adapters.containsValue(getAdapter())) {
                                        recalculateIndicator(name, true);
                                    }
                                }
                            });
                        } catch (RejectedExecutionException ree) {}
                    }
                }

                @Override
                public void invalidate() {
                    if (invalidated.getAndSet(false)) {
                        try {
                            calcExecutor.submit(() -> {
                                synchronized(syncLock) {
                                    if (adapters.containsValue(getAdapter())) {
                                        recalculateIndicator(name, false);
                                    }
                                }
                            });
                        } catch (RejectedExecutionException ree) {}
                    }
                }
            };
            // The timestamp is -1 except during replay, when it is set to each event's time.
            // sendIndicatorValues copies it into its task on each call, so resetting it later does
            // not change values already queued.
            TimedConsumer consumer = new TimedConsumer() {

                @Override
                public void accept(Object t) {
                    sendIndicatorValues(name, alias, t, timestamp);
                }
            };
            startedNames.add(name);
            OnlineValueCalculatorAdapter adapter = calculatable
                    .createOnlineValueCalculator(name, alias, startTime, consumer,
                            holder);
            holder.setAdapter(adapter);
            // Each adapter's own monitor serializes its calls with live forwarding and left-time
            // notifications.
            synchronized (adapter) {
                adapter.onIntervalWidth(intervalWidth);
                adapter.onIntervalsNumber(state.intervalsNumber);
                adapter.onLeftTimeChanged(state.leftTime);
                synchronized (timedQueue) {
                    for (MutablePair<Long, Object> c : timedQueue) {
                        // Events before startTime are already covered by the range result, and
                        // events past a fixed window's right edge are not replayed.
                        if (c.first >= startTime
                                && !isOutdated(c.first)) {
                            consumer.timestamp = c.first;
                            dispatchEvent(adapter, c.second);
                        }
                    }
                }
                consumer.timestamp = -1;
                adapter.onRealTimeDataStart();
            }
            // Replacing any entry for the name makes the old adapter's pending invalidations
            // no-ops via their containsValue check.
            adapters.put(name, adapter);
            // Chart model may not be set yet (or has been changed).
            if (chartModel != null) {
                chartModel.markReady(name);
            } else {
                pendingStarts.add(name);
            }
        }
        // Cleared even when the indicator has been removed, so a later setChartModel can launch it
        // again.
        pendingNames.remove(name);
    }

    /**
     * Allows at most one scheduled calculation per name. Example: A runs, B arrives and is stored,
     * then C arrives and the stored runnable becomes run B then C; finishing A runs B, which
     * schedules, and C, which defers again behind B.
     */
    private void calculateRange(long version, String name,
                                long from, long intervalWidth,
                                int intervalsCount, OnlineCalculatable calculatable,
                                long rangeEnd, boolean discardFirst) {
        synchronized (syncLock) {
            if (!scheduledNames.add(name)) {
                Runnable r = pendingRunnables.remove(name);
                Runnable r2 = () -> {
                    if (r != null) {
                        r.run();
                    }
                    calculateRange(version, name, from, intervalWidth,
                            intervalsCount, calculatable,
                            rangeEnd, discardFirst);
                };
                pendingRunnables.put(name, r2);
                return;
            }
        }
        try {
            // Removing the adapter first stops live events reaching the old online calculator and
            // voids its pending invalidations.
            calcExecutor.execute(() -> {
                synchronized (syncLock) {
                    adapters.remove(name);
                    if (chartModel == null) {
                        Log.debug("No chart model set - stopping calculations for "
                                + name);
                        pendingNames.remove(name);
                        finishCalculation(name);
                        return;
                    }
                    // Version changed while this calculation was queued: restart it.
                    else if (version != state.version) {
                        recalculateIndicator(name, false);
                        finishCalculation(name);
                        return;
                    }
                }
                startedNames.remove(name);
                // A zero-interval request for the theoretical average indicator ends here without
                // a range call, so no online calculator is started for it.
                if (intervalsCount == 0
                        && name.startsWith(Layer1ApiTheoreticalAveragePrice.class
                                .getCanonicalName())) {
                    Log.info("Theoretical average: stop 0 px width request");
                    finishCalculation(name);
                    return;
                }
                // Called outside syncLock; its callbacks post back to calcExecutor, so their state
                // is touched only on that single thread.
                calculatable.calculateValuesInRange(name, alias,
                        from, intervalWidth, intervalsCount,
                        new CalculatedResultListener() {

                    // Counts accepted responses; response k belongs to time from + intervalWidth *
                    // k, for example from 1000 with width 100 puts the third response (k = 2) at
                    // 1200.
                    private int index = 0;
                    /**
                     * Results buffered while discardFirst is set, flushed to
                     * the chart model on completion.
                     */
                    private List<MutablePair<Long, Object>> buffered
                            = new ArrayList<>();

                    @Override
                    public void provideResponse(Object response) {
                        try {
                            calcExecutor.execute(() -> {
                                synchronized (syncLock) {
                                    // A response that arrives after the version changed is dropped
                                    // and does not advance index.
                                    if (!isCancelled()) {
                                        if (!discardFirst) {
                                            if (chartModel != null) {
                                                chartModel.addValueAt(name,
                                                        from + intervalWidth * index,
                                                        response, true, true, true);
                                            }
                                        } else {
                                            // With discardFirst set, values wait here so the old
                                            // series stays visible until completion.
                                            buffered.add(new MutablePair<>(from + intervalWidth * index, response));
                                        }
                                        index++;
                                    }
                                }
                            });
                        } catch (RejectedExecutionException e) {}
                    }

                    public boolean isCancelled() {
                        return state.version != version;
                    }

                    // Nothing happens when no value was buffered; otherwise pending state is
                    // completed, all values are added, and the display refreshes once rather than
                    // per value.
                    private void applyBuffered() {
                        if (buffered.size() > 0 && chartModel != null) {
                            chartModel.completePending(name);
                            for (MutablePair<Long, Object> p : buffered) {
                                chartModel.addValueAt(name, p.first, p.second, true, true, false);
                            }
                            chartModel.refreshDisplay(name);
                        }
                    }

                    @Override
                    public void setCompleted() {
                        try {
                            calcExecutor.execute(() -> {
                                synchronized (syncLock) {
                                    // A cancelled or rewinding calculation falls to the else
                                    // branch and restarts through recalculateIndicator, which
                                    // itself cancels while a rewind runs.
                                    if (!isCancelled() && !rewinding && !rewindInProgress) {
                                        long currentTime = timeProvider.getCurrentTime();
                                        long toTime = from + intervalWidth * intervalsCount;
                                        // Floor the current time to the interval boundary.
                                        long endCurrent = floorToInterval(currentTime,
                                                intervalWidth) + 1;
                                        int intervalsNumber = intervalCounts.getOrDefault(name,
                                                state.initialIntervals);
                                        // Fixed window: do not go past its right edge.
                                        if (!state.trailingWindow) {
                                            // Example: leftTime 1000, 10 intervals of 100 caps
                                            // endCurrent at 2000 even when the current time is
                                            // later.
                                            endCurrent = Math.min(endCurrent, floorToInterval(
                                                    state.leftTime + intervalsNumber * state.intervalWidth,
                                                    state.intervalWidth));
                                        }
                                        intervalCounts.put(name, intervalsNumber);
                                        if (!calculatable.shouldRepeatCalculateValuesInRange(name, alias,
                                                intervalWidth, endCurrent - toTime)) {
                                            applyBuffered();
                                            // Replay starts at rangeEnd; for rangeEnd 1500, 10
                                            // intervals of 100, the left-time argument is 499.
                                            startIndicatorCalculation(name, intervalWidth,
                                                    rangeEnd - state.intervalsNumber * intervalWidth - 1, rangeEnd);
                                        } else {
                                            if (calculatable.allowPartialUpdates(name, alias)) {
                                                // Calculate only the intervals that appeared since the request.
                                                int partialCount = (int) (Math.max(0, endCurrent - toTime) / intervalWidth);
                                                applyBuffered();
                                                // Because this name is still in scheduledNames, this
                                                // call is deferred and runs from finishCalculation
                                                // below.
                                                calculateRange(version, name, from + intervalWidth * intervalsCount, intervalWidth,
                                                        partialCount, calculatable, rangeEnd + partialCount*intervalWidth, false);
                                            } else {
                                                recalculateIndicator(name, discardFirst);
                                            }
                                        }
                                    } else {
                                        recalculateIndicator(name, discardFirst);
                                    }
                                    // Reached on every path of this task, releasing the name and
                                    // running any deferred calculation, including one queued just
                                    // above.
                                    finishCalculation(name);
                                }
                            });
                        } catch (RejectedExecutionException e) {}
                    }
                });
            });
        } catch (RejectedExecutionException ree) {}
    }

    /**
     * Every exit of a scheduled calculation must come through here, or later calculateRange calls
     * for the name would wait in pendingRunnables forever.
     */
    private void finishCalculation(String name) {
        scheduledNames.remove(name);
        Runnable r = pendingRunnables.remove(name);
        if (r != null) {
            r.run();
        }
    }

    /**
     * Starts recalculation of the indicator.
     *
     * @param indicatorAlias
     * @param partial True to keep the current values and buffer new ones
     * until the calculation completes.
     */
    public void recalculateIndicator(String indicatorAlias, boolean partial) {
        // During a rewind the request is dropped and the name leaves pendingNames, so the
        // setChartModel that ends the rewind launches it afresh.
        try {
            if (rewinding || rewindInProgress) {
                Log.info("Canceling indicator recalculation: rewind in progress");
                pendingNames.remove(indicatorAlias);
            } else {
                calcExecutor.execute(() -> {
                    synchronized (syncLock) {
                        OnlineCalculatable calculatable = calculatables
                                .get(indicatorAlias);
                        if (calculatable != null) {
                            if (!partial && chartModel != null) {
                                chartModel.resetIndicator(indicatorAlias);
                            }
                            long leftTime = state.leftTime;
                            long currentTime = timeProvider.getCurrentTime();
                            // Shifts a trailing window right by whole intervals. Example: leftTime
                            // 0, 10 intervals of 100 ends at 999; at time 1250 the shift is (1250
                            // - 999) / 100 = 2, so leftTime becomes 200.
                            if (state.trailingWindow) {
                                long shiftIntervals = Math.max(0,
                                        (currentTime
                                        - (leftTime + state.intervalsNumber
                                        * state.intervalWidth - 1))
                                        / state.intervalWidth);
                                leftTime += shiftIntervals * state.intervalWidth;
                            }
                            long intervalWidth = state.intervalWidth;
                            int intervalsNumber = state.intervalsNumber;
                            // Request less intervals if right bound is exceeded.
                            long toTime = leftTime + intervalsNumber * intervalWidth - 1;
                            // Example: fixed window at 0 with 10 intervals of 100 at time 750
                            // gives toTime 999, so only 750 / 100 = 7 intervals are requested and
                            // rangeEnd is 700.
                            if (toTime > currentTime) {
                                intervalsNumber = Math.max(0,
                                        (int) ((currentTime - leftTime) / intervalWidth));
                            }
                            calculateRange(state.version,
                                    indicatorAlias, leftTime, intervalWidth, intervalsNumber,
                                    calculatable, leftTime + intervalWidth * intervalsNumber,
                                    partial);
                        }
                    }
                });
            }
        } catch (RejectedExecutionException ree) {
        }
    }

    /**
     * Installs a chart model and window, ending any rewind. Bumping the version cancels every
     * in-flight range and response; an indicator skipped as pending still restarts, because its
     * stale calculation sees the version change and calls recalculateIndicator.
     */
    public void setChartModel(PnlIndicatorManager chartModel, long leftTime,
                              long intervalWidth, int intervalsNumber, long rangeEnd,
                              boolean trailingWindow) {
        if (leftTime == 0) {
            // Zero left time is ignored.
            return;
        }
        synchronized (syncLock) {
            rewindInProgress = false;
            state.leftTime = leftTime;
            state.intervalWidth = intervalWidth;
            state.trailingWindow = trailingWindow;
            state.intervalsNumber = intervalsNumber;
            // leftTime has just been stored, so this index is always (leftTime - leftTime) /
            // intervalWidth = 0.
            state.leftTimeIndex = toIntervalIndex(leftTime);
            long toTime = leftTime + intervalWidth * intervalsNumber - 1;
            // Example: leftTime 1000, 20 intervals of 100 ends at 2999; with rangeEnd 2500 only 15
            // intervals are requested, while state.intervalsNumber keeps 20.
            if (toTime > rangeEnd) {
                intervalsNumber = Math.max(0, (int) ((rangeEnd - leftTime) / intervalWidth));
            }
            state.initialIntervals = intervalsNumber;

            pendingStarts.clear();
            adapters.clear();
            this.chartModel = chartModel;
            state.version += 1;
            final long ver = state.version;
            for (Map.Entry<String, OnlineCalculatable> e : calculatables
                    .entrySet()) {
                String indicatorName = e.getKey();
                OnlineCalculatable calculatable = e.getValue();
                // Skip if already started.
                if (pendingNames.contains(indicatorName)
                        || calculatable == null) {
                    continue;
                }
                pendingNames.add(indicatorName);
                intervalCounts.put(indicatorName, intervalsNumber);
                calculateRange(ver,
                        indicatorName, leftTime, intervalWidth, intervalsNumber,
                        calculatable, leftTime + intervalsNumber * intervalWidth, false);
            }
        }
    }

    /**
     * Later range tasks stop at their null check, and value and response updates are dropped until
     * a new model is set.
     */
    public void detachChartModel() {
        synchronized(syncLock) {
            chartModel = null;
        }
    }

    /**
     * Marks indicators started while no chart model was set as ready.
     *
     * @param event
     */
    public void flushPendingStarts(Event event) {
        try {
            calcExecutor.execute(() -> {
                synchronized (syncLock) {
                    for (String name : pendingStarts) {
                        if (chartModel != null) {
                            chartModel.markReady(name);
                        }
                    }
                    pendingStarts.clear();
                }
            });
        } catch (RejectedExecutionException e) {}
    }

    /**
     * Notifies adapters only when the new left time falls in a different interval relative to
     * state.leftTime. Example: leftTime 1000, width 100: 1050 gives index 0 and 1120 gives 1;
     * since integer division truncates toward zero, 950 also gives 0.
     */
    public void updateLeftTime(long leftTime) {
        synchronized (syncLock) {
            final long leftTimeIndex = toIntervalIndex(leftTime);

            if (state.leftTimeIndex != leftTimeIndex) {
                state.leftTimeIndex = leftTimeIndex;
                if (isReady()) {
                    for (OnlineValueCalculatorAdapter a : adapters.values()) {
                        try {
                            // Notification runs later on userExecutor, so each task rechecks
                            // membership under syncLock before locking the adapter.
                            userExecutor.execute(() -> {
                                synchronized (syncLock) {
                                    // Skip adapters removed in the meantime.
                                    if (adapters.containsValue(a)) {
                                        synchronized (a) {
                                            a.onLeftTimeChanged(leftTime);
                                        }
                                    }
                                }
                            });
                        } catch (RejectedExecutionException e) {}
                    }
                }
            }
        }
    }

    /**
     * Counted from the window's left time in whole intervals; intervalWidth defaults to 1, so
     * there is no division by zero before the first window setup.
     */
    private long toIntervalIndex(long time) {
        return (time - state.leftTime) / state.intervalWidth;
    }

    /**
     * Example: 1730 with width 100 gives 1700. For negative times the remainder is negative, so
     * -150 gives -100, rounding toward zero instead.
     */
    private long floorToInterval(long time, long intervalWidth) {
        return time - ((time % intervalWidth == 0) ? 0 : time % intervalWidth);
    }

    /**
     * Prunes once per interval change, dropping events older than time minus the larger of five
     * intervals and ten seconds; with a one-second width the cutoff is ten seconds back. Removal
     * stops at the first newer head entry, and a prune scheduled before a rewind began is skipped
     * through the generation check.
     */
    private void cleanQueue(long time) {
        if (toIntervalIndex(time) != lastIntervalIndex) {
            lastIntervalIndex = toIntervalIndex(time);
            long t = time - Math.max(state.intervalWidth * 5,
                    TIMEOUT_NANOS);
            final int startGeneration = generation;
            try {
                calcExecutor.execute(() -> {
                    synchronized (timedQueue) {
                        if (startGeneration == generation) {
                            while (!timedQueue.isEmpty() && timedQueue.peek().first <= t) {
                                timedQueue.remove();
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException e) {}
        }
    }

    /**
     * Adds value to the replay queue.
     *
     * @param value
     * @param time Event time, or null to use the current time.
     */
    private void enqueueValue(Object value, Long time) {
        // Live events pass null and are stamped with the current time; replayed events keep their
        // own time.
        long timestamp = time == null ? timeProvider.getCurrentTime()
                : time;
        synchronized (timedQueue) {
            timedQueue.add(new MutablePair<>(timestamp, value));
        }
        // No pruning while a rewind is loading, so reloaded history is not trimmed before it is
        // replayed.
        if (!rewinding) {
            cleanQueue(timestamp);
        }
    }

    private void enqueueDepth(String alias, boolean isBid, int price, int size, Long time) {
        enqueueValue(new QueuedDepthEvent(alias, isBid, price, size), time);
    }

    private void enqueueTrade(String alias, double price, int size, TradeInfo tradeInfo, Long time) {
        enqueueValue(new QueuedTradeEvent(alias, price, size, tradeInfo), time);
    }

    private void enqueueMboSend(String alias, String orderId, boolean isBid,
            int price, int size, Long time) {
        enqueueValue(new QueuedMboSendEvent(alias, orderId, isBid,
                price, size), time);
    }

    private void enqueueMboReplace(String alias, String orderId, int price,
            int size, Long time) {
        enqueueValue(new QueuedMboReplaceEvent(alias, orderId, price,
                size), time);
    }

    private void enqueueMboCancel(String alias, String orderId, Long time) {
        enqueueValue(new QueuedMboCancelEvent(alias, orderId), time);
    }

    private void enqueueMarketMode(String alias, MarketMode marketMode, Long time) {
        enqueueValue(new QueuedMarketModeEvent(marketMode, alias), time);
    }

    /**
     * Every callback below follows this pattern under syncLock: forward to current adapters only
     * when ready, then queue the event regardless, so online calculators started later can replay
     * it.
     */
    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfo) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter a : adapters.values()) {
                    synchronized (a) {
                        a.onOrderUpdated(orderInfo);
                    }
                }
            }
            enqueueValue(orderInfo, null);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter a : adapters.values()) {
                    synchronized (a) {
                        a.onOrderExecuted(executionInfo);
                    }
                }
            }
            enqueueValue(executionInfo, null);
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter a : adapters.values()) {
                    synchronized (a) {
                        a.onStatus(statusInfo);
                    }

                }
            }
            enqueueValue(statusInfo, null);
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter a : adapters.values()) {
                    synchronized (a) {
                        a.onBalance(balanceInfo);
                    }
                }
            }
            enqueueValue(balanceInfo, null);
        }
    }

    /**
     * Trades are queued as a wrapper object that dispatchEvent unpacks for replay.
     */
    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter a : adapters.values()) {
                    synchronized (a) {
                        a.onTrade(alias, price, size, tradeInfo);
                    }
                }
            }
            enqueueTrade(alias, price, size, tradeInfo, null);
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter a : adapters.values()) {
                    synchronized (a) {
                        a.onDepth(alias, isBid, price, size);
                    }
                }
            }
            enqueueDepth(alias, isBid, price, size, null);
        }
    }

    /**
     * Order-book send, replace and cancel events are queued as separate wrapper types, each mapped
     * back to its callback by dispatchEvent.
     */
    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter ad : adapters.values()) {
                    synchronized (ad) {
                        ad.onMboSend(alias, orderId, isBid, price, size);
                    }
                }
            }
            enqueueMboSend(alias, orderId, isBid, price, size, null);
        }
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter ad : adapters.values()) {
                    synchronized (ad) {
                        ad.onMboReplace(alias, orderId, price, size);
                    }
                }
            }
            enqueueMboReplace(alias, orderId, price, size, null);

        }
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter ad : adapters.values()) {
                    synchronized (ad) {
                        ad.onMboCancel(alias, orderId);
                    }
                }
            }
            enqueueMboCancel(alias, orderId, null);
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        synchronized (syncLock) {
            if (isReady()) {
                for (OnlineValueCalculatorAdapter ad : adapters.values()) {
                    synchronized (ad) {
                        ad.onMarketMode(alias, marketMode);
                    }
                }
            }
            enqueueMarketMode(alias, marketMode, null);
        }
    }

    /**
     * Current-time messages reach live adapters but are never queued, so they are not replayed
     * into new calculators.
     */
    @Override
    public void onUserMessage(Object data) {
        synchronized (syncLock) {
            if (isReady()) {
                adapters.values().forEach(a -> {
                    synchronized (a) {
                        a.onUserMessage(data);
                    }
                });
            }
            if (data.getClass() != CurrentTimeUserMessage.class) {
                enqueueValue(data, null);
            }
        }
    }

    /**
     * Matches exact classes, except that order updates and executions match with their
     * subclasses, which carry a replayed feed's time. Any other type goes to onUserMessage.
     */
    private void dispatchEvent(OnlineValueCalculatorAdapter adapter, Object event) {
        // Exact class checks make a subclass of a wrapper fall to onUserMessage; the order-update
        // and execution checks come after the wrapper checks and use instanceof.
        if (event.getClass() == QueuedDepthEvent.class) {
            QueuedDepthEvent d = (QueuedDepthEvent) event;
            adapter.onDepth(d.alias, d.isBid, d.price, d.size);
        } else if (event.getClass() == QueuedMboSendEvent.class) {
            QueuedMboSendEvent m = (QueuedMboSendEvent) event;
            adapter.onMboSend(m.alias, m.orderId, m.isBid, m.price, m.size);
        } else if (event.getClass() == QueuedMboReplaceEvent.class) {
            QueuedMboReplaceEvent m = (QueuedMboReplaceEvent) event;
            adapter.onMboReplace(m.alias, m.orderId, m.price, m.size);
        } else if (event.getClass() == QueuedMboCancelEvent.class) {
            QueuedMboCancelEvent m = (QueuedMboCancelEvent) event;
            adapter.onMboCancel(m.alias, m.orderId);
        } else if (event.getClass() == QueuedTradeEvent.class) {
            QueuedTradeEvent t = ((QueuedTradeEvent) event);
            adapter.onTrade(t.alias, t.price, t.size, t.tradeInfo);
        } else if (event.getClass() == QueuedMarketModeEvent.class) {
            QueuedMarketModeEvent m = (QueuedMarketModeEvent) event;
            adapter.onMarketMode(m.alias, m.marketMode);
        } else if (event instanceof OrderInfoUpdate) {
            adapter.onOrderUpdated((OrderInfoUpdate) event);
        } else if (event instanceof ExecutionInfo) {
            adapter.onOrderExecuted((ExecutionInfo) event);
        } else if (event.getClass() == StatusInfo.class) {
            adapter.onStatus((StatusInfo) event);
        } else if (event.getClass() == BalanceInfo.class) {
            adapter.onBalance((BalanceInfo) event);
        } else {
            adapter.onUserMessage(event);
        }
    }

    /**
     * Returns true if events can be forwarded to the adapters: the current
     * time is within the window and no rewind is running.
     *
     * @return
     */
    public boolean isReady() {
        // Outdated means a fixed window whose right edge is already behind the current time.
        boolean isOutdated = isOutdated(timeProvider.getCurrentTime());
        if (isOutdated) {
            return false;
        }
        if (rewinding || rewindInProgress) {
            return false;
        }
        return true;
    }

    /**
     * @param time
     * @return true if the window is fixed and time lies past its right edge.
     */
    private boolean isOutdated(long time) {
        // Example: leftTime 1000, 10 intervals of 100 give edge 2000; time 2000 is not outdated,
        // 2001 is. A trailing window is never outdated.
        return !state.trailingWindow && (state.leftTime + state.intervalWidth
                * state.intervalsNumber)
                < time;
    }

    /**
     * Already queued tasks still run; later submissions are rejected, and each submit site here
     * catches that and drops the work.
     */
    public void shutdownExecutors() {
        calcExecutor.shutdown();
        userExecutor.shutdown();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        calcExecutor.shutdown();
        userExecutor.shutdown();
    }

    /**
     * Inner class so instances can be created inside the calculation methods; -1 means live values
     * stamped with the current time.
     */
    abstract class TimedConsumer implements Consumer<Object> {
        long timestamp = -1;
    };

    /**
     * The holder is handed to createOnlineValueCalculator before the adapter exists, so the
     * adapter is attached afterwards through setAdapter.
     */
    abstract static class AdapterHolder implements InvalidateInterface {
        private OnlineValueCalculatorAdapter adapter;

        public OnlineValueCalculatorAdapter getAdapter() {
            return adapter;
        }

        public void setAdapter(OnlineValueCalculatorAdapter a) {
            adapter = a;
        }
    }

    static class CalculationState {
        /**
         * Captured by each range calculation and response; any mismatch with the current value
         * cancels that work.
         */
        long version = 0;
        long leftTime;
        long intervalWidth = 1;
        int intervalsNumber = 1;
        /**
         * Number of intervals requested by the last chart model update,
         * limited to the available range.
         */
        int initialIntervals;
        boolean trailingWindow;
        long leftTimeIndex;

        private CalculationState() {}
    }

    /**
     * Bumping version cancels range work in flight, rewinding stops forwarding and pruning, and
     * bumping generation voids prunes already queued.
     */
    public void beginRewind() {
        synchronized (syncLock) {
            state.version += 1;
            rewinding = true;
            generation += 1;
        }
    }

    /**
     * Clears the queue and reloads the last ten seconds of events, converting each to the form
     * dispatchEvent replays; event types not listed are skipped.
     */
    public void startRewind() {
        synchronized (syncLock) {
            rewindInProgress = true;
            synchronized (timedQueue) {
                timedQueue.clear();
            }
            long currentTime = timeProvider.getCurrentTime();
            long t = currentTime - TIMEOUT_NANOS;
            Log.debug("Requesting data from " + t + " to " + currentTime);
            for (AliasedEvent e : eventSource.getEvents(t, currentTime, currentTime)) {
                String a = e.alias;
                Event ev = e.event;
                long time = ev.time;
                switch (ev.eventType) {
                case DEPTH: {
                    DepthEvent e2 = (DepthEvent) ev;
                    enqueueDepth(a, e2.isBid, e2.price, e2.size, time);
                    break;
                }
                case MBO_SEND: {
                    MboSendEvent e2 = (MboSendEvent) ev;
                    enqueueMboSend(a, e2.orderId, e2.isBid,
                            e2.price, e2.size, time);
                    break;
                }
                case MBO_REPLACE: {
                    MboReplaceEvent e2 = (MboReplaceEvent) ev;
                    enqueueMboReplace(a, e2.orderId, e2.price,
                            e2.size, time);
                    break;
                }
                case MBO_CANCEL: {
                    MboCancelEvent e2 = (MboCancelEvent) ev;
                    enqueueMboCancel(a, e2.orderId, time);
                    break;
                }
                case TRADE: {
                    TradeEvent e2 = (TradeEvent) ev;
                    // Replayed trades get a new TradeInfo built from the stored event's aggressor
                    // and execution flags and order ids.
                    TradeInfo info = new TradeInfo(false,
                            e2.isBidAggressor, e2.isExecutionStart,
                            e2.isExecutionEnd, e2.aggressorOrderId, e2.passiveOrderId);
                    enqueueTrade(a, e2.price, e2.size, info, time);
                    break;
                }
                case CUSTOM_GENERATED_EVENT_HOLDER: {
                    CustomEventHolder ceg = (CustomEventHolder) (Object) ev;
                    enqueueValue(ceg.customEvent, time);
                    break;
                }
                case MARKET_MODE: {
                    MarketModeEvent e2 = (MarketModeEvent) ev;
                    enqueueMarketMode(a, e2.marketMode,
                            time);
                    break;
                }
                case ORDER_UPDATED: {
                    enqueueValue(((OrderUpdatedEvent) ev).orderInfoUpdate, time);
                    break;
                }
                case ORDER_EXECUTED: {
                    enqueueValue(((OrderExecutedEvent) ev).executionInfo, time);
                    break;
                }
                default: // Skipping rest of the events.
                    break;
                }
            }
            // Pruning resumes with the next live event, but rewindInProgress stays set, so
            // forwarding waits for setChartModel.
            rewinding = false;
        }
    }
}
