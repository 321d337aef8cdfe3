package velox.bookmap;

/**
 * Makes the DxFeed settings the live chain starts from.
 */
public class DxFeedConfigFactory {

    public static DxFeedConfig create() {
        return new DxFeedConfig();
    }
}
