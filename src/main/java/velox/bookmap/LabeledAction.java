/*
 * Pairs a display label with a Runnable to run for it.
 */
package velox.bookmap;

public class LabeledAction {
    public final String label;
    public final Runnable action;

    public LabeledAction(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }
    
}
