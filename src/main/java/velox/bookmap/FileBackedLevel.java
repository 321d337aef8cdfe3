/*
 * Stores one level of aggregated events on disk in two files: a data file of serialized records,
 * and an index file of fixed 12-byte entries, each an 8-byte offset and a 4-byte length into the
 * data file. Subclasses build add, query and truncateBefore on these helpers. writePointer records
 * where entry i lives and readPointer fetches one entry. readIndexRange, then readDataRange, loads
 * a contiguous run of entries and their bytes. Every file access locks on the store object and
 * rechecks the field, so a close that nulls the store turns later reads and writes into no-ops.
 */
package velox.bookmap;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/** Base class for classes that store aggregated events in a file cache
 *
 * @param <V> underlying event type
 * @param <A> aggregated event type
 */
public abstract class FileBackedLevel<V extends CustomGeneratedEvent, A extends CloneableSerializable> {
	public static class FilePointer implements Serializable {
		long offset;
		int length;
		public FilePointer(long offset, int length) {
			this.offset = offset;
			this.length = length;
		}
		@Override
		public String toString() {
			return "pointer: " + offset + " " + length + " bytes";
		}
	}
	protected String prefix = "";
	protected FileStorage dataStore;
	private File dataFile;
	protected FileStorage indexStore;
	private File indexFile;
	protected LevelSet<V, A> source;
	protected Aggregator<V, A> converter;
	protected EventSerializer<V, A> aggregator;
	protected int level;
	protected long baseTime;
	protected int count;
	protected long totalSize;
	protected ByteHolder dataBuffer = new ByteHolder();
	protected ByteHolder indexBuffer = new ByteHolder();
	protected ObjectPool pool;
	protected Buffer codec = new Buffer();
	protected long lastIndex = -1;
	protected ParameterizedCache context;
	private int maxWrittenIndex = -1;
	
	public FileBackedLevel(String prefix, LevelSet<V, A> source, long baseTime, int level, ObjectPool pool, Aggregator<V, A> converter, EventSerializer<V, A> aggregator, ParameterizedCache context, int bufferSize) throws FileNotFoundException {
		this.prefix = prefix;
		this.level = level;
		this.source = source;
		this.baseTime = baseTime;
		this.pool = pool;
		this.converter = converter;
		this.aggregator = aggregator;
		this.context = context;
		dataFile = new File(prefix + "dataLevel" + level + ".dat");
		indexFile = new File(prefix + "indexLevel" + level + ".dat");
		// CachedMappedFile is used only when bufferSize is positive, mapping is enabled and the
		// "mmf-buffered" setting is "1". Otherwise mapping gives MappedFile, and without mapping a
		// non-positive size gives DirectFile and a positive one gives BufferedWriteFile.
		dataStore = bufferSize <= 0 || !Platform.mmfEnabled || !"1".equals(SettingsStore.getSetting("mmf-buffered")) ? (Platform.mmfEnabled ? new MappedFile(dataFile) : (bufferSize <= 0 ? new DirectFile(dataFile, bufferSize) : new BufferedWriteFile(dataFile, bufferSize))) : new CachedMappedFile(dataFile, bufferSize);
		indexStore = bufferSize <= 0 || !Platform.mmfEnabled || !"1".equals(SettingsStore.getSetting("mmf-buffered")) ? (Platform.mmfEnabled ? new MappedFile(indexFile) : (bufferSize <= 0 ?new DirectFile(indexFile, bufferSize) : new BufferedWriteFile(indexFile, bufferSize))) : new CachedMappedFile(indexFile, bufferSize);
		reset();
	}
	protected long clampTime(long time) {
		return Math.max(time, baseTime);
	}
	protected void reset() {
		count = 0;
		totalSize = 0;
	}

