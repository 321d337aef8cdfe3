/*
 * Pairs a cached value with the version it was computed for.
 */
package velox.bookmap;

public class CachedEntry {
    public final long version;
    public final Object value;

    public CachedEntry(long version, Object value) {
        this.version = version;
        this.value = value;
    }
}
