package velox.bookmap;

/**
 * Asks for the recorded history of an alias to be kept no longer than it is persisted.
 */
public class ClearHistoryMessage {
    public final String alias;

    public ClearHistoryMessage(String alias) {
        this.alias = alias;
    }
}
