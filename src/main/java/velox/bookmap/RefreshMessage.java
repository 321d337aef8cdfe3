package velox.bookmap;

/**
 * Asks the trader to clear its subscriptions.
 */
public class RefreshMessage {
}
