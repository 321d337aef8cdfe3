package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

/**
 * Executions of one interval as number of executions by size by price, with no sides.
 */
public class BestPriceEvent extends Event {

    public Map<Double, Map<Integer, Integer>> levels = new HashMap<>();

    public BestPriceEvent(long time) {
        super(time, EventType.BEST_PRICE);
    }

    @Override
    public Object clone() {
        BestPriceEvent copy = new BestPriceEvent(time);
        for (Map.Entry<Double, Map<Integer, Integer>> e : levels.entrySet()) {
            copy.levels.put(e.getKey(), new HashMap<>(e.getValue()));
        }
        return copy;
    }
}
