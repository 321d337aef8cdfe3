/*
 * Keeps a time-ordered event stream in a stack of file-backed levels: level 0 stores the raw
 * events, and level 1 and up store aggregates over blocks whose duration doubles at each level.
 * add feeds every new event to all levels under lock. Range and snapshot queries combine whole
 * blocks from the coarsest level that fits and finish with raw events, so a value needs no scan of
 * the whole history. All levels share one buffer pool and one block cache, and a small separate
 * cache holds snapshots until the next add or truncation. A cursor made of count and firstTime
 * walks the raw level for peekEdge, truncate and appendAt.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/**
 * Provides management of different data levels (i.e. all the layers
 * of the indexed data).
 *
 * @param <V>
 */
public class LevelSet<V extends CustomGeneratedEvent, A extends CloneableSerializable> extends IndexedStorage {
		
	/**
	 * Read from settings with a default of 5; it scales the block cache size and sets how coarse a
	 * level findLevel may pick for a given step length.
	 */
	protected static final long accuracyMultiplier = SettingsStore.getIntSettingOrDefault("accuracy-multiplier", 5);
	/**
	 * With the default multiplier this gives 20,000 entries.
	 */
	private static final int cacheCapacity = 4000 * (int) accuracyMultiplier;
	
	private File directory;	
	
	/**
	 * The list index equals the level number: 0 is rawLevel, 1 is aggregateLevel, and higher
	 * indices are LevelTree levels, as built by initLevels.
	 */
	protected ArrayList<FileBackedLevel<V,A>> levels = new ArrayList<>();	
	
	protected EventPageStore<V,A> rawLevel;
	
	protected Level1FileLevel<V,A> aggregateLevel;

	protected final long startTime;
		
	/**
	 * Time of the first event accepted by add, or -1 while empty; isEmpty and getStartEventTime
	 * test this sentinel.
	 */
	protected long lastIndex = -1;
	
	private long lastEventTime = -1;
	
	private int eventCount = 0;	

	private final String folder;

	private final String subfolder;


	
	private ExecutorService executor = SharedExecutor.getInstance().getExecutor();


	/**
	 * Passed to every level so queries and tasks can borrow temporary buffers; each acquire here
	 * is paired with a release.
	 */
	private ObjectPool bufferPool = new ObjectPool();	


	/**
	 * Buffer used for reading indices
	 */
	private Buffer buffer = new Buffer();


	protected final Aggregator<V,A> aggregator;


	private final boolean singleLevel;


	private final EventSerializer<V,A> serializer;


	private final boolean compressed;


	/**
	 * Passed to every level as its shared context; LevelTree stores deserialized blocks here keyed
	 * by block index and level.
	 */
	private final ParameterizedCache levelCache;
	
	
	/**
	 * Holds aggregates from getSnapshot keyed by time; add, removeBefore and truncateLevels all
	 * clear it.
	 */
	private final ParameterizedCache snapshotCache;
	
	
	private final String path;

	private static final AtomicLong lastFileSuffix = new AtomicLong();
	
	

	
	
	/**
	 * Creates the levels of the tree; each level covers twice the duration of the previous one.
	 * The lowest level stores the actual data.
	 * 
	 * @throws FileNotFoundException 
	 */
	public LevelSet(final String folder, final String subfolder, final long time, final Aggregator<V,A> aggregator, 
			boolean singleLevel, final EventSerializer<V,A> serializer, boolean compressed) throws FileNotFoundException {
		this.folder = folder;
		this.subfolder = subfolder;
		this.serializer = serializer;
		this.compressed = compressed;
		this.startTime = time;
		this.aggregator = aggregator;
		this.singleLevel = singleLevel;
		this.levelCache = new ParameterizedCache(cacheCapacity);
		this.snapshotCache = new ParameterizedCache(10);
		directory = AppVersion.dataPath.resolve(folder).toFile();

		// If mkdirs reports failure, createDirectories is tried, which also succeeds when the
		// folder already exists; only its failure aborts construction.
		if(!directory.exists()&&!directory.mkdirs()){
			try {
				Files.createDirectories(directory.toPath());
			} catch (IOException e) {
				throw new RuntimeException("Can't create folders for temporary tree files!",e);
			}
		}

		String path = AppVersion.dataPath.resolve(folder).resolve(subfolder)
						.toString();
		this.path = path;
		// The suffix, the current millisecond or one past the previous suffix, gives every
		// instance, including copies from copyWithStart, its own files.
		long suffix = lastFileSuffix.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
		initLevels(path+"#"+suffix,serializer,compressed);					
	}



