/*
 * Replays recorded market events from a DataProvider event tree to Layer1 listeners, pacing them
 * with a ReplayTimeController so event timestamps are reached in step with its time limit. A
 * player thread reads entries in order and dispatches each by event type. Most handlers first call
 * advanceTime, which waits until the clock reaches the event time and fires registered
 * current-time requests on the way. Any thread can request a rewind by storing a target in
 * rewindTarget. The player thread picks it up between events or while waiting, repositions the
 * tree and resends instrument, book, counter and order state. A BlockEventsMessage stops the
 * player thread and unblocking restarts it. Subscription, order and login calls throw.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;

public class ReplayDataProvider extends ListenerRegistry implements Layer1ApiProvider, ReplayTimeController.TimeListener {

    /**
     * Seeded with the first event's time; its time limit bounds how far currentTime may move
     * during each wait.
     */
    private final ReplayTimeController timeController;
    /**
     * When false, order updates and executions read from the stream are not forwarded;
     * setOrdersEnabled then rewinds to reapply state under the new value.
     */
    private boolean ordersEnabled = false;
    private String source = "";
    private Thread playerThread;
    /**
     * Replay clock in nanoseconds; volatile because getCurrentTime is read from other threads
     * while the player thread writes it.
     */
    private volatile long currentTime;
    /**
     * Cleared on interrupt or close, which ends the player loop.
     */
    private volatile boolean running = true;
    /**
     * When true, the player loop exits, readNextEvent stops polling, and advanceTimeTo jumps the
     * controller instead of sleeping.
     */
    private volatile boolean blocked = false;
    /**
     * Concurrent set of current-time requests, registered through sendUserMessage and fed by
     * ReplayEventDispatcher.
     */
    private Set<Layer1ApiRequestCurrentTimeEvents> timeRequests = ConcurrentHashMap.newKeySet();
    /**
     * Set by requestTimeUpdate; while true, advanceTimeTo jumps straight to the target. Only the
     * depth, MBO, trade and market-mode handlers clear it, so other event types leave the jump
     * mode on for the next event.
     */
    private volatile boolean pendingTimeUpdate = false;
    /**
     * Set once by the first positive playback speed; gates the thread and controller start and
     * whether setOrdersEnabled rewinds.
     */
    private boolean started = false;
    private double playbackSpeed = 0;
    /**
     * Alias to InstrumentInfo, used by formatPrice and provider-type requests and brought in line
     * with the snapshot on rewind.
     */
    private final Map<String, InstrumentInfo> instruments = new ConcurrentHashMap<>();

    private DataProvider eventTree;

    /**
     * Told onReset before snapshot state is resent and onRewind after the rewound order updates.
     */
    private BookmapReplayProvider snapshotSink;
    /**
     * Holds -1 when no rewind is pending; the atomic lets any thread post a target that the player
     * thread takes with getAndSet.
     */
    private AtomicLong rewindTarget = new AtomicLong(-1);
    /**
     * Set by advanceTimeTo when a rewind ran during the wait, telling the calling handler to drop
     * its now stale event; reset at the start of each advanceTimeTo.
     */
    private boolean rewound;
    /**
     * Upstream provider: admin messages are received from it and strategy-generator messages are
     * forwarded to it.
     */
    private final Layer1ApiProvider provider;

    public ReplayDataProvider(DataProvider eventTree, BookmapReplayProvider snapshotSink,
            Layer1ApiProvider provider) {
        this.eventTree = eventTree;
        this.snapshotSink = snapshotSink;
        this.provider = provider;

        // A BlockEventsMessage toggles blocking. On block, the latch is counted down only after
        // setBlocked has waited for the player thread to end, so the sender can wait on it until
        // replay has stopped.
        provider.addListener(new Layer1ApiAdminAdapter() {
            @Override
            public void onUserMessage(Object data) {
                // Exact class match, so subclasses of BlockEventsMessage fall through to the next
                // check.
                if (data.getClass() == BlockEventsMessage.class) {
                    BlockEventsMessage message = (BlockEventsMessage) data;
                    setBlocked(message.block);
                    if (message.block) {
                        message.latch.countDown();
                    }
                } else if (data instanceof AdminBroadcastMessage) {
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onUserMessage(data);
                    }
                }
            };
        });

        // Blocking read so construction waits for data; the first event's time becomes the replay
        // start.
        DataProvider.EventTreeEntry firstItem = readNextEvent(true/* blocking */);

        if (firstItem == null) {
            throw new NullPointerException("Can't read event! Please, check persmission!");
        }
        currentTime = firstItem.event.time;

        timeController = new ReplayTimeController(currentTime, this);

        // Created but not started; setPlaybackSpeed or startPlayer starts it.
        playerThread = createPlayerThread();
        // Clock is in nanoseconds, so it is converted to milliseconds for TimeContext.
        TimeContext.setStartTimeMillis(TimeUnit.NANOSECONDS.toMillis(getCurrentTime()));
    }

    /**
     * Polls every 1 ms while the read is empty, the tree is not finished and playback is not
     * blocked. It returns null once the tree finishes or playback is blocked. It also returns null
     * when interrupted, which clears running as well.
     */
    private DataProvider.EventTreeEntry readNextEvent(boolean blocking) {
        DataProvider.EventTreeEntry event = eventTree.read(blocking);
        try {
            while ((event == null) && !eventTree.isFinished() && !blocked) {
                Thread.sleep(1);
                event = eventTree.read(blocking);
            }
        } catch (InterruptedException e) {
            Log.info("Getting next event from tree interrupted");
            running = false;
        }
        return event;
    }

    /**
     * A finished Thread cannot be restarted, so startPlayer asks for a new one each time. A rewind
     * posted before start runs before any event is read.
     */
    private Thread createPlayerThread() {
        return TimerFactory.newNamedThread(() -> {
            if (!blocked) {
                processPendingRewind();
            }
            while (running && !blocked) {
                DataProvider.EventTreeEntry item = readNextEvent(false/* blocking */);
                // Null means the tree finished, playback was blocked or the wait was interrupted;
                // the thread then ends.
                if (item == null) {
                    Log.info(blocked ? "Waiting for a tree update was probably interrupted" : "Replay finished");
                    break;
                }
                Event event = item.event;
                String alias = item.alias;

                if (event == null) {
                    continue;
                }

                switch (event.eventType) {
                case DEPTH:
                    processDepth(alias, (DepthEvent) event);
                    break;
                case NAMED_INT:
                    processSourceValue((NamedIntEvent) event);
                    break;
                case TRADE:
                    processTrade(alias, (TradeEvent) event);
                    break;
                case MARKET_MODE:
                    processMarketMode(alias, (MarketModeEvent) event);
                    break;
                case MARKER:
                    processSourceReset((MarkerEvent) event);
                    break;
                case CUSTOM_GENERATED_EVENT_HOLDER:
                    // Cast goes through Object, which the compiler accepts whatever the static
                    // relation between the two types.
                    processCustomEvent(alias, (CustomEventHolder) (Object) event);
                    break;
                // Wraps low, open, high and close in that argument order and sends them to admin
                // listeners without advancing the clock.
                case OHLC:
                    OhlcEvent ohlcEvent = (OhlcEvent) event;
                    Object genEvent = new ReplayCustomEventWrapper(alias, ohlcEvent.low, ohlcEvent.open, ohlcEvent.high,
                            ohlcEvent.close);
                    broadcastAdminMessage(genEvent);
                    break;
                // Skipped without advancing the clock; order state comes from ORDER_UPDATED and
                // ORDER_EXECUTED events and from rewinds.
                case EXECUTION:
                case ORDER_UPDATES_EXECUTIONS_AGGREGATION:
                    break;
                case INSTRUMENT_ADDED_EVENT:
                    processInstrumentAdded((InstrumentAddedEvent) event);
                    break;
                case TEXT:
                    processSourceName((TextEvent) event);
                    break;
                case AD:
                    processSourceTwoValue(alias, (AdEvent) event);
                    break;
                case QUOTES_DELTA:
                    processQuotesDelta(alias, (QuotesDeltaEvent) event);
                    break;
                case STATISTIC:
                    processStatistic(alias, (LevelStatisticEvent) event);
                    break;
                case LEVELS_SNAPSHOT:
                    processLevelsSnapshot(alias, (LevelsSnapshotEvent) event);
                    break;
                case RESET:
                    processReset(alias, (ResetEvent) event);
                    break;
                case ORDER_UPDATED:
                    processOrderUpdated(alias, (OrderUpdatedEvent) event);
                    break;
                case ORDER_EXECUTED:
                    processOrderExecuted(alias, (OrderExecutedEvent) event);
                    break;
                case STOP_LEVEL:
                    processStopLevel(alias, (StopLevelEvent) event);
                    break;
                case VALUE:
                    processBroadcast((ValueEvent) event);
                    break;
                case MBO_SEND:
                    processMboSend(alias, (MboSendEvent) event);
                    break;
                case MBO_REPLACE:
                    processMboReplace(alias, (MboReplaceEvent) event);
                    break;
                case MBO_CANCEL:
                    processMboCancel(alias, (MboCancelEvent) event);
                    break;
                default:
                    // An unknown type throws, which ends the player thread.
                    throw new IllegalArgumentException(
                            "Unknown event " + event + "class = " + event.getClass().getCanonicalName());
                }
                // Checked after every event so a rewind requested while a handler ran takes effect
                // before the next read.
                processPendingRewind();
            }
        }, "Replay player thread");
    }

    private void processInstrumentAdded(InstrumentAddedEvent event) {
        InstrumentInfo instrumentInfo = event.instrumentInfo;
        advanceTime(event.time);
        // Each handler drops its event when advanceTime ran a rewind, because the tree has moved
        // to a different position.
        if (rewound) {
            return;
        }

        // Map is stored before listeners run so formatPrice and provider-type requests already
        // know the alias.
        synchronized (instruments) {
            instruments.put(event.alias, instrumentInfo);
        }

        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(event.alias, instrumentInfo);
        }
    }

    private void processDepth(String alias, DepthEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        // Ends jump mode once a market data event has been delivered, so following events are
        // paced again.
        if (pendingTimeUpdate) {
            pendingTimeUpdate = false;
        }
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onDepth(alias, event.isBid, event.price, event.size);
        }
    }

    private void processMboSend(String alias, MboSendEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        if (pendingTimeUpdate) {
            pendingTimeUpdate = false;
        }
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboSend(alias, event.orderId, event.isBid, event.price, event.size);
        }
    }

    private void processMboReplace(String alias, MboReplaceEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        if (pendingTimeUpdate) {
            pendingTimeUpdate = false;
        }
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboReplace(alias, event.orderId, event.price, event.size);
        }
    }

    private void processMboCancel(String alias, MboCancelEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        if (pendingTimeUpdate) {
            pendingTimeUpdate = false;
        }
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboCancel(alias, event.orderId);
        }
    }

    private void processTrade(String alias, TradeEvent event) {
        // Built before the clock advances; the first constructor argument is false for every
        // replayed trade.
        TradeInfo tradeInfo = new TradeInfo(false, event.isBidAggressor, event.isExecutionStart,
                event.isExecutionEnd, event.aggressorOrderId, event.passiveOrderId);
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        if (pendingTimeUpdate) {
            pendingTimeUpdate = false;
        }
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(alias, event.price, event.size, tradeInfo);
        }
    }

    private void processMarketMode(String alias, MarketModeEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        if (pendingTimeUpdate) {
            pendingTimeUpdate = false;
        }
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onMarketMode(alias, event.marketMode);
        }
    }

    private void processSourceTwoValue(String alias, AdEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onLevelSet(alias, event.bestBid, event.bestAsk);
        }
    }

    private void processQuotesDelta(String alias, QuotesDeltaEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onLevelCleared(alias, event.bidDelta, event.askDelta);
        }
    }

    private void processStatistic(String alias, LevelStatisticEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onLevelRemoved(alias, event.value, event.count);
        }
    }

    private void processLevelsSnapshot(String alias, LevelsSnapshotEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onBulkUpdate(alias, event.levels);
        }
    }

    private void processReset(String alias, ResetEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onTypedUpdate(alias, event.resetType, event.resetIndex, event.resetInfo, event.aggregatorSpecific);
        }
    }

    private void processOrderUpdated(String alias, OrderUpdatedEvent event) {
        // allowPast lets an order event older than the clock through without moving time, instead
        // of throwing.
        advanceTimeTo(event.time, true/* allowPast */);
        if (rewound) {
            return;
        }
        if (ordersEnabled) {
            notifyOrderUpdated(event.orderInfoUpdate);
        }
    }

    private void processOrderExecuted(String alias, OrderExecutedEvent event) {
        advanceTimeTo(event.time, true/* allowPast */);
        if (rewound) {
            return;
        }
        if (ordersEnabled) {
            notifyOrderExecuted(event.executionInfo);
        }
    }

    private void processStopLevel(String alias, StopLevelEvent event) {
        advanceTimeTo(event.time, true/* allowPast */);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            // Uses the clock rather than event.time, so a stop level older than the clock is
            // stamped with the current time.
            listener.onTradeEvent(alias, getCurrentTime(), event.price, event.size, true);
        }
    }

    private void processBroadcast(ValueEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (SourceListener listener : listeners) {
            // The stored value writes itself into each source listener.
            event.value.write(listener);
        }
    }

    private void processSourceValue(NamedIntEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onCounterUpdate(event.label, event.value);
        }
    }

    private void processSourceName(TextEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        // Kept for getSource.
        source = event.text;
        for (SourceListener listener : listeners) {
            listener.onMessage(source);
        }
    }

    private void processSourceReset(MarkerEvent event) {
        advanceTime(event.time);
        if (rewound) {
            return;
        }
        for (CompositeListener listener : listeners) {
            listener.onReplayFinished();
        }
    }

    private void processCustomEvent(String alias, CustomEventHolder event) {
        try {
            advanceTime(event.time);
            if (rewound) {
                return;
            }
            Object genEvent = new CustomGeneratedEventAliased(event.customEvent, alias);
            broadcastAdminMessage(genEvent);
        } catch (Exception e) {
            // Logs the payload class and value, then rethrows, which ends the player thread.
            Log.error("Exception while processing custom event , event=" + event.customEvent.getClass()
                    + event.customEvent, e);
            throw e;
        }
    }

    private void advanceTime(long newTime) {
        // Strict variant: an event older than the clock throws.
        advanceTimeTo(newTime, false/* allowPast */);
    }

    /**
     * Moves currentTime to time in steps bounded by the controller's limit. Each step is clamped
     * into the range from currentTime to time, and current-time requests between the previous and
     * new step are fired. Example: clock 1000, target 5000, controller limit 3000 gives a step to
     * 3000 after a 1 ms sleep. If the next limit is 6000, it is clamped to 5000 and the loop ends
     * there.
     */
    private void advanceTimeTo(long time, boolean allowPast) {
        rewound = false;
        if (currentTime > time) {
            if (allowPast) {
                return;
            }
            throw new RuntimeException(
                "Timestamps order invalid: trying to wait for " + time + ", where next time is " + currentTime);
        }

        // Sets the controller's limit to the target plus one second, which is 1_000_000_000 ns.
        long currentRealTime = time + TimeUnit.SECONDS.toNanos(1);
        timeController.setTimeLimit(currentRealTime);

        long previousTime = currentTime;
        try {
            // Each time message moves currentTime forward and is broadcast; a message earlier than
            // the clock throws.
            Consumer<CurrentTimeUserMessage> updater = (e) -> {
                if (currentTime > e.time) {
                    throw new RuntimeException(
                            "Timestamps order invalid (message): trying to wait for " + e.time + ", "
                        + "where current time is " + currentTime);
                }
                currentTime = e.time;
                broadcastAdminMessage(e);
            };

            while (currentTime < time) {
                if (pendingTimeUpdate) {
                    // Jump mode fires every request across the whole span at once and skips
                    // pacing.
                    ReplayEventDispatcher.dispatch(previousTime, time, timeRequests, updater);
                    timeController.advanceTo(time);
                    currentTime = time;
                    return;
                }
                currentRealTime = timeController.nextTimeLimit();
                currentRealTime = Math.min(currentRealTime, time);
                // The lower clamp keeps a step from moving the clock backwards.
                currentRealTime = Math.max(currentTime, currentRealTime);
                // Checked each step so a rewind does not wait for the target time; the clock stays
                // where rewindAndReplay set it.
                if (processPendingRewind()) {
                    rewound = true;
                    return;
                }
                if (currentRealTime < time) {
                    // When blocked, the controller is jumped to the target instead of sleeping, so
                    // the wait ends quickly and the loop can exit.
                    if (blocked) {
                        timeController.advanceTo(time);
                    } else {
                        Thread.sleep(1);
                    }
                }
                ReplayEventDispatcher.dispatch(previousTime, currentRealTime, timeRequests, updater);
                previousTime = currentRealTime;
                // The updater may have moved currentTime past this step, which is treated as an
                // ordering error.
                if (currentTime > currentRealTime) {
                    throw new RuntimeException(
                            "Timestamps order invalid (message): trying to wait for " + currentRealTime + ", "
                        + "where current time is " + currentTime);
                }
                currentTime = currentRealTime;
            }
        } catch (InterruptedException e1) {
            // An interrupt stops playback rather than the current wait only.
            Log.info("Waiting for next event time interrupted");
            running = false;
        }
    }

    /**
     * Unblocking restarts the player thread. Blocking polls every 10 ms until the player thread
     * has ended, so the caller returns only once replay has stopped.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        Log.info("Player: block " + blocked);
        if (!blocked) {
            startPlayer();
        }
        Log.info("Player: awaiting thread finish");
        while (blocked && playerThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.info("Player: block change successfull");
    }

    /**
     * Replay serves only recorded data, so live subscription and trading calls throw.
     */
    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void unsubscribe(String alias) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new RuntimeException("Not supported yet");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new RuntimeException("Not supported yet");
    }

    @Override
    public void login(LoginData loginData) {
        throw new RuntimeException("Not supported yet");
    }

    public void rewindTo(long time) {
        rewindTo(time, false);
    }

    /**
     * Silent rewind to the clock's own position, which resends snapshot and order state without
     * moving time.
     */
    public void rewindToCurrent() {
        rewindTo(getCurrentTime(), true);
    }

    /**
     * Only posts the target and makes sure the player thread runs; the rewind itself happens on
     * the player thread. A later call before then replaces the pending target. The nanosecond time
     * is divided by 1_000_000 for the log date.
     */
    public void rewindTo(long time, boolean silent) {
        if (!silent) {
            Log.info("Rewind current time to " + new Date(time / 1_000_000));
        }
        rewindTarget.set(time);
        startPlayer();
    }

    /**
     * Takes the snapshot at time - 1, the state just before the target, and reads it before
     * applyRewind. The sink is reset before the snapshot is resent. The clock moves only if an
     * event exists at or after the target, and the controller is restarted if it stopped.
     */
    private void rewindAndReplay(long time) {
        broadcastAdminMessage(new TimestampHolder(time));
        eventTree.rewindTo(time);
        AggregationRewindMessage rewindMessage = new AggregationRewindMessage(time);
        InstrumentBundle lastSnapshot = eventTree.stateAt(time - 1);
        eventTree.applyRewind(rewindMessage, ordersEnabled);
        snapshotSink.onReset();
        applyRewindSnapshot(lastSnapshot);
        DataProvider.EventTreeEntry firstItem = readNextEvent(true/* blocking */);
        if (firstItem != null) {
            currentTime = time;
            timeController.advanceTo(time);
            if (!timeController.isActive()) {
                timeController.start();
            }
        }

        broadcastAdminMessage(rewindMessage);
        // ReplayStateMessage true and false bracket the replayed order updates so admin listeners
        // can tell them from live ones.
        broadcastAdminMessage(new ReplayStateMessage(true));
        applyRewindOrderUpdates(rewindMessage);
        broadcastAdminMessage(new ReplayStateMessage(false));
        snapshotSink.onRewind(rewindMessage);
    }

    /**
     * Runs listeners on the calling thread, which is usually the player thread.
     */
    public void broadcastAdminMessage(Object genEvent) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(genEvent);
        }
    }

    /**
     * Replays each alias's aggregated order updates and executions in list order; other event
     * types in the list are ignored.
     */
    private void applyRewindOrderUpdates(AggregationRewindMessage rewindMessage) {
        for (Entry<String, OrderUpdatesExecutionsAggregationEvent> entry : rewindMessage.aggregations.entrySet()) {
            List<Event> orderAndExecUpdates = entry.getValue().orderUpdates;
            for (Event event : orderAndExecUpdates) {
                if (event instanceof OrderUpdatedEvent) {
                    OrderUpdatedEvent updateEvent = (OrderUpdatedEvent) event;
                    notifyOrderUpdated(updateEvent.orderInfoUpdate);
                } else if (event instanceof OrderExecutedEvent) {
                    OrderExecutedEvent executeEvent = (OrderExecutedEvent) event;
                    notifyOrderExecuted(executeEvent.executionInfo);
                }
            }
        }
    }

    private void applyRewindSnapshot(InstrumentBundle lastSnapshot) {
        // A null snapshot resends nothing, but the sink has already been reset.
        if (lastSnapshot == null) {
            return;
        }
        applyInstrumentSnapshot(lastSnapshot.instruments);
        applyOrderBookSnapshot(lastSnapshot.bookSnapshot);
        applyValueSnapshot(lastSnapshot.tradeStats);
    }

    /**
     * Removes instruments absent from the snapshot and adds ones it lacks, notifying listeners for
     * each. An alias present in both is kept without notification even if its info differs.
     */
    private void applyInstrumentSnapshot(InstrumentInfoEvent instrumentSnapshot) {
        synchronized (instruments) {
            Iterator<Entry<String, InstrumentInfo>> iter = instruments.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, InstrumentInfo> entry = iter.next();
                if (!instrumentSnapshot.instrumentInfos.containsKey(entry.getKey())) {
                    Log.info("Rewind: removing instrument " + entry.getKey());
                    for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                        listener.onInstrumentRemoved(entry.getKey());
                    }
                    iter.remove();
                }
            }

            for (Entry<String, InstrumentInfo> nextEntry : instrumentSnapshot.instrumentInfos.entrySet()) {
                if (!instruments.containsKey(nextEntry.getKey())) {
                    Log.info("Rewind: adding instrument " + nextEntry.getKey());
                    instruments.put(nextEntry.getKey(), nextEntry.getValue());
                    for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                        listener.onInstrumentAdded(nextEntry.getKey(), nextEntry.getValue());
                    }
                }
            }
        }
    }

    private void applyOrderBookSnapshot(NotesEvent notesEvent) {
        // Outer map keys are not used; each stored entry writes itself into every source listener.
        for (Entry<?, Map<Long, StorageEntry>> entry : notesEvent.notesByType.entrySet()) {
            for (Entry<Long, StorageEntry> rewindEntry : entry.getValue().entrySet()) {
                for (SourceListener sourceListener : listeners) {
                    rewindEntry.getValue().write(sourceListener);
                }
            }
        }
    }

    private void applyValueSnapshot(CountersEvent counterEvent) {
        for (Entry<String, Integer> counterEntry : counterEvent.counters.entrySet()) {
            for (CompositeListener listener : listeners) {
                listener.onCounterUpdate(counterEntry.getKey(), counterEntry.getValue());
            }
        }
    }

    /**
     * getAndSet both takes and clears the target, so a rewind posted concurrently is either taken
     * now or left for the next check. Returns true when a rewind ran.
     */
    private boolean processPendingRewind() {
        if (rewindTarget.get() != -1) {
            rewindAndReplay(rewindTarget.getAndSet(-1));
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        // Interrupting the player thread ends its sleeps, and the interrupt handlers clear running
        // as well.
        timeController.stop();
        running = false;
        if (playerThread != null) {
            playerThread.interrupt();
        }
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Only the first positive speed starts the thread (if still new) and the controller. Later
     * calls just store the speed, clamped at zero, since the assert runs only when assertions are
     * enabled.
     */
    public void setPlaybackSpeed(double newSpeed) {
        assert newSpeed >= 0;
        if (newSpeed > 0 && !started) {
            started = true;
            if (playerThread.getState() == Thread.State.NEW) {
                playerThread.start();
            }
            timeController.start();
        }
        playbackSpeed = Math.max(newSpeed, 0);
    }

    public double getPlaybackSpeed() {
        return playbackSpeed;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setOrdersEnabled(boolean ordersEnabled) {
        this.ordersEnabled = ordersEnabled;
        // Before the first start there is nothing to rebuild; afterwards a silent rewind to the
        // clock reapplies order state under the new setting.
        if (started) {
            rewindTo(getCurrentTime(), true);
        }
    }

    @Override
    public String formatPrice(String alias, double price) {
        InstrumentInfo info = instruments.get(alias);
        if (info == null) {
            throw new FormatException("Can't format price: unknown instrument " + alias);
        }
        // Turns the pip size into ticks per unit, e.g. pips 0.25 gives round(4.0) = 4.
        int pipsSize = (int) Math.round(1 / info.pips);
        String symbolName = null;
        boolean typeValid = true;
        try {
            // An invalid type leaves symbolName null for the formatter instead of failing the
            // call.
            AliasProviderMessage.validate(info.type);
        } catch (Exception e) {
            typeValid = false;
            Log.debug("Failed to parse type " + info.type);
        }
        if (typeValid) {
            symbolName = InstrumentRegistry.getInstance().describe(info);
        }
        return PriceFormatter.format(symbolName, price, pipsSize);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    @Override
    public Object sendUserMessage(Object message) {
        // Messages are matched in order, two by exact class and two by instanceof; any message not
        // matched throws.
        if (message.getClass() == Layer1ApiRequestCurrentTimeEvents.class) {
            ReplayEventDispatcher.register(timeRequests, (Layer1ApiRequestCurrentTimeEvents) message);
            return null;
        } else if (message.getClass() == Layer1ApiUserMessageAddStrategyUpdateGenerator.class) {
            provider.sendUserMessage(message);
            return null;
        } else if (message instanceof AliasProviderMessage.ProviderTypeRequest) {
            AliasProviderMessage.ProviderTypeRequest request = (AliasProviderMessage.ProviderTypeRequest) message;
            String alias = request.alias;
            // Unknown alias or a type that cannot be resolved yields UNKNOWN rather than an error.
            if (!instruments.containsKey(alias)) {
                return ProviderType.UNKNOWN;
            } else {
                try {
                    return AliasProviderMessage.resolveProvider(instruments.get(alias).type);
                } catch (Exception e) {
                    return ProviderType.UNKNOWN;
                }
            }
        } else if (message instanceof NoOpUserMessage) {
            return null;
        }
        throw new RuntimeException("User message {" + message + "} was not handled before reaching the provider");
    }

    public void startPlayer() {
        // A live thread is left running; otherwise a new one is made, because a finished Thread
        // cannot be started again.
        if (!playerThread.isAlive()) {
            playerThread = createPlayerThread();
            running = true;
            playerThread.start();
        }
    }

    public void requestTimeUpdate() {
        // Makes the next advanceTimeTo jump to its target without pacing.
        pendingTimeUpdate = true;
    }

    public void notifyOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderUpdated(orderInfoUpdate);
        }
    }

    public void notifyOrderExecuted(ExecutionInfo executionInfo) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderExecuted(executionInfo);
        }
    }

    public ReplayFile loadReplayFile(File file, ReplayFileOptions replayOptions, boolean loadSettings,
            ReplayLoadProgress progress)
            throws IOException, ReplayLoadException {
        return null;
    }
}
