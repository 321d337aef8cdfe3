/*
 * Event of type LEVEL_MAP that maps integer keys to CounterPair values; clone wraps each value in
 * a new CounterPair instead of sharing the source's objects.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class PriceLevelsEvent extends Event {

    public Map<Integer, CounterPair> levels = new HashMap<>();

    public PriceLevelsEvent(long time) {
        super(time, EventType.LEVEL_MAP);
    }

    @Override
    public String toString() {
        return levels.toString();
    }

    @Override
    public Object clone() {
        PriceLevelsEvent copy = new PriceLevelsEvent(time);
        for (Map.Entry<Integer, CounterPair> e : levels.entrySet()) {
            copy.levels.put(e.getKey(), new CounterPair(e.getValue()));
        }
        return copy;
    }

}
