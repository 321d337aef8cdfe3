package velox.bookmap;

import java.util.Map;

/**
 * Map updates where a null value means the key has no entry.
 */
public class MapHelper {

    public static <K, V> void put(Map<K, V> map, K key, V value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
