/*
 * Single-slot-per-coordinate cache whose entries are valid only for the version they were stored
 * with. The whole cache is dropped whenever the parameter set through setParameter compares
 * unequal to the current one. Entries also age out after 15 seconds without access.
 */
package velox.bookmap;

import com.google.common.cache.Cache;

public class ParameterizedCache {
    private CacheParameter parameter = null;
    private final Cache<Long, CachedEntry> cache;

    public ParameterizedCache(int maxSize) {
        this.cache = CacheFactory.createExpiringCache(maxSize);
    }

    public Object get(long coord, long version) {
        CachedEntry cachedEntry = this.cache.getIfPresent(coord);
        // A stored entry with a different version counts as a miss, so callers recompute and put
        // again.
        if (cachedEntry != null && cachedEntry.version == version) {
            return cachedEntry.value;
        }
        return null;
    }

    public void put(Object value, long coord, long version) {
        this.cache.put(coord, new CachedEntry(version, value));
    }

    public void setParameter(CacheParameter parameter) {
        // The current parameter starts as null, and none of the parameter classes equals null, so
        // the first call always clears the cache. With UnequalKey, every call clears it.
        if (!parameter.equals(this.parameter)) {
            invalidate(true);
            this.parameter = parameter;
        }
    }

    public void invalidate(boolean updateCoords) {
        // Drops every entry; the flag does not affect the result.
        this.cache.invalidateAll();
    }

    public void reset() {
        invalidate(true);
    }
}
