/*
 * Pairs a display label with a fixed boolean flag, and toString returns the label so the flag
 * displays as that text.
 */
package velox.bookmap;

public class LabeledFlag {
    private final String label;
    public final boolean enabled;

    public LabeledFlag(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return label;
    }
}
