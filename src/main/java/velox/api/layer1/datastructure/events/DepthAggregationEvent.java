/*
 * Stores one interval's depth as two maps from price to size, one per side, and cloning gives the
 * copy its own maps, so changing the copy leaves the original unchanged.
 */
package velox.api.layer1.datastructure.events;

import java.util.HashMap;
import java.util.Map;

import velox.bookmap.EventType;

/**
 * Depth of one interval: size by price for each side.
 */
public class DepthAggregationEvent extends Event {
    public Map<Integer, Integer> bidsMap = new HashMap<>();
    public Map<Integer, Integer> asksMap = new HashMap<>();

    public DepthAggregationEvent(long time) {
        super(time, EventType.DEPTH_AGGREGATION);
    }

    /**
     * Callers pick a side by flag: true returns the bid map, false the ask map.
     */
    public Map<Integer, Integer> getMap(boolean isBid) {
        return isBid ? bidsMap : asksMap;
    }

    @Override
    public Object clone() {
        DepthAggregationEvent copy = new DepthAggregationEvent(time);
        copy.bidsMap.putAll(bidsMap);
        copy.asksMap.putAll(asksMap);
        return copy;
    }
}
