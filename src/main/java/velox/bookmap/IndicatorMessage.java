package velox.bookmap;

/**
 * Adds (isAdd) or removes a named indicator on every chart; charts opened later get it too.
 */
public class IndicatorMessage {
    public final String name;
    public final boolean isAdd;

    public IndicatorMessage(String name, boolean isAdd) {
        this.name = name;
        this.isAdd = isAdd;
    }
}
