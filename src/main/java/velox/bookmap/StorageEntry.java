/*
 * Named, serializable unit of stored data that subclasses can write to a SourceListener, merge
 * with another entry and copy. clone delegates to copy.
 */
package velox.bookmap;

import java.io.Serializable;

public abstract class StorageEntry implements Serializable {
	public StorageEntry(String name) {
		this.name = name;
	}

	public abstract void write(SourceListener sl);

	public abstract void aggregate(StorageEntry entry);

	public abstract byte[] getData();

	public abstract StorageEntry copy();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	};

	public String name;
}
