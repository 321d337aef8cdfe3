/*
 * Extends LevelTree with a third file, level1index.dat. For each completed block it stores, as an
 * 8-byte long at blockIndex*8, the source's raw event position when that block finished.
 * onBlockComplete writes the entry after the superclass has handled the block. findPosition maps
 * an event index to a block through findStart and then reads that block's stored position. close
 * shuts this store along with the inherited ones.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/** LevelTree that additionally records, for each completed block, the source position in a separate index file.
 *
 * @param <V> underlying source event type
 * @param <A> aggregated event type
 */
public class Level1FileLevel<V extends CustomGeneratedEvent, A extends CloneableSerializable> extends LevelTree<V, A> {
	private File level1IndexFile;
	private FileStorage level1Store;

	public Level1FileLevel(String prefix, LevelSet<V, A> source, long baseTime, long interval, int level,
			ObjectPool pool, Aggregator<V, A> indexer,
			EventSerializer<V, A> aggregator, ParameterizedCache context, int bufferSize, long maxPushableTime) throws FileNotFoundException {
		super(prefix, source, baseTime, interval, level, pool, indexer, aggregator, context, bufferSize, maxPushableTime);
		level1IndexFile = new File(prefix + "level1index.dat");
		// Uses the same mapping choice as the base class, but with a fixed 128 KiB buffer and no
		// DirectFile branch.
		level1Store = !Platform.mmfEnabled || !"1".equals(SettingsStore.getSetting("mmf-buffered")) ? (Platform.mmfEnabled ? new MappedFile(level1IndexFile) : new BufferedWriteFile(level1IndexFile, 128 * 1024)) : new CachedMappedFile(level1IndexFile, 128 * 1024);
	}
	@Override
	protected void onBlockComplete() {
		super.onBlockComplete();
		if (currentBlock != null) {
			// Stores the position of the latest raw event (raw count minus one), floored at 0 when
			// the source is empty.
			writeIndexEntry(currentBlock.index, Math.max(0, source.getRawEventCount() - 1));
		}
	}
	private void writeIndexEntry(int index, long offset) {
		byte[] value = codec.encodeLong(offset);
		try {
			FileStorage store = level1Store;
			if (store == null)
				return;
			synchronized (store) {
				if (level1Store == null)
					return;
				store.write(index * 8L, value);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * An index at or past count gives the current raw event count. A negative index, or a block
	 * index of -1 from findStart, gives 0.
	 */
	public long findPosition(int index, Buffer codec) {
		if (index >= count) {
			return source.getRawEventCount();
		} else if (index < 0) {
			return 0;
		}
		int blockIndex = findStart(index).blockIndex;
		if (blockIndex == -1) {
			return 0;
		} else {
			return readIndexEntry(blockIndex, codec);
		}
	}
	private long readIndexEntry(int index, Buffer codec) {
		byte[] buffer = new byte[8];
		try {
			FileStorage store = level1Store;
			// Returns -1 rather than a position when the store has been closed.
			if (store == null)
				return -1;
			synchronized (store) {
				if (level1Store == null)
					return -1;
				store.read(index * 8L, buffer, 8);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return codec.decodeLong(buffer);
	}
	@Override
	public void close(boolean delete) {
		super.close(delete);
		if (level1Store != null) {
			synchronized (level1Store) {
				try {
					level1Store.close();
				} catch (IOException e) {
				} catch (NullPointerException e) {
				}
				level1Store = null;
			}
		}
		if (delete) {
			EventSource.executor.execute(() -> level1IndexFile.delete());
		}
	}
}
