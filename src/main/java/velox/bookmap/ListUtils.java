/*
 * Builds lists filled with one value and copies ranges between lists, switching to SparseList for
 * more than 500000 elements.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtils {

    public static <T> List<T> repeat(int count, T value) {
        return new ArrayList<>(Collections.nCopies(count, value));
    }

    /**
     * Up to 500000 elements get a plain ArrayList; larger counts get a SparseList, which receives
     * saveMemory.
     */
    public static <T> List<T> repeatBounded(int count, T value, boolean saveMemory) {
        if (count <= 500000) {
            return new ArrayList<>(Collections.nCopies(count, value));
        }

        return new SparseList<>(count, value, saveMemory);
    }

    /**
     * Element fromIndex + n goes to toIndex + n, so the target must already hold those positions
     * for set to succeed.
     */
    public static <T> void copyRange(
            List<T> from,
            int fromIndex,
            List<T> to,
            int toIndex,
            int length
    ) {
        if (from instanceof SparseList) {
            // only the stored entries of a sparse list are visited
            for (
                Integer i = fromIndex;
                i != null && i < fromIndex + length;
                i = ((SparseList<T>) from).ceilingKey(i)
            ) {
                to.set(i - fromIndex + toIndex, from.get(i));
            }
        } else {
            // i walks the source, j the target, and k counts copied elements.
            for (int i = fromIndex, j = toIndex, k = 0; k < length; i++, j++, k++) {
                to.set(j, from.get(i));
            }
        }
    }
}
