/*
 * Presents a fixed-length list backed by a map from index to value, so size does not depend on how
 * many indices are stored. Reads at index 0 use a cached first value; other reads look up the map
 * and fall back as fill mode dictates. HistogramUtils and CurveLookupBuilder call the ceiling and
 * floor key methods to jump between stored indices. These methods need tree storage, and
 * useHashStorage and useTreeStorage switch the map by copying it.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Fixed-size list that keeps only the set elements in a map. Unset indices return the default
 * value, or in fill mode the value of the nearest lower set index.
 * <p>
 * The map is a {@link TreeMap}, or a {@link HashMap} after {@link #useHashStorage()}; fill mode
 * reads and the key navigation methods need the {@link TreeMap}. Elements are set via
 * {@link SparseList#set(int, Object)}; most other list operations are not supported.
 *
 * @param <T>
 */
public class SparseList<T> implements List<T> {

    /**
     * The reported size, which may differ from the number of stored entries.
     */
    private int length;

    private final T defaultValue;
    /**
     * Mirrors the value at index 0 and is kept current by set, so get(0) never touches the map and
     * works in both storage modes.
     */
    private T firstValue;
    private final boolean fillMode;
    /**
     * True while entries is a TreeMap; fill-mode reads and key navigation check it.
     */
    private boolean navigable = true;

    private Map<Integer, T> entries;

    public SparseList(int size, T defaultValue, boolean fillMode) {
        this.entries = new TreeMap<Integer, T>();
        this.length = size;
        this.defaultValue = defaultValue;
        this.firstValue = defaultValue;
        this.fillMode = fillMode;
    }

    public SparseList(List<T> inputList, T defaultValue, boolean fillMode) {
        // Every index of the input is stored, including elements equal to the default.
        this(inputList.size(), defaultValue, fillMode);

        int index = 0;
        for (T object : inputList) {
            set(index++, object);
        }
    }

    public void useHashStorage() {
        // Copies the current entries, so later changes go only to the new map.
        this.entries = new HashMap<>(entries);
        this.navigable = false;
    }

    public void useTreeStorage() {
        this.entries = new TreeMap<>(entries);
        this.navigable = true;
    }

    public void setLength(int length) {
        // Changes only the reported size. Stored entries at or beyond the new length stay in the
        // map and are out of bounds for get and set, yet the iterator still returns them.
        this.length = length;
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public boolean isEmpty() {
        return length == 0;
    }

    @Override
    public boolean contains(Object o) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Iterator<T> iterator() {
        if (fillMode) {
            throw new UnsupportedOperationException("Not implemented");
        }
        // Yields only stored values, never defaults: in index order under tree storage and in no
        // set order under hash storage. For-each loops such as sumValues see only these values.
        return entries.values().iterator();
    }

    @Override
    public Object[] toArray() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean add(T e) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public T get(int index) {
        // Valid indices run from 0 to length - 1.
        if (index < 0) {
            throw new IndexOutOfBoundsException("" + index);
        }

        if (index >= length) {
            throw new IndexOutOfBoundsException("" + index);
        }

        else if (index == 0) {
            return firstValue;
        } else if (fillMode) {
            // Fill mode returns the value at index, else the value at the nearest lower stored
            // index, else the default. With only index 3 set to 7, get(5) gives 7 and get(2) gives
            // the default. A stored null counts as unset.
            if (navigable) {
                T data = entries.get(index);
                if (data == null) {
                    Map.Entry<Integer, T> lowerEntry = ((NavigableMap<Integer, T>) entries).lowerEntry(index);
                    if (lowerEntry != null) {
                        data = lowerEntry.getValue();
                    }
                }
                if (data == null) {
                    data = defaultValue;
                }
                return data;
            } else {
                throw new IllegalStateException(
                        "Navigatable map is required for this call in fill mode");
            }
        }

        else {
            // Unset indices read as the default value.
            return entries.getOrDefault(index, defaultValue);
        }
    }

    @Override
    public T set(int index, T element) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("" + index);
        } else {
            if (index == 0) {
                firstValue = element;
            }
            // Returns the previously stored value, or null when none was stored, never the
            // default.
            return entries.put(index, element);
        }
    }

    @Override
    public void add(int index, T element) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public T remove(int index) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int indexOf(Object o) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int lastIndexOf(Object o) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ListIterator<T> listIterator() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Strictly lower: with keys {2, 5}, floorKey(5) is 2 and floorKey(2) is null.
     */
    public Integer floorKey(int key) {
        if (navigable) {
            return ((NavigableMap<Integer, T>) entries).lowerKey(key);
        } else {
            throw new IllegalStateException("Navigatable map is required for this call");
        }
    }

    public Integer floorKeyOr(int key, Integer resultNull) {
        Integer result = floorKey(key);
        return result == null ? resultNull : result;
    }

    /**
     * Strictly higher: with keys {2, 5}, ceilingKey(2) is 5 and ceilingKey(5) is null.
     */
    public Integer ceilingKey(int key) {
        if (navigable) {
            return ((NavigableMap<Integer, T>) entries).higherKey(key);
        } else {
            throw new IllegalStateException("Navigatable map is required for this call");
        }
    }

    /**
     * Returns resultNull when no higher key exists; callers pass size so their loops stop at the
     * end.
     */
    public Integer ceilingKeyOr(int key, Integer resultNull) {
        Integer result = ceilingKey(key);
        return result == null ? resultNull : result;
    }
}
