/*
 * Stores one level of a time aggregation tree, cutting time from baseTime into blocks of fixed
 * length held in lastIndex. Events added in time order accumulate in currentBlock until one falls
 * past it; the finished block is then serialized to the data store and its offset and length
 * recorded as a pointer. An event more than gapThreshold after the previous one jumps straight to
 * its block and records the skipped blocks as a BlockRange. Queries map times to block indices,
 * move them off skipped ranges with findStart and findEnd, load pages once, then aggregate each
 * step in a parallel task. File blocks are cached in the shared context, whole results in a local
 * cache, and the open block is served from memory.
 */
package velox.bookmap;

import com.google.common.cache.Cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/**
 * A level of the aggregation tree in which every block covers a fixed duration.
 */
public class LevelTree<V extends CustomGeneratedEvent,A extends CloneableSerializable> extends FileBackedLevel<V,A> {

	/**
	 * Run of empty blocks ending before {@code end}, skipped when a gap in the data was detected.
	 */
	static class BlockRange implements Comparable<BlockRange> {
		/**
		 * Covers block indices end-length up to end-1; a range with length 3 and end 10 contains
		 * 7, 8 and 9.
		 */
		int length;
		int end;
		
		public BlockRange(int length, int end) {
			this.length = length;
			this.end = end;
		}

		/**
		 * Used as a search key; only end takes part in comparisons.
		 */
		public BlockRange(int end) {
			this.end = end;
		}
		
		public int compareEnd(BlockRange other) {
			return end < other.end ? -1 : end == other.end ? 0 : 1;
		}

		public boolean contains(int i) {
			return i < end && i >= end-length;
		}
		
		@Override
		public String toString() {
			return "["+end+"<<"+length+"]";
		}

		/**
		 * Ordering by end alone lets Collections.binarySearch locate ranges with a key built as
		 * BlockRange(entry).
		 */
		@Override
		public int compareTo(BlockRange other) {
			return compareEnd(other);
		}
	}
	


	/**
	 * blockIndex is the block to read, and rangeIndex is the position in ranges where the scan of
	 * skipped ranges starts.
	 */
	public static class Interval {
		int rangeIndex;
		int blockIndex;
		
		
		public Interval(int blockIndex, int rangeIndex) {
			this.rangeIndex = rangeIndex;
			this.blockIndex = blockIndex;
		}
		
	}
	
	public class CurrentBlock {

		
		int index;
		boolean empty; 

		A aggregation;

		public CurrentBlock(int i) {			
			setIndex(i);
		}
		
		/**
		 * Resets to an empty aggregation stamped with the block's start time. empty stays true
		 * until add merges an event, and it decides whether flushCurrentBlock writes bytes.
		 */
		private void setIndex(int i) {
			index = i;
			aggregation = converter.create(timeOfIndex(i));
			empty = true;
		}
		
		@Override
		public String toString() {
			return "Ind: "+index;
		}
		
	}
	
	

	/**
	 * As query builds them, both ends are inclusive: the first step starts at its ct and each
	 * later step at the previous end plus one.
	 */
	static class TimeRange {
		public final long start;
		public final long end;

		public TimeRange(long start, long end) {
			this.start = start;
			this.end = end;
		}
	}


	/**
	 * Sorted by end, because add only appends ranges ending past the open block and truncateBefore
	 * removes from the back; findStart and findEnd rely on this order for binary search.
	 */
	private ArrayList<BlockRange> ranges = new ArrayList<>();

	/**
	 * Time between two events above which the level jumps directly to the block
	 * of the new event.
	 */
	private final long gapThreshold;
	/**
	 * Time of the last added event; gap detection compares the next event against it.
	 */
	private volatile long lastTime;


	/**
	 * Current page
	 */
	protected CurrentBlock currentBlock;
	protected ExecutorService executor = SharedExecutor.getInstance().getExecutor();
	/**
	 * Keyed by clamped time, first block and last block; truncateBefore clears it every time.
	 */
	private final Cache<Triple<Long, Integer, Integer>, A> cache = CacheFactory.createExpiringCache(4000);
	

	public LevelTree(String path, LevelSet<V,A> set, long startTime, long lastIndex, int level,
			ObjectPool pool, Aggregator<V,A> aggregator, EventSerializer<V,A> converter,  
			ParameterizedCache context, int indexPageSize, long gapThreshold) throws FileNotFoundException {
		super(path, set, startTime, level, pool, aggregator, converter, context, indexPageSize);
		// In this class lastIndex holds the block length, and count holds the index of the open
		// block.
		this.lastIndex = lastIndex;
		this.level = level;
		this.context = context;
		this.gapThreshold = gapThreshold;
		this.lastTime = startTime;
		// currentBlock is still null here, so this opens block 0 and sets count to 0.
		startNewBlock();
		this.prefix = "Level#"+level;
	}

	

