package velox.bookmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Read windows over mapped files, shared by all CachedMappedFile instances. When the windows
 * together hold more than MAX_BYTES, the least recently touched ones are released (a pinned one
 * as soon as it is unpinned); their owners read them again on the next access.
 */
public class BufferPool {

    private static final long MAX_BYTES = 128L * 1024 * 1024;

    private final List<ByteWindow> windows = new ArrayList<>();

    public synchronized ByteWindow acquire(int capacity) {
        windows.removeIf(ByteWindow::isReleased);
        ByteWindow window = new ByteWindow(capacity);
        windows.add(window);

        long total = 0;
        for (ByteWindow w : windows) {
            total += w.capacity;
        }
        if (total > MAX_BYTES) {
            List<ByteWindow> oldestFirst = new ArrayList<>(windows);
            oldestFirst.sort(Comparator.comparingLong(w -> w.timestamp));
            for (ByteWindow w : oldestFirst) {
                if (total <= MAX_BYTES) {
                    break;
                }
                if (w != window) {
                    w.release();
                    windows.remove(w);
                    total -= w.capacity;
                }
            }
        }
        return window;
    }
}
