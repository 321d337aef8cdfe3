/*
 * Event of type COUNTERS carrying named integer counters; clone builds a new event and copies
 * every entry into its own map.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class CountersEvent extends Event {

    public Map<String, Integer> counters = new HashMap<>();

    public CountersEvent(long time) {
        super(time, EventType.COUNTERS);
    }

    @Override
    public Object clone() {
        CountersEvent copy = new CountersEvent(time);
        copy.counters.putAll(this.counters);
        return copy;
    }
}
