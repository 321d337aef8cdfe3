package velox.bookmap;

import java.io.Serializable;
import java.util.function.Predicate;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/** Base class for classes that store & aggregate events
 *
 * @param <V> event type being stored
 * @param <A> aggregated event type returned by getAt method
 */
public abstract class IndexedStorage<V extends CustomGeneratedEvent, A extends Serializable> extends StorageBase<V, A> implements Timestamped {
	protected volatile int count = 0;
	/**
	 * Long.MAX_VALUE marks empty storage, so getTime reports it until an event arrives. Fields are
	 * volatile so other threads read current values without locking.
	 */
	protected volatile long firstTime = Long.MAX_VALUE;

	@Override
	public long getTime() {
		return firstTime;
	}

	public int getCount() {
		return count;
	}

	public abstract V peekEdge(boolean isHead);
	public abstract void truncate(long time);
	public abstract void appendAt(int start, long time);
	public abstract int getLevelCount();
	public abstract long getTotalSize();
	public abstract long getStartEventTime();
	public abstract void setLastIndex(long time);
	public abstract long getStartTime();
	public abstract void filterClasses(Predicate<Class<?>> predicate);
}
