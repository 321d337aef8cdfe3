/*
 * Keeps one interval's trades per aggressor side in nested maps from price to size to number of
 * trades, plus the last trade's price and size. Side totals are worked out from the maps on each
 * call, and clone copies every inner map so the copy can change on its own.
 */
package velox.api.layer1.datastructure.events;

import java.util.HashMap;
import java.util.Map;

import velox.bookmap.EventType;

/**
 * Trades of one interval for each aggressor side, as number of trades by size by price, plus the
 * last trade.
 */
public class TradeAggregationEvent extends Event {
    public Map<Double, Map<Integer, Integer>> bidAggressorMap = new HashMap<>();
    public Map<Double, Map<Integer, Integer>> askAggressorMap = new HashMap<>();
    /**
     * A fresh event has lastPrice NaN and lastSize null until something sets them.
     */
    public double lastPrice = Double.NaN;
    public Integer lastSize;

    public TradeAggregationEvent(long time) {
        super(time, EventType.TRADE_AGGREGATION);
    }

    public int getBidTradeSize() {
        return getTradeSize(bidAggressorMap);
    }

    public int getAskTradeSize() {
        return getTradeSize(askAggressorMap);
    }

    /**
     * Total volume: each size times the number of trades of that size.
     */
    private static int getTradeSize(Map<Double, Map<Integer, Integer>> aggressorMap) {
        int total = 0;
        for (Map<Integer, Integer> bySize : aggressorMap.values()) {
            for (Map.Entry<Integer, Integer> entry : bySize.entrySet()) {
                // Example: size 5 traded 3 times and size 2 traded once give 5*3 + 2*1 = 17; int
                // arithmetic wraps silently on overflow.
                total += entry.getKey() * entry.getValue();
            }
        }
        return total;
    }

    @Override
    public Object clone() {
        TradeAggregationEvent copy = new TradeAggregationEvent(time);
        copyAggressors(bidAggressorMap, copy.bidAggressorMap);
        copyAggressors(askAggressorMap, copy.askAggressorMap);
        copy.lastPrice = lastPrice;
        copy.lastSize = lastSize;
        return copy;
    }

    /**
     * Each inner map is rebuilt with new HashMap, and keys and counts are immutable boxes, so the
     * copy shares no mutable map with the source.
     */
    private static void copyAggressors(Map<Double, Map<Integer, Integer>> from, Map<Double, Map<Integer, Integer>> to) {
        for (Map.Entry<Double, Map<Integer, Integer>> entry : from.entrySet()) {
            to.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
    }
}
