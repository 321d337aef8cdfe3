package velox.bookmap;

/**
 * Asks the trader to open the session start dialog of an alias; callback (may be null) runs after
 * the user applied it.
 */
public class DialogRequest {
    public final String alias;
    public final Runnable callback;

    public DialogRequest(String alias, Runnable callback) {
        this.alias = alias;
        this.callback = callback;
    }
}
