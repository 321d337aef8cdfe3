package velox.bookmap;

/**
 * An instrument alias the feed file holds data for.
 */
public class InstrumentItem extends FeedItem<String> {

    public InstrumentItem(String alias) {
        super(alias);
    }
}
