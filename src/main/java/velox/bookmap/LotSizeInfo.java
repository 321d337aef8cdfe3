package velox.bookmap;

/**
 * Instrument detail telling how many units one lot holds; order sizes shown to the user are
 * divided by it.
 */
public class LotSizeInfo {
    /** Units per lot. */
    public final int unitsPerLot;

    public LotSizeInfo(int unitsPerLot) {
        this.unitsPerLot = unitsPerLot;
    }
}
