package velox.bookmap;

/**
 * An aggregate kept in the cache together with the index of the last value it covers.
 */
public class CachedAggregate {
    public final int lastIndex;
    public final Object aggregate;

    public CachedAggregate(int lastIndex, Object aggregate) {
        this.lastIndex = lastIndex;
        this.aggregate = aggregate;
    }
}
