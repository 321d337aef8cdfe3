/*
 * Abstract contract for event stores: adding events, reading an aggregate at a time or a list over
 * a range, reporting size, dropping data before a time, and closing with optional deletion. It
 * also exposes a public lock object.
 */
package velox.bookmap;

import java.io.Serializable;
import java.util.List;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

public abstract class StorageBase<V extends CustomGeneratedEvent, A extends Serializable> {
	public Object lock = new Object();
	public abstract void add(V event);
	public abstract A getAt(long time);
	public abstract List<V> getRange(long start, long end, long interval);
	public abstract long getSize();
	public abstract void removeBefore(long time);

	public abstract void close(boolean delete);
}
