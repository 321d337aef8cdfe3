/*
 * Base class for items stamped with a long timestamp. Every concrete subclass must implement clone
 * without a checked exception.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.interfaces.CloneableSerializable;

public abstract class TimedItem implements CloneableSerializable {
	public long timestamp;
	
	public TimedItem(long timestamp) {
		this.timestamp = timestamp;
	}
	
	@Override
	public abstract Object clone();
}