	public abstract void add(V event);
	public abstract ArrayList<A> query(long start, long end, int desiredEvents, long resolution);
	protected void readIndexRange(ByteHolder buffer, long start, long end) {
		// Covers start through end inclusive; for example, start 4 and end 6 allocate 36 bytes and
		// read from file offset 48. The array is allocated before the closed-store check, so after
		// close the caller gets zero-filled bytes.
		buffer.bytes = new byte[(int)(end - start + 1) * 12];
		try {
			FileStorage store = indexStore;
			if (store == null)
				return;
			// Rechecking the field inside the lock catches a close that ran between the first null
			// check and taking the lock.
			synchronized (store) {
				if (indexStore == null)
					return;
				store.read(start * 12, buffer.bytes, (int)(end - start + 1) * 12);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads dataBuffer rather than a parameter, so readIndexRange must have filled dataBuffer
	 * first. index is relative to the first loaded entry. Returns null when nothing is loaded.
	 */
	protected FilePointer pointerFromBuffer(int index, Buffer codec) {
		if (dataBuffer.bytes != null) {
			return new FilePointer(codec.readLong(dataBuffer.bytes, index * 12), codec.readInt(dataBuffer.bytes, index * 12 + 8));
		}
		return null;
	}
	protected FilePointer readPointer(long index, Buffer codec) {
		// Indexes at or past count, or past the highest index ever written, return null instead of
		// reading unwritten bytes.
		if (index >= count || index > maxWrittenIndex)
			return null;
		try {
			byte[] buffer = new byte[12];
			FileStorage store = indexStore;
			if (store == null)
				return null;
			synchronized (store) {
				if (indexStore == null)
					return null;
				store.read(index * 12, buffer, 12);
			}
			long offset = codec.readLong(buffer, 0);
			int length = codec.readInt(buffer, 8);
			return new FilePointer(offset, length);
		} catch (EOFException e) {
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	protected void writePointer(int index, FilePointer pointer) {
		try {
			// Entry i occupies bytes i*12 to i*12+11; the long multiply keeps large indexes from
			// overflowing int.
			maxWrittenIndex = Math.max(index, maxWrittenIndex);
			byte[] longBytes = codec.encodeLong(pointer.offset);
			byte[] combined = new byte[12];
			System.arraycopy(longBytes, 0, combined, 0, longBytes.length);
			byte[] intBytes = codec.encodeInt(pointer.length);
			System.arraycopy(intBytes, 0, combined, 8, intBytes.length);
			FileStorage store = indexStore;
			if (store == null)
				return;
			synchronized (store) {
				if (indexStore == null)
					return;
				store.write(index * 12L, combined);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	protected void readDataRange(ByteHolder buffer, long offset, long start, long end, Buffer codec) {
		// start and end are absolute entry numbers, and offset is the absolute number of the first
		// entry held in dataBuffer. One read spans from the first record's start to the last
		// record's end. For example, p1 at offset 100 and p2 at offset 160 with length 20 give an
		// 80-byte buffer.
		FilePointer p1 = pointerFromBuffer((int)(start - offset), codec);
		FilePointer p2 = pointerFromBuffer((int)(end - offset), codec);
		long dataStart = p1.offset;
		long dataEnd = p2.offset + p2.length - 1;
		buffer.bytes = new byte[(int)(dataEnd - dataStart + 1)];
		try {
			FileStorage store = dataStore;
			if (store == null)
				return;
			synchronized (store) {
				if (dataStore == null)
					return;
				store.read(dataStart, buffer.bytes, (int)(dataEnd - dataStart + 1));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	protected void clearBuffer(ByteHolder buffer) {
		buffer.bytes = null;
	}
	@Override
	public String toString() {
		return prefix + " " + super.toString();
	}
	public abstract void truncateBefore(long time);

	/**
	 * Each store is closed under its own lock and then nulled, so readers that are waiting see
	 * null and return. Close exceptions are swallowed so shutdown always finishes. Files are
	 * deleted on EventSource.executor, and a count of -1 makes readPointer reject every
	 * non-negative index.
	 */
	public void close(boolean delete) {
		if (dataStore != null) {
			synchronized (dataStore) {
				try {
					dataStore.close();
				} catch (IOException e) {
				} catch (NullPointerException e) {
				}
				dataStore = null;
			}
		}
		if (indexStore != null) {
			synchronized (indexStore) {
				try {
					indexStore.close();
				} catch (IOException e) {
				} catch (NullPointerException e) {
				}
				indexStore = null;
			}
		}
		if (delete) {
			EventSource.executor.execute(() -> {
				dataFile.delete();
				indexFile.delete();
			});
		}
		count = -1;
	}

}
