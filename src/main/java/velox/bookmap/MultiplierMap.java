/*
 * Stores a multiplier per key in a concurrent map and returns 1.0 for any key without one.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiplierMap {
    private Map<String, Double> multipliers = new ConcurrentHashMap<>();

    public void setMultiplier(String key, double multiplier) {
        multipliers.put(key, multiplier);
    }

    public double getMultiplier(String key) {
        Double value = multipliers.get(key);
        if (value == null) {
            return 1.0;
        } else {
            return value;
        }
    }
}
