package velox.bookmap;

import java.util.List;

import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.MboAggregationEvent;

/**
 * Folds the events of one instrument into the bundles the event tree answers with. Each event
 * goes to the bundle part whose aggregator takes its class; events no part takes are skipped.
 * The running market data state of the instrument is kept, so a query at a later time only adds
 * the events that came since.
 */
public class AggregationCalculator {

    private static final Aggregators.TradeAggregator trades = new Aggregators.TradeAggregator();
    private static final Aggregators.VolumeAggregator volumes = new Aggregators.VolumeAggregator();
    private static final Aggregators.PriceLevelAggregator executions = new Aggregators.PriceLevelAggregator();
    private static final Aggregators.LevelAggregator bestPrices = new Aggregators.LevelAggregator();
    private static final Aggregators.MapAggregator statistics = new Aggregators.MapAggregator();
    private static final Aggregators.CounterAggregator quotesDeltas = new Aggregators.CounterAggregator();
    private static final Aggregators.PutAllAggregator levelSnapshots = new Aggregators.PutAllAggregator();
    private static final Aggregators.ColumnConditionalAggregator resets = new Aggregators.ColumnConditionalAggregator();
    private static final Aggregators.ResetStateAggregator ohlc = new Aggregators.ResetStateAggregator();
    private static final Aggregators.NullableAggregator marketModes = new Aggregators.NullableAggregator();
    private static final Aggregators.OrderUpdatesAggregator orders = new Aggregators.OrderUpdatesAggregator();
    private static final Aggregators.ResetAggregator pnl = new Aggregators.ResetAggregator();
    private static final Aggregators.ListAggregator prices = new Aggregators.ListAggregator();
    private static final SnapshotAggregator pages = new SnapshotAggregator();
    private static final Aggregators.EntryAggregator instruments = new Aggregators.EntryAggregator();
    private static final Aggregators.NestedMapAggregator values = new Aggregators.NestedMapAggregator();
    private static final Aggregators.GroupedMapAggregator counters = new Aggregators.GroupedMapAggregator();

    /**
     * Market data state after the first runningCount events of the instrument, or null.
     */
    private AggregationEventsBundle running;
    private int runningCount;

    /**
     * Empty bundle of the kind a request reads: market data, live market depth pages, orders
     * (recorded or live) or trade prices.
     */
    static TimedItem createBundle(DataRequest.RequestType type, boolean aggregated, long time) {
        switch (type) {
            case DATA:
                return aggregated ? new AggregationEventsBundle(time) : new MarketDepthBundle(time);
            case ORDER:
                return aggregated ? new PnlExecutionsBundle(time) : new ExecutionsPnlBundle(time);
            case TRADE:
                return new VolumeProfileBundle(time);
            default:
                throw new IllegalArgumentException("Unknown request type " + type);
        }
    }

    /**
     * Adds one event to the part of the bundle that takes it.
     */
    static void add(TimedItem bundle, Event e) {
        if (bundle instanceof AggregationEventsBundle) {
            addMarketData((AggregationEventsBundle) bundle, e, false);
        } else if (bundle instanceof MarketDepthBundle) {
            if (e instanceof PageUpdateEvent) {
                pages.add(((MarketDepthBundle) bundle).marketDepth, (PageUpdateEvent) e);
            }
        } else if (bundle instanceof PnlExecutionsBundle) {
            PnlExecutionsBundle b = (PnlExecutionsBundle) bundle;
            if (e instanceof PnlEvent) {
                pnl.add(b.positionPnl, (PnlEvent) e);
            } else {
                orders.add(b.executionsAggregation, e);
            }
        } else if (bundle instanceof ExecutionsPnlBundle) {
            ExecutionsPnlBundle b = (ExecutionsPnlBundle) bundle;
            if (e instanceof PnlEvent) {
                pnl.add(b.positionPnl, (PnlEvent) e);
            } else {
                orders.add(b.executionsAggregation, e);
            }
        } else if (bundle instanceof VolumeProfileBundle) {
            if (e instanceof PriceEvent) {
                prices.add(((VolumeProfileBundle) bundle).volumeProfile, (PriceEvent) e);
            }
        } else if (bundle instanceof InstrumentBundle) {
            InstrumentBundle b = (InstrumentBundle) bundle;
            if (e instanceof InstrumentAddedEvent) {
                instruments.add(b.instruments, (InstrumentAddedEvent) e);
            } else if (e instanceof ValueEvent) {
                values.add(b.bookSnapshot, (ValueEvent) e);
            } else if (e instanceof NamedIntEvent) {
                counters.add(b.tradeStats, (NamedIntEvent) e);
            }
        }
    }

