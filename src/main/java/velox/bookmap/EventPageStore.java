/*
 * Keeps an append-only, file-backed sequence of timestamped events and answers per-bucket
 * aggregate queries over it. add places the event in lastValue; flush then serializes it through
 * ValueSerializer, appends the bytes at totalSize in dataStore and records an offset/length
 * FilePointer at index count. getValueAt reads a single record through its pointer. query and
 * getValues load a contiguous index range into dataBuffer and indexBuffer, decode entries with
 * readValueInBuffer and clear the buffers afterwards. The class-id registry is static, so every
 * store in the process shares one id numbering.
 */
package velox.bookmap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializer;
import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.api.layer1.datastructure.treestruct.serializers.SerializerUtils;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/**
 * This store persistently stores 1 value per entry and allows to query aggregate values
 * over time ranges, caching the aggregated results.
 */
public class EventPageStore<V extends CustomGeneratedEvent, A extends CloneableSerializable> extends FileBackedLevel<V, A> {

    /**
     * Pairs an event with its timestamp while it is written or read; only value takes part in Java
     * serialization, because time and isDummy are transient.
     */
    public static class TimedValue<V> implements Serializable {

        /**
         * Set only on placeholders that deserialize returns for classes the value class filter
         * rejects.
         */
        transient boolean isDummy = false;

        /**
         * Transient because the time travels in the record trailer and deserializeValue restores
         * it after decoding.
         */
        transient long time;

        V value;

        @Override
        public String toString() {
            return time + ": " + value;
        }
    }

    /**
     * Converts stored values to and from their byte representation; each record ends with
     * a class id and a timestamp.
     */
    static class ValueSerializer<V> {

        /**
         * Shared by every ValueSerializer in the process and guarded by synchronizing on the map
         * itself in getOrRegisterClassId.
         */
        private static final Map<String, Short> classIds = new HashMap<>();

        private static final Map<Short, CustomSerializer> serializersById =
                Collections.synchronizedMap(new HashMap<>());

        /**
         * Pre-incremented before use, so the first registered class gets id 1; being a short, it
         * wraps to negative values after 32767 registrations.
         */
        private static short nextClassId = 0;

        private Predicate<Class<?>> valueClassFilter = null;

        /**
         * Caches the filter verdict per class id, so each class is decoded and tested only the
         * first time it appears; setValueClassFilter replaces this map with an empty one.
         */
        private Map<Short, Boolean> filterDecisions = new ConcurrentHashMap<>();

        /**
         * Used for any class id that has no entry in serializersById, both when writing and when
         * reading.
         */
        private EventSerializer<V, ?> fallbackSerializer;

        private ValueSerializer(EventSerializer<V, ?> fallbackSerializer) {
            this.fallbackSerializer = fallbackSerializer;
        }

        /**
         * Serializes the stored event, including its timestamp and class id.
         */
        public byte[] serialize(TimedValue<V> value) {
            Short id = getOrRegisterClassId(value);

            // The trailer is ten bytes: two for the short class id, then eight for the long time.
            final int nonBodySize = 10;
            byte[] data = serializeBody(value, id, nonBodySize);
            // The trailer sits at the end of the record, so in a 40-byte record the id goes at
            // offset 30 and the time at offset 32.
            int startOffset = data.length - nonBodySize;

            long time = value.time;

            SerializerUtils.a(data, startOffset, id);
            startOffset += 2;
            SerializerUtils.a(data, startOffset, time);

            return data;
        }

        /**
         * Returns the array that serialize then fills from offset length minus nonBodySize. The
         * custom serializer is passed nonBodySize; the fallback path appends that space itself.
         */
        private byte[] serializeBody(TimedValue<V> value, Short id, int nonBodySize) {
            CustomSerializer serializer = serializersById.get(id);

            final byte[] result;
            if (serializer != null) {
                byte[] body = serializer.a(value.value, nonBodySize);

                result = body;
            } else {
                byte[] data = fallbackSerializer.serializeEvent(value);

                // A 30-byte fallback body becomes a 40-byte array whose last ten bytes serialize
                // fills.
                byte[] padded = new byte[data.length + nonBodySize];
                System.arraycopy(data, 0, padded, 0, data.length);

                result = padded;
            }
            return result;
        }

