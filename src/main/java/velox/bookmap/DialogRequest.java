package velox.bookmap;

/**
 * Asks the trader to open the session start dialog of an alias; callback (may be null) runs after
 * the user applied it. The request is sent down the chain and delivered back up by its injector.
 */
public class DialogRequest implements InjectionMessageBase {
    public final String alias;
    public final Runnable callback;

    public DialogRequest(String alias, Runnable callback) {
        this.alias = alias;
        this.callback = callback;
    }
}