    private static void addMarketData(AggregationEventsBundle b, Event e, boolean snapshot) {
        if (e instanceof DepthEvent) {
            DepthEvent depth = (DepthEvent) e;
            DepthAggregationEvent book = b.depthAggregation;
            // A zero size removes the level from a snapshot; an interval keeps it, so that the
            // book it is applied to loses the level too.
            if (depth.size == 0 && snapshot) {
                book.getMap(depth.isBid).remove(depth.price);
            } else {
                book.getMap(depth.isBid).put(depth.price, depth.size);
            }
        } else if (e instanceof MboSendEvent) {
            MboSendEvent send = (MboSendEvent) e;
            b.mboAggregation.newOrders.put(send.orderId, new MboAggregationEvent.Order(send.isBid, send.price, send.size));
        } else if (e instanceof MboReplaceEvent) {
            MboReplaceEvent replace = (MboReplaceEvent) e;
            MboAggregationEvent.Order order = b.mboAggregation.newOrders.get(replace.orderId);
            if (order != null) {
                b.mboAggregation.newOrders.put(replace.orderId, new MboAggregationEvent.Order(order.isBid, replace.price, replace.size));
            } else {
                b.mboAggregation.updates.put(replace.orderId, new MboAggregationEvent.PriceSizeUpdate(replace.price, replace.size));
            }
        } else if (e instanceof MboCancelEvent) {
            String orderId = ((MboCancelEvent) e).orderId;
            if (b.mboAggregation.newOrders.remove(orderId) == null) {
                b.mboAggregation.updates.put(orderId, new MboAggregationEvent.PriceSizeUpdate(0, 0));
            }
        } else if (e instanceof TradeEvent) {
            trades.add(b.tradeAggregation, (TradeEvent) e);
            volumes.add(b.spreadStats, (TradeEvent) e);
        } else if (e instanceof FeedExecutionEvent) {
            executions.add(b.bestPrice, (FeedExecutionEvent) e);
        } else if (e instanceof AdEvent) {
            bestPrices.add(b.volumeProfile, (AdEvent) e);
        } else if (e instanceof LevelStatisticEvent) {
            statistics.add(b.levelMap, (LevelStatisticEvent) e);
        } else if (e instanceof QuotesDeltaEvent) {
            quotesDeltas.add(b.pnlAggregation, (QuotesDeltaEvent) e);
        } else if (e instanceof LevelsSnapshotEvent) {
            levelSnapshots.add(b.sessionStats, (LevelsSnapshotEvent) e);
        } else if (e instanceof ResetEvent) {
            resets.add(b.positionStats, (ResetEvent) e);
        } else if (e instanceof OhlcEvent) {
            ohlc.add(b.ohlcAggregation, (OhlcEvent) e);
        } else if (e instanceof MarketModeEvent) {
            marketModes.add(b.marketModeAggregation, (MarketModeEvent) e);
        }
    }

    /**
     * Market data state at the given time from the instrument's time-ordered events. The running
     * state is reused when the time is not before it; the result is a copy the caller may keep.
     */
    synchronized AggregationEventsBundle snapshotAt(List<Event> events, long time) {
        if (running == null || running.timestamp > time || runningCount > events.size()) {
            running = new AggregationEventsBundle(time);
            runningCount = 0;
        }
        while (runningCount < events.size() && events.get(runningCount).time <= time) {
            addMarketData(running, events.get(runningCount), true);
            runningCount++;
        }
        running.timestamp = time;
        return new AggregationEventsBundle(running);
    }

    /**
     * Drops the running state; the next query folds the events again from the start.
     */
    public synchronized void clear() {
        running = null;
        runningCount = 0;
    }

    /**
     * After the replay moved back in time the running state is ahead of it, so it starts over.
     */
    public synchronized void rewind() {
        clear();
    }
}
