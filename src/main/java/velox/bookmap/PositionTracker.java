/*
 * Keeps a PositionState per price level for each symbol registered by onInstrument. It derives
 * each size change by comparing the depth update with the size the order book reports for that
 * price. A zero size removes the level and emits a statistic of 0, and the first non-zero update
 * only creates the level. Later updates go through updatePosition and emit level.current when it
 * changes. onInstrumentRemoved drops the symbol's state.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.data.InstrumentInfo;
import velox.common.Utils;

/**
 * Per price level, tracks the two largest recent size increases and emits a LevelStatisticEvent
 * whenever the largest changes.
 */
public class PositionTracker extends UpdateGenerator {

    /**
     * Largest recent size increases at a price level.
     */
    static class PositionState {

        /**
         * Largest recent size increase.
         */
        public int current = 0;
        /**
         * Second largest recent size increase.
         */
        public int previous = 0;

        private PositionState() {}
    }

    static class InstrumentState {
        Map<Integer, PositionState> levels = new HashMap<Integer, PositionState>();

        private InstrumentState() {}
    }

    /**
     * Only symbols present here are tracked; onDepth ignores the rest.
     */
    private Map<String, InstrumentState> symbols = new HashMap<String, InstrumentState>();

    public PositionTracker(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> orderBooks) {
        super(eventConsumer, orderBooks);
    }

    @Override
    public void applyUpdate(String symbol, Object updateObject) {
        PositionTracker t = (PositionTracker) updateObject;
        // createUpdate returns this, so the other instance's state for the symbol is passed to
        // Utils.putOrRemove.
        Utils.putOrRemove(symbols, symbol, t.getSymbolState(symbol));
    }

    @Override
    public Object createUpdate(String symbol) {
        return this;
    }

    private InstrumentState getSymbolState(String symbol) {
        return symbols.get(symbol);
    }

    @Override
    public void onDepth(String symbol, long now, boolean isBid, int absolutePrice, int size) {
        InstrumentState state = symbols.get(symbol);
        if (state != null) {
            // Taken as the old size; the delta below is the new size minus this value.
            int oldSize = getOrderBook(symbol).getSize(absolutePrice);
            PositionState level = state.levels.get(absolutePrice);
            if (size == 0) {
                state.levels.remove(absolutePrice);
                eventConsumer.accept(new AliasedEvent(symbol, new LevelStatisticEvent(now, absolutePrice, 0)));
            } else if (level == null) {
                level = new PositionState();
                state.levels.put(absolutePrice, level);
            } else {
                boolean changed = updatePosition(level, oldSize, size - oldSize);
                if (changed) {
                    eventConsumer.accept(new AliasedEvent(symbol, new LevelStatisticEvent(now, absolutePrice, level.current)));
                }
            }
        }
    }

    @Override
    public void onInstrument(String symbol, long now, InstrumentInfo instrumentInfo) {
        symbols.put(symbol, new InstrumentState());
        super.onInstrument(symbol, now, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String symbol, long nanoseconds) {
        symbols.remove(symbol);
        super.onInstrumentRemoved(symbol, nanoseconds);
    }

    /**
     * Example: current 0, previous 0, old size 10 and new size 30 give delta 20, so current
     * becomes 20 and true is returned. A following change to 15 gives delta -15, which clears
     * previous; since 15 < 20, current is reset to 0 and true is returned again.
     */
    private boolean updatePosition(PositionState level, int oldSize, int delta) {
        int previousCurrentPosition = level.current;
        if (delta > level.current) {
            level.previous = level.current;
            level.current = delta;
        } else if (delta <= -level.current) {
            level.current = level.previous;
            level.previous = 0;
        } else if (delta > level.previous) {
            level.previous = delta;
        } else if (delta <= -level.previous) {
            level.previous = 0;
        }

        // Drop tracked increases that no longer fit into the remaining size
        int newSize = oldSize + delta;
        if (newSize < level.current + level.previous) {
            level.previous = 0;
        }
        if (newSize < level.current) {
            level.current = 0;
        }

        return level.current != previousCurrentPosition;
    }
}
