package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the items of the file opened for replay: its version and its instruments.
 */
public class ReplayFileOptions {

    private final List<FeedItem<?>> items = new ArrayList<>();

    public void addItem(FeedItem<?> item) {
        items.add(item);
    }

    public List<FeedItem<?>> getItems() {
        return items;
    }

    /**
     * Drops the items of a replay that is closed.
     */
    public void close() {
        items.clear();
    }
}
