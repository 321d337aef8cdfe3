/*
 * Storage entry holding a raw byte array under a name. Merging keeps only the newest data.
 */
package velox.bookmap;

public class ByteArrayEntry extends StorageEntry {
	public byte[] data;

	public ByteArrayEntry(String name, byte[] data) {
		super(name);
		this.data = data;
	}

	@Override
	public void write(SourceListener sl) {
		sl.onCommand(name, data);
	}

	@Override
	public void aggregate(StorageEntry entry) {
		if (entry instanceof ByteArrayEntry) {
			data = ((ByteArrayEntry) entry).data;
		} else {
			throw new IllegalArgumentException("Can't aggregate " + getClass() + " with " + entry.getClass());
		}
	}

	@Override
	public StorageEntry copy() {
		// The new entry shares the same array reference rather than a copy of the bytes.
		return new ByteArrayEntry(name, data);
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	};

}
