package velox.bookmap;

import java.util.AbstractList;
import java.util.Objects;
import java.util.function.Function;

/**
 * Read-only list whose entries are computed from their index when read, so a large lookup table
 * takes no memory.
 */
public class LazyByteList<T> extends AbstractList<T> {

    private final int size;
    private final Function<Integer, T> valueAt;

    public LazyByteList(int size, Function<Integer, T> valueAt) {
        this.size = size;
        this.valueAt = valueAt;
    }

    @Override
    public T get(int index) {
        Objects.checkIndex(index, size);
        return valueAt.apply(index);
    }

    @Override
    public int size() {
        return size;
    }
}
