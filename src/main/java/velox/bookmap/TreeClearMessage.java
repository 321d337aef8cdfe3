package velox.bookmap;

/**
 * Asks the recorder to clear the event trees of an alias.
 */
public class TreeClearMessage {
    public final String alias;

    public TreeClearMessage(String alias) {
        this.alias = alias;
    }
}