        private Short getOrRegisterClassId(TimedValue<V> value) {
            Class<?> clazz = value.value.getClass();
            String className = clazz.getName();
            Short id;
            // Lookup and registration run under one lock, so two threads meeting the same new
            // class cannot assign it two ids.
            synchronized (classIds) {
                id = classIds.get(className);
                if (id == null) {
                    id = ++nextClassId;
                    classIds.put(className, id);

                    // An annotated class gets a serializer instance created once and stored under
                    // its new id. Unannotated classes use fallbackSerializer. Instantiation
                    // failures surface as RuntimeException.
                    CustomSerializerClass cfstAnnotation =
                            clazz.getAnnotation(CustomSerializerClass.class);
                    if (cfstAnnotation != null) {
                        try {
                            CustomSerializer serializer = cfstAnnotation.a().newInstance();
                            serializersById.put(id, serializer);
                        } catch (InstantiationException | IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            return id;
        }

        /**
         * Deserializes a stored event, returning it in in-memory representation.
         */
        public TimedValue<V> deserialize(byte[] data, boolean bypassFilter) {
            // Reads the trailer from the same offsets serialize used: the id at length minus ten
            // and the time two bytes later.
            int startOffset = data.length;
            int nonBodySize = 10;

            startOffset -= nonBodySize;
            short id = SerializerUtils.b(data, startOffset);
            startOffset += 2;
            long time = SerializerUtils.d(data, startOffset);

            // The filter and its verdict map are read together once, so a concurrent
            // setValueClassFilter cannot swap them in the middle of this call.
            Predicate<Class<?>> filterCopy;
            Map<Short, Boolean> decisionsCopy;
            synchronized (this) {
                filterCopy = valueClassFilter;
                decisionsCopy = filterDecisions;
            }
            // The filter applies only when one is set and bypassFilter is false; readValueInBuffer
            // always bypasses it, so query and getValues decode every class.
            if (filterCopy != null && !bypassFilter) {
                Boolean isAccepted = decisionsCopy.get(id);
                if (isAccepted == null) {

                    // An id with no verdict yet is decoded once just to learn its concrete class,
                    // and the verdict is stored in the map captured above.
                    TimedValue<V> value = deserializeValue(data, time, id);
                    isAccepted = filterCopy.test(value.value.getClass());
                    decisionsCopy.put(id, isAccepted);
                    if (!isAccepted) {
                        Log.debug("Decided to ignore " + value.value.getClass());
                    }
                }
                // A rejected record is not decoded again; the caller gets a PlaceholderValue that
                // carries only the time and is flagged isDummy.
                if (!isAccepted) {
                    TimedValue<V> value = new TimedValue<>();
                    value.time = time;
                    value.isDummy = true;
                    value.value = (V) new PlaceholderValue(time);
                    return value;
                }
            }
            return deserializeValue(data, time, id);
        }

        private TimedValue<V> deserializeValue(byte[] data, long time, Short id) {
            try {
                CustomSerializer serializer = serializersById.get(id);
                TimedValue<V> value;
                if (serializer != null) {
                    value = new TimedValue<>();
                    value.value = (V) serializer.a(data, time);
                    value.time = time;
                } else {
                    // When BuildFlags.trimTrailerBeforeDecode is set, the fallback decoder
                    // receives the record without its last ten bytes.
                    if (BuildFlags.trimTrailerBeforeDecode) {
                        data = FstSerializationUtils.copyPrefix(data, data.length - 10);
                    }
                    value = fallbackSerializer.deserializeEvent(data);
                }
                // Runs on both paths, so the trailer time always replaces any time the decoder
                // produced.
                value.time = time;
                return value;
            } catch (StringIndexOutOfBoundsException e) {
                Log.info("valueClassFilter =" + valueClassFilter);
                Log.info("time =" + time);
                Log.info("data =" + data);
                for (byte d : data) {
                    Log.info("data =" + d);
                }
                throw e;
            }
        }

        /**
         * Replaces the filter and the verdict map under the same lock that deserialize reads them
         * with, so old verdicts never apply to a new filter.
         */
        public void setValueClassFilter(Predicate<Class<?>> filter) {
            synchronized (this) {
                filterDecisions = new ConcurrentHashMap<>();
                this.valueClassFilter = filter;
            }
        }
    }

    private ValueSerializer<V> serializer;

    /**
     * A single holder that is reused: add overwrites it in place, flush serializes it, query reads
     * its time as the right edge, and truncateBefore reloads it from disk.
     */
    private TimedValue<V> lastValue = new TimedValue<>();

    public EventPageStore(String name, LevelSet<V, A> base, long startTime, int blockId,
            ObjectPool buffers, Aggregator<V, A> converter, EventSerializer<V, A> fallbackSerializer,
            ParameterizedCache context, int blockSize) throws FileNotFoundException {
        super(name, base, startTime, blockId, buffers, converter, fallbackSerializer, context,
                blockSize);
        serializer = new ValueSerializer<>(fallbackSerializer);
    }

    @Override
    public void add(V value) {
        // The holder is overwritten rather than queued, so each add is flushed before the next one
        // can replace it.
        lastValue.time = value.getTime();
        lastValue.value = value;

        flush();
    }

    private void flush() {
        TimedValue<V> value = lastValue;
        byte[] data = serializer.serialize(value);
        // With no dataStore the record is dropped: no pointer is written and count and totalSize
        // stay unchanged.
        if (dataStore == null) {

            return;
        }
        // Writes take the dataStore lock, the same lock getValueAt takes for reads.
        synchronized (dataStore) {
            if (dataStore == null) {

                return;
            }
            try {
                dataStore.write(totalSize, data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // With totalSize 100 and a 40-byte record, pointer (100, 40) is stored at index count and
        // the next record starts at offset 140.
        FilePointer newInfo = new FilePointer(totalSize, data.length);
        writePointer(count, newInfo);
        count++;

        totalSize += data.length;
    }

    public TimedValue<V> getValueAt(long index, Buffer scratch, boolean bypassFilter) {

        // Returns null for an index not yet written, a missing pointer or a missing store.
        if (index >= count) {
            return null;
        }
        FilePointer fp = readPointer(index, scratch);
        if (fp == null) {
            return null;
        }
        byte[] data = new byte[fp.length];
        if (dataStore == null) {
            return null;
        }
        synchronized (dataStore) {
            if (dataStore == null) {
                return null;
            }
            try {
                dataStore.read(fp.offset, data, fp.length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return serializer.deserialize(data, bypassFilter);
    }

    /**
     * Splits [from, to] into samples buckets of equal width and returns one converter-built
     * aggregate per bucket. samples must be positive and no larger than to - from + 1, because the
     * width duration / samples is used as a divisor. If duration is not a multiple of samples, the
     * leftover tail after the last bucket is not covered.
     */
    @Override
    public ArrayList<A> query(long from, long to, int samples, long timeLimit) {
        Buffer scratch = pool.acquire();

        // Time of the newest stored event; buckets that end at or after it are never cached.
        long right = lastValue.time;
        long duration = to - from + 1;
        // The cache key is time-based only when from and to sit on bucket edges. For example, from
        // 0, to 999 and 10 samples give width 100, with 0 % 100 == 0 and 999 % 100 == 99, so
        // CacheTimeParameter(100) is set. Starting at 50 with the same width falls back to
        // UnequalKey.
        if (from % (duration / samples) == 0 && (to % (duration / samples)) == (duration / samples) - 1) {
            context.setParameter(new CacheTimeParameter(duration / samples));
        } else {
            context.setParameter(new UnequalKey());
        }
        ArrayList<A> aggregates = new ArrayList<>();
        long timeStart = from;
        // Bucket i covers the inclusive range from + i * width to from + i * width + width - 1.
        long timeEnd = from + duration / samples - 1;
        // indexLimit is capped at count and then raised to the start index if it fell below it.
        long startMinimumIndex = source.getValueBefore(from, scratch);
        long indexLimit = Math.min(count, source.getValueAfter(to, scratch));
        if (indexLimit < startMinimumIndex) {
            indexLimit = startMinimumIndex;
        }
        // last index loaded into the buffers; the entry at count is not stored yet
        long readLimit = Math.max(0, indexLimit == count ? indexLimit - 1 : indexLimit);
        // Loading is skipped for an empty store and when the start index equals count, because
        // readLimit then drops below it.
        if (readLimit >= startMinimumIndex && !(indexLimit == 0 && count == 0)) {
            readIndexRange(dataBuffer, startMinimumIndex, readLimit);
            readDataRange(indexBuffer, startMinimumIndex, startMinimumIndex, readLimit, scratch);
        }
        // File offset of the first loaded entry, or 0 when no pointer is found; readValueInBuffer
        // subtracts it to locate records inside the buffer.
        FilePointer blockInfo = pointerFromBuffer(0, scratch);
        long firstOffset = blockInfo != null ? blockInfo.offset : 0;
        long relevant = startMinimumIndex;
        TimedValue<V> value = readValueInBuffer(relevant, 0, firstOffset, scratch);
        int indexInBuffer = 0;
        for (int i = 0; i < samples; i++) {
            // A bucket is cached only if it ends before timeLimit and before the newest event and
            // is not the last bucket, so partly filled buckets are recomputed on every query.
            boolean shouldCache = timeEnd < timeLimit && i < samples - 1 && (timeEnd < right);

            A aggregate = null;
            CachedAggregate cached = null;
            // Only buckets ending at or before timeLimit are looked up, and a hit is cloned rather
            // than handed out directly.
            if (timeEnd <= timeLimit) {
                cached = (CachedAggregate) context.get(timeStart, duration / samples);
                if (cached != null) {
                    aggregate = (A) ((CloneableSerializable) cached.aggregate).clone();
                }
            }

            if (aggregate == null) {
                aggregate = converter.create(clampTime(timeStart));
            }

            // A cache hit skips decoding and moves the scan to just after the last index the
            // cached bucket consumed.
            if (cached != null) {
                relevant = cached.lastIndex + 1;
            } else {
                // re-read the buffered value if the position moved since the last read
                if (indexInBuffer != relevant - startMinimumIndex && relevant <= indexLimit) {
                    indexInBuffer = (int) (relevant - startMinimumIndex);
                    value = readValueInBuffer(relevant,
                            (int) (relevant - startMinimumIndex), firstOffset, scratch);
                }
                // Skips entries older than the bucket; at count, readValueInBuffer returns null,
                // which also ends the loop.
                while (relevant < indexLimit && value != null && value.time < timeStart) {
                    relevant++;
                    indexInBuffer = (int) (relevant - startMinimumIndex);
                    value = readValueInBuffer(relevant, (int)(relevant - startMinimumIndex), firstOffset, scratch);
                }
                // Folds each entry up to the bucket end and timeLimit into the aggregate;
                // afterwards relevant is one past the last consumed index.
                while (relevant <= indexLimit
                        && value != null
                        && value.time <= timeEnd && value.time <= timeLimit) {
                    if (value.time >= timeStart) {
                        converter.add(aggregate, value.value);
                    }

                    relevant++;
                    if (relevant <= indexLimit) {
                        indexInBuffer = (int) (relevant - startMinimumIndex);
                        value = readValueInBuffer(relevant, (int)(relevant - startMinimumIndex), firstOffset, scratch);
                    }
                }

                if (shouldCache) {
                    // lastIndex is relevant - 1, the final index folded in, which a later cache
                    // hit resumes after.
                    context.put(new CachedAggregate(relevant - 1, aggregate), timeStart, duration / samples);
                }
            }
            aggregates.add(aggregate);
            timeStart += duration / samples;
            timeEnd += duration / samples;
        }
        clearBuffer(dataBuffer);
        clearBuffer(indexBuffer);
        pool.release(scratch);
        return aggregates;
    }

    /**
     * Returns the stored values with timeStart <= time < timeEnd and time <= timeLimit.
     */
    public List<V> getValues(long timeStart, long timeEnd, long timeLimit) {
        // Loads the same index window that query does, from source's index for timeStart up to
        // readLimit, and scans it once.
        Buffer scratch = pool.acquire();
        long indexStart = source.getValueBefore(timeStart, scratch);
        long indexLimit;
        indexLimit = Math.min(count, source.getValueAfter(timeEnd, scratch));
        // last index loaded into the buffers; the entry at count is not stored yet
        long readLimit = Math.max(0, indexLimit == count ? indexLimit - 1 : indexLimit);
        if (readLimit >= indexStart && !(indexLimit == 0 && count == 0)) {
            readIndexRange(dataBuffer, indexStart, readLimit);
            readDataRange(indexBuffer, indexStart, indexStart, readLimit, scratch);
        }

        FilePointer firstPointer = pointerFromBuffer(0, scratch);
        long firstOffset = firstPointer != null ? firstPointer.offset : 0;
        List<V> values = new ArrayList<>();
        // The loop includes indexLimit, which may equal count; readValueInBuffer returns null
        // there and the entry is skipped.
        for (long index = indexStart; index <= indexLimit; index++) {
            TimedValue<V> value = readValueInBuffer(index, (int)(index - indexStart), firstOffset, scratch);
            if (value == null) {
                continue;
            }
            if (value.time >= timeStart && value.time < timeEnd && value.time <= timeLimit) {
                values.add(value.value);
            }
        }

        clearBuffer(dataBuffer);
        clearBuffer(indexBuffer);

        pool.release(scratch);
        return values;
    }

    /**
     * Decodes an entry from the loaded buffer and always bypasses the class filter. indexInBuffer
     * is the index minus the first loaded index, and dataBufferOffset is the first entry's file
     * offset, so a record at file offset 140 with dataBufferOffset 100 is copied from buffer
     * position 40.
     */
    private TimedValue<V> readValueInBuffer(long index, int indexInBuffer, long dataBufferOffset,
            Buffer scratch) {
        if (index >= count) {
            return null;
        }

        if (indexBuffer.bytes == null) {
            Log.warn("valueWrappersBuffer == null");
            return null;
        }
        FilePointer blockInfo = pointerFromBuffer(indexInBuffer, scratch);
        byte[] data = new byte[blockInfo.length];
        System.arraycopy(indexBuffer.bytes, (int)(blockInfo.offset - dataBufferOffset), data, 0,
                blockInfo.length);

        // An empty record is logged with its position but is still passed on to deserialize.
        if (data.length == 0) {
            Log.info("data.length " + data.length);
            Log.info("index " + index);
            Log.info("indexInBuffer " + indexInBuffer);
            Log.info("blockOnDiskInfo " + blockInfo);
            Log.info("nextEntryIndex " + count);
        }
        return serializer.deserialize(data, true);
    }

    public int size() {
        return count;
    }

    @Override
    public void truncateBefore(long leftBound) {
        Buffer scratch = pool.acquire();
        // The scan starts at source's index for leftBound; the first increment below cancels this
        // decrement.
        int startIndex = (int)source.getValueBefore(leftBound, scratch) - 1;
        TimedValue<V> l;
        // Steps forward while entries exist and have time at or before leftBound. For example,
        // with times 10, 20, 30 at indexes 0 to 2, a start at 0 and leftBound 20, the scan stops
        // at index 2 and count becomes 2. Entries at or past count are no longer readable.
        do {
            startIndex++;
            l = getValueAt(startIndex, scratch, false);
        } while (l != null && l.time <= leftBound);

        // max to make sure count >= 0
        count = Math.max(startIndex, 0);

        // Reloads lastValue from the new last entry with the filter applied, or resets it to an
        // empty holder when no entry remains.
        if (count > 0) {
            lastValue = getValueAt(count - 1, scratch, false);
        } else {
            lastValue = new TimedValue<>();
        }

        // Sets the cache context back to UnequalKey, as query does for unaligned ranges.
        context.setParameter(new UnequalKey());

        pool.release(scratch);
    }

    public void setValueClassFilter(Predicate<Class<?>> filter) {
        serializer.setValueClassFilter(filter);
    }
}