	/**
	 * Creates a copy the the level set starting at the new start time.
	 * 
	 * @param start the new start time
	 * 
	 * @throws FileNotFoundException
	 */
	public LevelSet<V,A> copyWithStart(long start) throws FileNotFoundException {
		// The copy reuses the aggregator and serializer but gets a new file suffix and so new,
		// empty level files; no events are carried over.
		return new LevelSet<V,A>(folder,subfolder,start,aggregator,singleLevel, serializer,compressed);
	}



	/**
	 * Allocates the levels of the tree, level 0 is collection of raw messages,
	 * so it defines the end of the utilized range.
	 * 
	 * @throws FileNotFoundException
	 */
	protected void initLevels(String path, final EventSerializer<V,A> serializer, boolean compressed) throws FileNotFoundException {

		// Index page size is 65536 when compressed and 0 otherwise; each higher level divides it
		// by 2 to the power of its level number.
		EventPageStore rawStorage = 
				new EventPageStore(path, this,startTime,0,bufferPool,aggregator,serializer,
						levelCache, compressed ? 65536 : 0);

		this.rawLevel = rawStorage;
		levels.add(rawStorage);
		
		int minLevel = 1;
			
		// Level 1 gets block length 100,000,000 and gap threshold 600,000,000,000 (01e9 reads as
		// 1e9). Both double at each further level, so level 2 uses 200,000,000 and
		// 1,200,000,000,000.
		long minimumDuration = (long) (100_000*1E3);
		long gapThreshold = 10*60*(long) 01e9;
		
		Level1FileLevel level1 = new Level1FileLevel(path, this,startTime,minimumDuration,minLevel,bufferPool,aggregator, serializer, 
					levelCache, compressed ? (65536) / (int) Math.pow(2,1) : 0, gapThreshold);
		aggregateLevel = level1;
		levels.add(level1);
			
		// With singleLevel, getTopLevel is 1 and this loop adds nothing, leaving only levels 0 and
		// 1.
		for (int i=minLevel+1; i <= getTopLevel(); i++) {
			
			gapThreshold *= 2;
			minimumDuration *= 2;
										
			LevelTree node = new LevelTree(path,this,startTime,minimumDuration,i,
					bufferPool,aggregator, serializer, levelCache, 
					compressed ? (65536) / (int) Math.pow(2,i):0, gapThreshold);
	
			levels.add(node);				
		}
	}

	
	@Override
	public void add(CustomGeneratedEvent e_) {
		// Events older than startTime are dropped silently and are not counted.
		if (e_.getTime() < startTime) {
			return;
		}

		synchronized (lock) {
			eventCount++;
			
			if (lastIndex == -1) {
				this.lastIndex = e_.getTime();
			}
			
			lastEventTime = e_.getTime();
			
			// Every level sees the event, from the top level down to the raw store.
			for (int i = levels.size()-1; i >= 0; i--) {
				levels.get(i).add((V) e_);			
			}
			
			// Any cached snapshot may now miss this event, so all of them are dropped.
			snapshotCache.invalidate(true);
			
			
			
			// Long.MAX_VALUE in firstTime means the cursor has no pending event, so the first
			// event added becomes the edge.
			if (firstTime == Long.MAX_VALUE) {
				firstTime = e_.getTime();
			}
	
			
		}

	}

	/**
	 * Aggregates everything from startTime through ct. The cache is read without the lock; on a
	 * miss the value is computed under lock by aggregateFrom at level 0, so raw events after the
	 * last whole block are included. A null result is not cached.
	 */
	public A getSnapshot(long ct)  {
		A val = (A) this.snapshotCache.get(ct, 0l);
		
		if (val != null) {
			return val;
		}
			
		final A found = null;
		A value;
		
		synchronized (lock) {
			value = aggregateFrom(ct, 0);	
		}
		
		if (value != null) {
			snapshotCache.put(value,ct, 0L);
		}
					
		return value;
	}

