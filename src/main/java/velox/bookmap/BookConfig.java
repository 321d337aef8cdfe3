package velox.bookmap;

import velox.config.beans.BookMapGlTableSettings;

/**
 * How a chart model is placed in price: the recenter rules, the rows kept around the prices, the
 * range the user chose and the last trade the model starts from.
 */
public class BookConfig {
    public final BookMapGlTableSettings.RecenterSettings recenterSettings;
    /** A recenter the user asked for, which overrides the kept NONE range. */
    public final boolean noneOverride;
    /** Rows from the edge within which the view recenters. */
    public final int recenterMargin;
    /** Rows the price may move before it does. */
    public final int recenterTolerance;
    /** Rows the user shifted the NONE range by since the last build. */
    public final int priceOffset;
    /** Rows the NONE range grows on each side, counted against the last build. */
    public final long referenceTime;
    /** Top row and height the user chose, used once. */
    public final Integer fixedRefPrice;
    public final Integer fixedHeight;
    /** Price (in ticks) and size of the last trade, once one is known. */
    public Integer centerPrice;
    public Integer lastSize;
    /** Row the build centers on: the last trade, else the middle of the best prices. */
    public int center;

    public BookConfig(BookMapGlTableSettings.RecenterSettings recenterSettings, boolean noneOverride, int recenterMargin,
            int recenterTolerance, int priceOffset, long referenceTime, Integer fixedRefPrice, Integer fixedHeight) {
        this.recenterSettings = recenterSettings;
        this.noneOverride = noneOverride;
        this.recenterMargin = recenterMargin;
        this.recenterTolerance = recenterTolerance;
        this.priceOffset = priceOffset;
        this.referenceTime = referenceTime;
        this.fixedRefPrice = fixedRefPrice;
        this.fixedHeight = fixedHeight;
    }
}
