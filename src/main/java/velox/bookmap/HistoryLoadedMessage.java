package velox.bookmap;

/**
 * Tells the layers above that historical data of an alias (null: of all aliases) has been loaded
 * into the event tree.
 */
public class HistoryLoadedMessage implements SilentUserMessage {
    public final String alias;

    public HistoryLoadedMessage(String alias) {
        this.alias = alias;
    }
}