	protected int getTopLevel() {
		return singleLevel ? 1 : 15;
	}

	/**
	 * With maxLevel 0 no aggregate level is used: the raw level is scanned from position 0,
	 * skipping events before utcStart.
	 */
	public A aggregate(long utcStart, long utcEnd) {
		synchronized(lock) {
			return aggregateInRange(utcStart, utcEnd, 0,0,0);
		}
	}
			
	/**
	 * Aggregate the range [utcStart, utcEnd] starting from the given level.
	 * 
	 * 
	 * @param utcStart - start time of the interval to aggregate (inclusive)
	 * @param utcEnd - end time of the interval to aggregate (inclusive)  
	 * @param maxLevel - the largest level to consider
	 * @param tIndex - the index of the first block to aggregate on the largest level.
	 */
	
	protected A aggregateRange(long utcStart, long utcEnd, int maxLevel, int tIndex) {
		return aggregateInRange(utcStart, utcEnd, 0, maxLevel, tIndex);
	}

	/**
	 * Descends from maxLevel to minLevel, merging whole blocks that end at or before utcEnd,
	 * starting at block tIndex_ on maxLevel. Each step down doubles tIndex because a block there
	 * covers half the time. Example with startTime 0, durations 200,000,000 and 100,000,000,
	 * utcEnd 350,000,000 and tIndex_ 0: level 2 merges block 0 and stops at 400,000,000. Level 1
	 * starts at block 2 and merges it, ending at 300,000,000. Level 0 then adds raw events after
	 * block 2 up to utcEnd. A missing entry stops a level early.
	 */
	private A aggregateInRange(long utcStart, long utcEnd, int minLevel, int maxLevel, final int tIndex_) {
		A value = this.aggregator.create(Math.max(utcStart, startTime));
		Buffer buffer = bufferPool.acquire();
		boolean firstLevel = true;
		
		long ct;
		int tIndex = tIndex_;
				
		for (int i = maxLevel; i >= minLevel; i--) {
									
			if (i > 0) {
				LevelTree level = (LevelTree) levels.get(i);

				if (firstLevel) {
					firstLevel = false;					
				} else {
					tIndex *= 2;
				}
				
				final long duration = level.getDuration();
				ct = startTime+duration*(tIndex+1);
				
				// ct is the end time of block tIndex; only blocks ending at or before utcEnd are
				// merged.
				while (ct <= utcEnd) {
					A child = (A) level.getEntry(tIndex,buffer);
					
					if (child == null) {
						break;
					}
										
					aggregator.mergeAll(value, child);
					tIndex++;
					ct += duration;
				}
			} else {
				long start = tIndex;
				
				long pos = start;

				// aggregateLevel maps the preceding block index to a raw position; one is added
				// when that position is above 0, so the scan begins after it.
				if (start > 0) {
					pos = aggregateLevel.findPosition(tIndex-1,buffer);

					if (pos > 0) {
						pos += 1;		
					}
				}
				
				EventPageStore.TimedValue timedValue = rawLevel.getValueAt(pos, buffer, true);

				// Events before utcStart are skipped one by one; this matters when the scan begins
				// before utcStart, as in aggregate with maxLevel 0.
				while (timedValue != null && timedValue.time < utcStart) {
					pos += 1;
					timedValue = rawLevel.getValueAt(pos, buffer, true);
				}

				while (timedValue != null && timedValue.time <= utcEnd) {
					aggregator.add(value, (V) timedValue.value);
					pos += 1;
					timedValue = rawLevel.getValueAt(pos, buffer, true);										
				} 
				
				
			}			
		}
		
		bufferPool.release(buffer);
		return value;
	}