	/**
	 * Adds an event to the current index.
	 * If it exists after the end, finalize the asset for the current index
	 * and then move to the next one.
	 */
	@Override
	public void add(V e_) {

		// Example with current block 5 and a new event in block 9: a range of length 3 ending at 9
		// (blocks 6 to 8) is recorded, block 5 is flushed and block 9 opened, and no pointer is
		// written for blocks 6 to 8. A gap that lands in the current block or an earlier one
		// throws.
		if (lastTime+gapThreshold < e_.getTime()) {
			final int i = indexOfTime(e_.getTime());
			
			if (i-currentBlock.index-1 < 0) {
				throw new IllegalStateException("Gap in data detected: "+i+" "+currentBlock.index +" @"+e_.getTime()+" "+baseTime+" "+lastIndex);
			}
			
			int last = currentBlock == null ? 0 : currentBlock.index;
			ranges.add(new BlockRange(i-last-1,i));
			
			onBlockComplete();
			flushCurrentBlock();
			startBlock(i);
		} else {
			moveTo(e_);
		}

		// Whichever branch ran, the event ends up merged into the open block.
		converter.add(currentBlock.aggregation, e_);
		currentBlock.empty = false;
		lastTime = e_.getTime();
	}




	/**
	 * Move index to the block with the requested event.
	 */
	public void moveTo(V e_) {
		// Events must arrive in time order; one before the open block's start is rejected.
		if (e_.getTime() < timeOfIndex(currentBlock.index)) {
			throw new IllegalArgumentException("block start time: "+timeOfIndex(currentBlock.index)+", can't move to "+e_.getTime()+" ("+e_+")");
		}

		// Each block passed is flushed in turn, so every block up to the event's block gets a
		// pointer, with length 0 for empty ones.
		while (!isInCurrentBlock(e_.getTime())) {
			onBlockComplete();
			flushCurrentBlock();
			startNewBlock();
		}		
	}

	protected void onBlockComplete() { }





