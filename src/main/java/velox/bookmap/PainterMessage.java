package velox.bookmap;

/**
 * Adds (isAdd) or removes a named painter on every chart.
 */
public class PainterMessage {
    public final String name;
    public final boolean isAdd;

    public PainterMessage(String name, boolean isAdd) {
        this.name = name;
        this.isAdd = isAdd;
    }
}
