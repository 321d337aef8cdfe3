package velox.bookmap;

/**
 * The format version the feed file was written in.
 */
public class FeedVersionItem extends FeedItem<String> {

    public FeedVersionItem(String version) {
        super(version);
    }
}
