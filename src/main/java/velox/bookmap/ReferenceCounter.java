package velox.bookmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts, per key, how many things are currently holding it; a key is active while its count is
 * above zero.
 */
public class ReferenceCounter<K> {

    private final Map<K, Integer> counts = new HashMap<>();

    /**
     * Returns the new count.
     */
    public synchronized int increment(K key) {
        return counts.merge(key, 1, Integer::sum);
    }

    /**
     * Returns the new count; a key that reaches zero is forgotten. Decrementing a key that is not
     * held leaves it at zero.
     */
    public synchronized int decrement(K key) {
        Integer count = counts.get(key);
        if (count == null || count <= 1) {
            counts.remove(key);
            return 0;
        }
        counts.put(key, count - 1);
        return count - 1;
    }

    public synchronized boolean isActive(K key) {
        return counts.containsKey(key);
    }

    public synchronized void reset(K key) {
        counts.remove(key);
    }

    public synchronized void clear() {
        counts.clear();
    }

    /**
     * A copy of the keys currently held.
     */
    public synchronized Set<K> activeKeys() {
        return new HashSet<>(counts.keySet());
    }
}
