package velox.api.layer1.messages.indicators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the stored events of an instrument. A range query over intervalsNumber intervals returns
 * intervalsNumber + 1 entries: the state at the start, then one per interval.
 */
public interface DataStructureInterface {

    public enum StandardEvents {
        DEPTH, MBO, TRADE, ORDER
    }

    /**
     * The events of one interval, keyed by the event type's toString (a StandardEvents constant
     * or a generated event class).
     */
    public static class TreeResponseInterval {
        public Map<String, Object> events = new HashMap<>();
    }

    ArrayList<TreeResponseInterval> get(long t0, long intervalWidth, int intervalsNumber, String alias,
            StandardEvents... types);

    TreeResponseInterval get(long t, String alias, StandardEvents... types);

    /**
     * Events made by the generator name of strategyClass, aggregated per interval.
     */
    List<TreeResponseInterval> get(Class<?> strategyClass, String name, long t0, long intervalWidth,
            int intervalsNumber, String alias, Class<?>... customEvents);
}
