package velox.bookmap;

/**
 * Something a feed file declares about itself, read when the file is opened.
 */
public abstract class FeedItem<T> {

    private final T payload;

    protected FeedItem(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
