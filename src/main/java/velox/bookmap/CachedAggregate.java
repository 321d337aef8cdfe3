package velox.bookmap;

/**
 * An aggregate kept in the cache together with the index of the last value it covers.
 */
public class CachedAggregate {
    public final long lastIndex;
    public final Object aggregate;

    public CachedAggregate(long lastIndex, Object aggregate) {
        this.lastIndex = lastIndex;
        this.aggregate = aggregate;
    }
}