	/**
	 * Compute aggregation from the start time up to the given time
	 */

	
	private A aggregateFrom(long time, int level) {
		// In singleLevel mode both levels are forced to 0, so the result always comes from a raw
		// scan. Otherwise, with level above 0, raw events after the last whole block at that level
		// are not added.
		return aggregateInRange(this.startTime, time, singleLevel ? 0 : level, singleLevel ? 0 : 15, 0);
	}

	
	/**
	 * Returns one leading entry, the aggregate of everything before utcStart at the chosen level's
	 * granularity, followed by what that level's query returns for the size steps. The level comes
	 * from the step length (utcEnd-utcStart)/size, so a size of 0 throws ArithmeticException.
	 * invokeAll returns only once the prefix task has finished.
	 */
	public ArrayList<A> getRangeValues(long utcStart, long utcEnd, long offset, int size) {
		ArrayList<A> result;
		ArrayList<A> before = null;
		
		synchronized (lock) {
			final int level =  findLevel((utcEnd-utcStart)/size);			
			FileBackedLevel node_ = (FileBackedLevel) levels.get(level);
			
			Future<ArrayList<A>> future;
			ArrayList<Future<ArrayList<A>>> futureList;
			
			try {			
				ArrayList<Callable<ArrayList<A>>> calls = new ArrayList<>();

				calls.add(
						new Callable<ArrayList<A>>() {
							public ArrayList<A> compute() throws Exception {
								ArrayList<A> result_ = new ArrayList<>(); 
								result_.add(aggregateFrom(utcStart-1, level));
								return result_;
							}

							@Override
							public ArrayList<A> call() throws Exception {
								return compute();
							}
						}
						);

				futureList = new ArrayList<>(executor.invokeAll(calls));
				result = node_.query(utcStart,utcEnd,size,offset);					
				future = futureList.get(0);
				before = future.get();					
			} catch (InterruptedException | ExecutionException e_) {
				throw new RuntimeException(e_);
			} 

			result.add(0, before.get(0));
		}
		
		return result;
		
	
	}

	/**
	 * Reads straight from the raw level; no aggregate level is involved.
	 */
	@Override
	public List<V> getRange(long utcStart, long utcEnd, long maxItems) {
		List<V> result;
		
		synchronized (lock) {
			result = ((EventPageStore<V,A>) levels.get(0)).getValues(utcStart,utcEnd, maxItems);
		}
		
		return result;
	}



	/**
	 * count is a cursor into the raw level and firstTime is the time of the event under it.
	 * Returns null once the cursor reaches the raw level's count. With peekOnly false it also
	 * advances the cursor and reloads firstTime, setting it to Long.MAX_VALUE when no further
	 * event exists.
	 */
	@Override
	public V peekEdge(boolean peekOnly) {
		synchronized(lock) {
			if (count >= rawLevel.count) {
				return null;
			}

			EventPageStore.TimedValue p =  rawLevel.getValueAt(count, buffer,false);

			V value = null;

			if (p != null) {
				value = (V) p.value;
				assert value.getTime() == firstTime;
			}

			if (!peekOnly) {
				// clear message and move iterator to the next object.
				count++;
				firstTime = Long.MAX_VALUE;


				p =  rawLevel.getValueAt(count, buffer, false);
				if (p!= null) {
					firstTime = p.time;

				}
			}

			return value;
		}
	}


	/**
	 * Moves the cursor without checking the raw level; index becomes firstTime exactly as given.
	 */
	@Override
	public void appendAt(int newCount, long index) {
		synchronized (lock) {
			count=  newCount;
			firstTime = index;
		}
	}


	/**
	 * An empty set reports Long.MAX_VALUE here, while getLastTime reports Long.MIN_VALUE in the
	 * same case.
	 */
	@Override
	public long getStartEventTime() {
		return lastIndex == -1 ? Long.MAX_VALUE : lastIndex;
	}
	
	public long getLastTime() {
		return lastEventTime == -1 ? Long.MIN_VALUE : lastEventTime;
	}		

	public boolean isEmpty() {
		return lastIndex == -1;
	}	

	/**
	 * Overwrites the first-event time that add recorded, which also changes isEmpty and
	 * getStartEventTime.
	 */
	@Override
	public void setLastIndex(long timeOfFirstIndexedMessage)  {	
		this.lastIndex = timeOfFirstIndexedMessage;
	}
	

	
	/**
	 * Find the correct level to load the data from (based on the duration of one step).
	 * 
	 * @param delta duration of one step
	 */
	
