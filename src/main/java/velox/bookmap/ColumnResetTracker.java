/*
 * Counts trades and depth deletions per symbol, price level and side, and emits a ResetEvent
 * whenever the traded price returns to a level it left at least one configured reset time earlier.
 * Each trade price is rounded to an integer level. When that level differs from the last relevant
 * price, a PRICE_OFF event goes to the old level and a PRICE_ON event to the new one. For each
 * reset time, a level's ConditionalTimer decides whether the return qualifies. In conditional mode
 * the last price is tracked per aggressor side and only that side receives events; otherwise both
 * sides share the last traded price.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import velox.api.layer1.data.TradeInfo;
import velox.config.beans.ColumnResetSettings;

public class ColumnResetTracker extends UpdateGenerator {

    class SideTracker {
        /**
         * Counters keyed by reset time in milliseconds, one per entry of resetTimesMs.
         */
        public Map<Integer, TradeCounters> states = new HashMap<Integer, TradeCounters>();
        private Map<Integer, ConditionalTimer> timers = new HashMap<Integer, ConditionalTimer>();
        private final String symbol;
        private final int price;
        public SideTracker(String symbol, int price, boolean isBid) {
            this.symbol = symbol;
            this.price = price;
            // One timer and one counter set per configured reset time, so the same events feed
            // every duration independently.
            for (int time : resetTimesMs) {
                timers.put(time, new ConditionalTimer(price, time));
                states.put(time, new TradeCounters(isBid));
            }
        }

        public void onEvent(long now, PriceEvent event) {
            timers.forEach(
                (time, timer) -> {
                    // Every timer sees the event; each one whose condition holds emits its own
                    // ResetEvent stamped with now.
                    if (timer.checkCondition(event)) {
                        TradeCounters counters = states.get(time);
                        counters.time = now;
                        ResetEvent resetEvent = new ResetEvent(now, time, price, counters.copy(), conditional);
                        eventConsumer.accept(new AliasedEvent(symbol, resetEvent));
                    }
                }
            );
        }
    }

    class SymbolState {
        public Map<Integer, SideTracker> buyLevels = new HashMap<Integer, SideTracker>();
        public Map<Integer, SideTracker> sellLevels = new HashMap<Integer, SideTracker>();
        /**
         * Price of the last trade with a sell aggressor
         */
        public Integer bidPrice;
        /**
         * Price of the last trade with a buy aggressor
         */
        public Integer askPrice;
        /**
         * Last traded price
         */
        public Integer lastPrice;

        private final String symbol;

        public SymbolState(String symbol) {
            super();
            this.symbol = symbol;
        }

        /**
         * Created lazily, so any trade or deletion at a new price adds a level with fresh
         * counters.
         */
        public SideTracker getLevel(int absolutePrice, boolean isBid) {
            Map<Integer, SideTracker> levels = isBid ? buyLevels : sellLevels;
            SideTracker counters = levels.get(absolutePrice);

            if (counters == null) {
                counters = new SideTracker(symbol, absolutePrice, isBid);
                levels.put(absolutePrice, counters);
            }
            return counters;
        }
    }

    enum EventType {
        PRICE_ON,
        PRICE_OFF
    }

    static class PriceEvent {
        /** Time of the trade that caused the event. */
        public final long timestamp;

        /** Type of event */
        public final EventType type;

        public PriceEvent(long timestamp, EventType type, boolean isBid) {
            super();
            this.type = type;
            this.timestamp = timestamp;
        }

    }

    /**
     * Detects a price coming back to a level after having left it for at least the given duration.
     */
    class ConditionalTimer {
        /**
         * Events queued since the last PRICE_ON; a PRICE_ON drains the queue and is then queued as
         * the new start.
         */
        private Queue<PriceEvent> events = new LinkedList<PriceEvent>();
        private final long durationNanos;

        public ConditionalTimer(int price, long durationMs) {
            super();
            this.durationNanos = TimeUnit.MILLISECONDS.toNanos(durationMs);
        }

        /**
         * Returns true if the condition is met.
         */
        public boolean checkCondition(PriceEvent event) {
            boolean conditionMet = false;
            switch (event.type) {
                case PRICE_OFF:
                    break;
                case PRICE_ON:
                    boolean priceOffEventSeen = false;
                    // Ends up holding the timestamp of the last queued event, whether PRICE_ON or
                    // PRICE_OFF.
                    long prevPriceOnTimestamp = Long.MIN_VALUE;

                    while (!events.isEmpty()) {
                        PriceEvent previousEvent = events.poll();
                        if (previousEvent.type == EventType.PRICE_OFF) {
                            priceOffEventSeen = true;
                        }
                        prevPriceOnTimestamp = previousEvent.timestamp;
                    }
                    // Example with a 1000 ms timer: queue [ON at 0 s, OFF at 2 s] and a new ON at
                    // 5 s give 5 - 2 = 3 s, which is at least 1 s, with an OFF seen, so the
                    // condition holds; an ON arriving at 2.5 s would not qualify.
                    if (prevPriceOnTimestamp != Long.MIN_VALUE && event.timestamp - prevPriceOnTimestamp >= this.durationNanos && priceOffEventSeen) {
                        conditionMet = true;
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown event type " + event);
            }
            // Every event is queued, including the PRICE_ON just checked.
            events.add(event);
            return conditionMet;
        }
    }

    /**
     * Reset times in milliseconds taken from the column reset settings.
     */
    private Integer[] resetTimesMs = ColumnResetSettings.RESET_CONDITIONAL_AVAILABLE_TIMES_MS;

    private Map<String, SymbolState> symbolStates = new HashMap<String, SymbolState>();

    /**
     * Selects tracking per aggressor side and is also passed into each ResetEvent.
     */
    private final boolean conditional;
    public ColumnResetTracker(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> orderBooks, boolean conditional) {
        super(eventConsumer, orderBooks);
        this.conditional = conditional;
    }

    @Override
    public void applyUpdate(String symbol, Object updateObject) {
        ColumnResetTracker t = (ColumnResetTracker) updateObject;
        // createUpdate returns this, so the update object is another tracker whose state for the
        // symbol is put here.
        MapHelper.put(symbolStates, symbol, t.getSymbolState(symbol));
    }

    @Override
    public Object createUpdate(String symbol) {
        return this;
    }

    @Override
    public void onDepthDelete(String symbol, long now, boolean isBid, int absolutePrice, int size) {
        super.onDepthDelete(symbol, now, isBid, absolutePrice, size);
        SymbolState state = getSymbolState(symbol);

        SideTracker side = state.getLevel(absolutePrice, isBid);
        // The deletion is counted in the counters of every reset time for that level and side.
        side.states.values().forEach(counters -> counters.quantity++);
    }

    private void dispatchEvent(SymbolState state, Integer absolutePrice, PriceEvent event, long now, boolean isBid) {
        // Null before the first relevant trade, in which case there is no old level to notify.
        if (absolutePrice != null) {
            SideTracker side = state.getLevel(absolutePrice, isBid);
            side.onEvent(now, event);
        }
    }

    @Override
    public void onTrade(String symbol, long now, double price, int size, TradeInfo tradeInfo) {
        super.onTrade(symbol, now, price, size, tradeInfo);
        if (size > 0) {
            int absolutePrice = (int) Math.round(price);
            SymbolState symbolState = getSymbolState(symbol);
            // Runs before the counting below, so a ResetEvent triggered by this trade carries the
            // counters as they were before it.
            onPriceChanged(symbolState, price, now, tradeInfo.isBidAggressor);

            SideTracker side = symbolState.getLevel(absolutePrice, tradeInfo.isBidAggressor);
            side.states.values().forEach(counters -> counters.tradeCount++);
            side.states.values().forEach(counters -> counters.tradeVolume += size);
        }
    }

    private void onPriceChanged(SymbolState state, double price, long now, boolean isBid) {
        Integer absolutePrice = (int) Math.round(price);

        // In conditional mode a buy-aggressor trade (isBid true) compares with askPrice and a
        // sell-aggressor trade with bidPrice; otherwise the shared lastPrice is used.
        Integer lastRelevantPrice = conditional ? (isBid ? state.askPrice : state.bidPrice) : state.lastPrice;
        if (!absolutePrice.equals(lastRelevantPrice)) {
            if (this.conditional) {
                dispatchEvent(state, lastRelevantPrice, new PriceEvent(now, EventType.PRICE_OFF, isBid), now, isBid);
            } else {
                // Without conditional mode, the trackers on both sides of the old level get the
                // PRICE_OFF.
                dispatchEvent(state, lastRelevantPrice, new PriceEvent(now, EventType.PRICE_OFF, true), now, true);
                dispatchEvent(state, lastRelevantPrice, new PriceEvent(now, EventType.PRICE_OFF, false), now, false);
            }

            // The new price is recorded before PRICE_ON is sent, and lastPrice is updated in both
            // modes.
            if (isBid) {
                state.askPrice = absolutePrice;
            } else {
                state.bidPrice = absolutePrice;
            }
            state.lastPrice = absolutePrice;

            if (this.conditional) {
                dispatchEvent(state, absolutePrice, new PriceEvent(now, EventType.PRICE_ON, isBid), now, isBid);
            } else {
                dispatchEvent(state, absolutePrice, new PriceEvent(now, EventType.PRICE_ON, true), now, true);
                dispatchEvent(state, absolutePrice, new PriceEvent(now, EventType.PRICE_ON, false), now, false);
            }
        }
    }

    private SymbolState getSymbolState(String symbol) {
        SymbolState state = symbolStates.get(symbol);
        if (state == null) {
            state = new SymbolState(symbol);
            symbolStates.put(symbol, state);
        }
        return state;
    }


    @Override
    public void onInstrumentRemoved(String symbol, long nanoseconds) {
        // A later event for the symbol recreates empty state through getSymbolState.
        symbolStates.remove(symbol);
        super.onInstrumentRemoved(symbol, nanoseconds);
    }
}
