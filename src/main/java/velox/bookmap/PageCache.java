/*
 * Caches one symbol's per-time lookups from the event source, together with weighted average
 * snapshots keyed by time. Each cache holds at most 20 entries and evicts its smallest time key to
 * make room.
 */
package velox.bookmap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {
    private final String symbol;
    private final EventSource dataSource;
    private Map<Long, AggregationEventsBundle> valueCache =
        new ConcurrentHashMap<Long, AggregationEventsBundle>();
    private Map<Long, WeightedAverage.Snapshot> entryCache =
        new ConcurrentHashMap<Long, WeightedAverage.Snapshot>();

    public PageCache(String symbol, EventSource dataSource) {
        this.symbol = symbol;
        this.dataSource = dataSource;
    }

    /**
     * A miss falls through to the data source. Only non-null results are cached, so a time with no
     * data is queried again on every call.
     */
    public AggregationEventsBundle getValue(long time) {
        AggregationEventsBundle value = getCachedValue(time);
        if (value == null) {
            value = this.dataSource.queryAt(this.symbol, time);
            if (value != null) {
                putValue(time, value);
            }
        }
        return value;
    }

    /**
     * A linear scan finds the smallest key; with an empty key set, nothing is removed.
     */
    private void evictOldest(Map<?, ?> cache, Set<Long> keys) {
        Long oldest = Long.MAX_VALUE;
        for (long key : keys) {
            if (key < oldest) {
                oldest = key;
            }
        }
        cache.remove(oldest);
    }

    public void putEntry(Long time, WeightedAverage.Snapshot entry) {
        // Once 20 entries are stored, the oldest time is dropped before inserting, so the map
        // never grows past 20.
        if (entryCache.size() >= 20) {
            evictOldest(entryCache, entryCache.keySet());
        }
        entryCache.put(time, entry);
    }

    public WeightedAverage.Snapshot getEntry(Long time) {
        return entryCache.get(time);
    }

    private void putValue(Long time, AggregationEventsBundle value) {
        if (valueCache.size() >= 20) {
            evictOldest(valueCache, valueCache.keySet());
        }
        valueCache.put(time, value);
    }

    public AggregationEventsBundle getCachedValue(Long time) {
        return valueCache.get(time);
    }

    public void clear() {
        valueCache.clear();
        entryCache.clear();
    }
}
