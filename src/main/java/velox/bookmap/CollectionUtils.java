package velox.bookmap;

import java.util.List;

public class CollectionUtils {

    /** The last element of a non-empty list. */
    public static <T> T getLast(List<T> list) {
        return list.get(list.size() - 1);
    }
}
