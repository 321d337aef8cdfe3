package velox.bookmap;

/**
 * Instrument detail telling how many units one lot holds; order sizes shown to the user are
 * divided by it.
 */
public class LotSizeInfo {
    /** Units per lot. */
    public final int a;

    public LotSizeInfo(int a) {
        this.a = a;
    }
}
