/*
 * Event of type LEVEL_MAP that maps integer keys to VolumePair values; clone wraps each value in a
 * new VolumePair instead of sharing the source's objects.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class OrderBookEvent extends Event {

    public Map<Integer, VolumePair> levels = new HashMap<>();

    public OrderBookEvent(long time) {
        super(time, EventType.LEVEL_MAP);
    }

    @Override
    public String toString() {
        return levels.toString();
    }

    @Override
    public Object clone() {
        OrderBookEvent copy = new OrderBookEvent(time);
        for (Map.Entry<Integer, VolumePair> e : levels.entrySet()) {
            copy.levels.put(e.getKey(), new VolumePair(e.getValue()));
        }
        return copy;
    }

}