	/**
	 * Aggregates the blocks from {@code fromBlock} to {@code toBlock}, skipping empty ranges.
	 */
	public A getBlock(long ct, int fromBlock, int toBlock, long startOffset, long endOffset, Buffer buffer) {
		// count is the open block, so a fromBlock beyond it has no data and gets an empty
		// aggregation.
		if (fromBlock > count) {
			return converter.create(timeOfIndex(fromBlock));
		}

		toBlock = Math.min(count, toBlock);
		fromBlock = Math.min(fromBlock, toBlock);

		// findStart pulls the end back before a skipped range, and findEnd pushes the start past
		// one. A blockIndex of -1 from either means nothing readable is left.
		final Interval lastInterval = findStart(toBlock);
		final Interval intervalStart = findEnd(fromBlock);
		
		if (lastInterval.blockIndex == -1 || intervalStart.blockIndex == -1) {
			return converter.create(timeOfIndex(fromBlock));
		}
		
		final long finalCt = clampTime(ct);
		
		try {
			return this.cache.get(new ImmutableTriple<Long,Integer,Integer>(finalCt,fromBlock,toBlock), () -> {
				A result = converter.create(finalCt);
				int rangeIndex = intervalStart.rangeIndex;

				for (int i=intervalStart.blockIndex; i <= lastInterval.blockIndex; i++) {
					// Advances past ranges that end before block i; blocks inside the current
					// range are skipped without a read.
					while (rangeIndex < ranges.size() && i > ranges.get(rangeIndex).end) { rangeIndex++; }

					if (rangeIndex >= ranges.size() || !ranges.get(rangeIndex).contains(i)) {
						// Here startOffset is the index of the first block loaded by query, giving
						// the block's position in the loaded index page, and endOffset is the byte
						// offset of the loaded data.
						A block = loadBlock(i,(int)(i-startOffset),endOffset,buffer);

						if (block != null) {
							converter.mergeAll(result,block);
						}	
					}
				}

				return result;
			});
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Aggregates the values of the given time range.
	 */
	public A getBlockForRange(TimeRange range, long ct, long fromBlock, long startOffset, Buffer buffer) {

		long uct = range.start;
		long uctend = range.end;

		if (uctend < baseTime || uct > ct) {
			return converter.create(clampTime(uct));
		}
		
		long clampedUct = uct;
		long finalCt = ct;
				
		// A range containing ct (query passes its offset argument as ct) is aggregated through the
		// set, from the start of the block holding range.start up to ct, descending from this
		// level to raw events.
		if (uct <= ct && uctend > ct) {
			long offset = clampedUct < baseTime ? 0 : FstSerializationUtils.floorSteps(baseTime,clampedUct, lastIndex);
			long minTime = baseTime+offset*lastIndex;
			return source.aggregateRange(minTime, finalCt, level, (int) offset);
		} else {
			int index1 = clampedUct < baseTime ? 0 : FstSerializationUtils.floorSteps(baseTime, clampedUct, lastIndex);
			int index2 = FstSerializationUtils.floorSteps(baseTime, uctend, lastIndex);
			
			// When the range spans several blocks, the block holding range.end is dropped. Example
			// with baseTime 0 and block length 100: range 0 to 300 gives indices 0 and 3, then 2,
			// so blocks 0 to 2 are read. Range 250 to 280 gives 2 and 2 and reads block 2.
			if (index2 > index1) {
				index2--;
			}
			
			return getBlock(uct, index1, index2, fromBlock, startOffset,buffer);
		}
	}

	/**
	 * 
	 * Read approximate range of data from block file.
	 * The responsibility to read exact records is left to the 
	 * top level manager.
	 */
	@Override
	public ArrayList<A> query(long ctStart, long ctEnd, int steps, long offset) {
		Buffer buffer = pool.acquire();
		try {
		ArrayList<A> response = new ArrayList<A>();
		// Example: ctStart 0, ctEnd 999 and 4 steps give dt 250 and the ranges 0-250, 251-500,
		// 501-750 and 751-1000. A steps value of 0 throws ArithmeticException.
		long dt = (ctEnd-ctStart+1)/steps;

		long ct = ctStart;		
		// Both indices are clamped to the stored blocks 0 to count-1, and the end index is never
		// below the start.
		int indexOfStart = ctStart < baseTime ? 0 : Math.max(0,Math.min(FstSerializationUtils.floorSteps(baseTime, ctStart, lastIndex), this.count-1));
		int indexOfEnd = Math.max(indexOfStart, Math.min(FstSerializationUtils.floorSteps(baseTime, ctEnd, lastIndex), this.count-1));

		final Interval lastInterval = findStart(indexOfEnd);
		final Interval intervalStart = findEnd(indexOfStart);
		final boolean skipAll;
		final long startOffset;

		// With no blocks, or with both ends in the same skipped range so the interval turns
		// inverted, every step returns an empty aggregation and nothing is read.
		if (count == 0 || lastInterval.blockIndex == -1 || intervalStart.blockIndex == -1 || lastInterval.blockIndex < intervalStart.blockIndex) {
			skipAll = true;
			startOffset = 0;
		} else {
			skipAll = false;
			
			try {
				// The pages are loaded once here and shared by all step tasks; the finally block
				// clears them.
				readIndexRange(dataBuffer, indexOfStart, lastInterval.blockIndex);
			} catch (Exception e) {
				Log.error("inf: "+intervalStart.blockIndex+" "+lastInterval.blockIndex+" "+indexOfStart+" "+indexOfEnd+" "+ctStart+" "+ctEnd+" "+steps+" "+offset+" "+baseTime+" "+dt);
				Log.error("inf2: "+FstSerializationUtils.floorSteps(baseTime, ctStart, lastIndex)+" "+FstSerializationUtils.floorSteps(baseTime, ctEnd, lastIndex)+" "+count);
				throw e;
			}

			readDataRange(indexBuffer, indexOfStart, intervalStart.blockIndex, lastInterval.blockIndex, buffer);
			// startOffset is the data offset of the first block read, so loadBlock can turn a file
			// offset into a position in the loaded bytes.
			FilePointer ptr = readPointer(intervalStart.blockIndex - indexOfStart, buffer);
			startOffset = ptr.offset;			
		}

		context.setParameter(new CacheLevelParameter(level));
		try {			
			// one task per step, each aggregating its own time range
			ArrayList<Callable<A>> calls = new ArrayList<>();

			for (int i=0; i < steps; i++) {
				long a = i == 0 ? ct : ct+1;
				long b = ct + dt; 
				TimeRange range = new TimeRange(a,b);
				
				calls.add(
						new Callable<A>() {
							public A compute() throws Exception {
								if (skipAll) {
									return converter.create(clampTime(range.start));
								}
							
								// Each task borrows its own buffer from the pool and returns it
								// when done.
								Buffer taskBuffer = pool.acquire();
								try {
									return getBlockForRange(range, offset, indexOfStart, startOffset, taskBuffer);
								} finally {
									pool.release(taskBuffer);
								}
							}

							@Override
							public A call() throws Exception {
								return compute();
							}
						}
						);

				ct += dt;
			}
			
			// invokeAll waits for every task, and results are added in step order.
			ArrayList<Future<A>> futures = new ArrayList<>(executor.invokeAll(calls));
			
			for (int i=0; i < steps; i++) {
				Future<A> future = futures.get(i);
				response.add(future.get());

			}

		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}

		return response;
		} finally {
			clearBuffer(dataBuffer);
			clearBuffer(indexBuffer);
			pool.release(buffer);
		}
	}

	/**
	 * Given the index (in the current level) load the block.
	 * 
	 * @return the aggregation of the current block if blockIndex == count, otherwise the stored block
	 */
	private A loadBlock(int blockIndex, int indexOnPage, long startOffset, Buffer buffer) {

		// count is the open block, so its live aggregation is returned directly; an index past it
		// throws.
		if (blockIndex == count) {
			return currentBlock.aggregation;
		} else if (blockIndex > count) {
			throw new IllegalStateException("index = "+blockIndex + " next entry index = "+count);
		}

		CloneableSerializable cachedLevel = (CloneableSerializable) context.get(blockIndex,level);

		// Callers receive a clone rather than the cached object.
		if (cachedLevel != null) {
			return (A) cachedLevel.clone();
		}

		FilePointer ptr = readPointer(indexOnPage, buffer);

		if (indexBuffer.bytes != null) {

			if (ptr.length == 0) {
				return converter.create(timeOfIndex(blockIndex));
			}

			byte[] attributeBytes = new byte[ptr.length];
			// The block's bytes sit in the loaded page at its file offset minus startOffset; the
			// deserialized value is then cached under block index and level.
			System.arraycopy(indexBuffer.bytes, (int) (ptr.offset-startOffset), attributeBytes, 0, attributeBytes.length);			

			A value = aggregator.deserializeAttribute(attributeBytes);

			context.put(value, blockIndex,level);
			return value;
		} else {
			Log.warn("dataBuffer data == null");
		}

		return null;
	}


	/**
	 * Get the value without any caching / reading from memory/file only
	 */
	public A getEntry(int idx, Buffer buffer) {
		// Reads straight from the data store and bypasses both caches; LevelSet.aggregateInRange
		// stops a level when this returns null.
		if (idx == count) {
			return currentBlock.aggregation;
		} 

		FilePointer ptr = readPointer((long) idx, buffer);

		if (ptr != null) {
			return readEntry(idx, ptr);
		} else {
			return null;
		}
	}


	private A readEntry(int idx, FilePointer ptr) {

		if (ptr == null) {
			return null;
		}

		if (ptr.length == 0) {
			return converter.create(timeOfIndex(idx));
		}

		byte[] attributeBytes = new byte[ptr.length];

		FileStorage store = dataStore;
		if (store == null) {
			return null;
		}

		// dataStore is checked again under the store's lock, so a store cleared in between is not
		// read.
		synchronized (store) {
			if (dataStore == null) {
				return null;
			}

			try {
				store.read(ptr.offset, attributeBytes, ptr.length);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return aggregator.deserializeAttribute(attributeBytes);
	}

	private long timeOfIndex(int i) {
		// A block starts at baseTime plus i times the block length, passed through clampTime.
		return clampTime(baseTime + lastIndex * (long) i);
	}


	private int indexOfTime(long time) {
		if (time < baseTime) {
			throw new IllegalArgumentException("getIndexForTime: "+time+", start time = "+baseTime+" for level "+level);
		}

		// Integer division; with baseTime 0 and block length 100, time 250 maps to block 2.
		return (int) ((time-baseTime)/lastIndex); 
	}


	private boolean isInCurrentBlock(long ct) {
		if (currentBlock == null) {
			return false;
		}

		long start = timeOfIndex(currentBlock.index);
		long end = start+lastIndex;
		// Half-open: a block covers its start up to, but not including, start plus its length.
		return ct >= start && ct < end;
	}


	/**
	 * Write current aggregation of this page at the end of the data store.
	 */	
	private void flushCurrentBlock() {
		if (currentBlock == null) {
			return;
		}

		if (!currentBlock.empty) {
			byte[] values = aggregator.serializeAttribute(currentBlock.aggregation);

			FileStorage store = dataStore;
			if (store == null) {
				return;
			}

			synchronized (store) {
				if (dataStore == null) {
					return;
				}

				try {
					// Bytes are appended at totalSize; the pointer records that offset and the
					// length before totalSize advances.
					store.write(totalSize, values);
				} catch (IOException e) {
					Log.warn("Error while writing aggregation #"+currentBlock.index+" to file level "+level,e);
					throw new RuntimeException(e);
				}
			}
			
			writePointer(currentBlock.index, new FilePointer(totalSize,values.length));
			totalSize += values.length;


		} else {
			// An empty block gets a zero-length pointer and writes no bytes; readers return an
			// empty aggregation for it.
			writePointer(currentBlock.index, new FilePointer(totalSize, 0));
		}

	}

	protected void startNewBlock() {
		// count is kept equal to the index of the open block.
		final int ct = currentBlock == null ? 0 : currentBlock.index+1;
		currentBlock = new CurrentBlock(ct);
		count = ct;
	}


	private void startBlock(int idx) {
		// Only forward jumps are allowed; an index at or below the open block throws.
		if(currentBlock != null && currentBlock.index >= idx) {
			throw new IllegalStateException("Level "+level+" can't create block with index "+idx+" as current index = "+currentBlock.index);

		}
		currentBlock = new CurrentBlock(idx);
		count = idx;
	}


	public long getDuration() {
		return lastIndex;
	}



	/**
	 * Invalidate all cached pages after the given time after which a page may have a different
	 * value.
	 * 
	 * @param time the time after which all blocks should not be reused.
	 */

	@Override 
	public void truncateBefore(long time) {
		// Either branch can change block contents, so cached results are dropped first.
		cache.invalidateAll();
		
		if (time < baseTime) {
			count = 0;
			currentBlock = new CurrentBlock(0);
			ranges.clear();
			lastTime = baseTime;
		} else {
			
			// When time lies past the open block's end there is nothing to drop.
			if (time >= timeOfIndex(currentBlock.index+1)) {
				return;
			}
			
			lastTime = time;
						
			for (int i=ranges.size()-1;i >= 0; i--) {
				// Ranges ending after time are removed; because ranges are sorted by end, only
				// entries at the back can match.
				if (timeOfIndex(ranges.get(i).end) > time) {
					ranges.remove(i);
				}
			}
			
			// The block containing time becomes the open block. It is rebuilt from the set's
			// aggregate over that block's whole span, then marked non-empty so the next flush
			// writes it.
			count =  (int) ((time-baseTime)/lastIndex);
			currentBlock = new CurrentBlock(count);
			converter.mergeAll(currentBlock.aggregation,source.aggregate(timeOfIndex(count), timeOfIndex(count+1)-1));
			currentBlock.empty = false;
		}
		
	}


	/**
	 * Finds the last block to read for the given entry; an entry inside a skipped
	 * range is moved before that range.
	 */
	protected Interval findStart(int entry) {		
		// A hit means some range ends exactly at entry; contains excludes end, so entry lies
		// outside it and is returned as is.
		int index = Collections.binarySearch(ranges, new BlockRange(entry));
		
		if (index >= 0) {
			return new Interval(entry, index);
		}
		
		// This is the insertion point, the first range ending after entry. Example with length 3
		// and end 10: entry 8 becomes block 6, the one before the range.
		index = index*-1 - 1;
		
		if (index >= ranges.size()) {
			return new Interval(entry, index);
		}
		
		BlockRange bRange = ranges.get(index);
		
		if (bRange.contains(entry)) {
			return new Interval(bRange.end-bRange.length-1, index);
		}
				
		return new Interval(entry,index);
	}
	
	
	/**
	 * Finds the first block to read for the given entry; an entry inside a skipped
	 * range is moved to the end of that range.
	 */
	protected Interval findEnd(int entry) {		
		int index = Collections.binarySearch(ranges, new BlockRange(entry));
		
		if (index >= 0) {
			return new Interval(entry, index);
		}
		
		index = index*-1 - 1;
		
		if (index >= ranges.size()) {
			return new Interval(entry, index);
		}
		
		BlockRange bRange = ranges.get(index);
		
		// The search matches findStart, but an entry inside a range moves to the range's end: with
		// length 3 and end 10, entry 8 becomes 10.
		if (bRange.contains(entry)) {
			return new Interval(bRange.end, index);
		}
				
		return new Interval(entry,index);
	}

}