	private int findLevel(long delta) {
		// When singleLevel is false the loop reads indices 15 down to 1, so all 16 levels must
		// exist. It returns the highest level whose block length times accuracyMultiplier is at
		// most delta. Example with multiplier 5 and delta 1,000,000,000: level 3 needs
		// 2,000,000,000 and fails, level 2 needs 1,000,000,000 and fits, so 2 is returned. The
		// fallback is raw level 0.
		if (singleLevel) {
			return 0;
		}
		
		
		for (int i=15; i >= 1; i--) {
			FileBackedLevel node =  levels.get(i);
			
			if (isLevelFit(node.lastIndex,delta)) {
				return i;
			}
											
		}
		
		return 0;
	}

	private boolean isLevelFit(long interval, long value) {
		return interval * accuracyMultiplier <= value;
	}

	
	public int getRawEventCount() {
		return rawLevel.size();
	}

	@Override
	public long getSize() {
		return getRawEventCount();
	}

	/**
	 * Truncates every level before the time, top level first, as TimeSeries.truncateLevels.
	 */
	@Override
	public void removeBefore(long time) {
		synchronized (lock) {
			for (int i = levels.size() - 1; i >= 0; i--) {
				levels.get(i).truncateBefore(time);
			}
			invalidateCaches();
		}
	}

	
	public long getValueBefore(long ct, Buffer buffer) {
		// The step length of 100,000,000 equals the level 1 block length set in initLevels. When
		// ct lies in the first step the result is position 0; otherwise the preceding level 1
		// block is looked up, giving truncate a place to start scanning other than position 0.
		int startIndex = FstSerializationUtils.floorSteps(startTime, ct, 100_000_000);
		
		if (startIndex <= 0) {
			return 0;
		}
		
		startIndex--;
					
		return aggregateLevel.findPosition(startIndex, buffer);
	}
	
	public long getValueAfter(long ct, Buffer buffer) {		
		int levelIndex = FstSerializationUtils.ceilSteps(startTime, ct+1, 100_000_000);
		return aggregateLevel.findPosition(levelIndex, buffer);
	}
	
	@Override
	public void truncate(long ct) {
		
		synchronized (lock) {
			// Starts at a position taken from the level 1 index, then steps forward to the first
			// raw event at or after ct. That event becomes the new edge and firstTime; with no
			// such event, firstTime becomes Long.MAX_VALUE.
			int pos = (int) getValueBefore(ct, buffer);
			EventPageStore.TimedValue p =  rawLevel.getValueAt(pos, buffer, false);

			while (p != null && p.time < ct) {
				pos++;
				p =  rawLevel.getValueAt(pos, buffer, false);
			}
						
			p = rawLevel.getValueAt(pos, buffer, false);
			firstTime = p == null ? Long.MAX_VALUE : p.time;
			count = pos;
		}	
								
	}



	protected void invalidateCaches()  {
		levelCache.invalidate(true);
		snapshotCache.invalidate(true);
	}	

	

	
	@Override
	public String toString() {
		return "["+path+"]";
	}



	/**
	 * Every level is closed before both caches are reset.
	 */
	@Override
	public void close(boolean truncate) {
		for (FileBackedLevel level : levels)
			level.close(truncate);
		
		levelCache.reset();
		snapshotCache.reset();
	}



	@Override
	public long getStartTime() {
		return startTime;
	}



	/**
	 * Returns the number of events accepted by add; events before startTime are not included.
	 */
	@Override
	public int getLevelCount() {
		return eventCount;
	}


	/**
	 * Bytes written by all levels together.
	 */
	@Override
	public long getTotalSize() {
		// Sums totalSize over every level, the raw level included.
		long size = 0;
		for (FileBackedLevel<V,A> level : levels) {
			size += level.totalSize;
		}
		return size;
	}


	/**
	 * Only the raw level receives the filter.
	 */
	@Override
	public void filterClasses(Predicate filter) {
		rawLevel.setValueClassFilter(filter);
	}


	/**
	 * Same as getSnapshot, so it both uses and fills the snapshot cache.
	 */
	@Override
	public Serializable getAt(long time) {
		return getSnapshot(time);
	}
	
	
	
}
