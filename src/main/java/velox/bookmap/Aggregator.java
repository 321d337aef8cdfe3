package velox.bookmap;

/**
 * Folds events of type V into aggregates of type A, one aggregate per stretch of time.
 */
public interface Aggregator<V, A> {

    /** An empty aggregate stamped with the given time. */
    A create(long timestamp);

    /** Adds one event to the aggregate. */
    void add(A aggregate, V event);

    /** Adds everything another aggregate holds to the first one. */
    void mergeAll(A aggregate, A other);
}
