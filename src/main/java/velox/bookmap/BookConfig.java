package velox.bookmap;

import velox.config.beans.BookMapGlTableSettings;

/**
 * How a chart model is placed in price: the recenter rules, the rows kept around the prices, the
 * range the user chose and the last trade the model starts from.
 */
public class BookConfig {
    public final BookMapGlTableSettings.RecenterSettings recenterSettings;
    public final boolean recenterRequested;
    /** Rows from the edge within which the view recenters. */
    public final int recenterMargin;
    /** Rows the price may move before it does. */
    public final int recenterTolerance;
    /** Rows added above and below the traded prices. */
    public final int padding;
    public final long lastTimestamp;
    public final Integer manualRangeTop;
    public final Integer manualRangeBottom;
    /** Price (in ticks) and size of the last trade, once one is known. */
    public Integer centerPrice;
    public Integer lastSize;

    public BookConfig(BookMapGlTableSettings.RecenterSettings recenterSettings, boolean recenterRequested, int recenterMargin,
            int recenterTolerance, int padding, long lastTimestamp, Integer manualRangeTop, Integer manualRangeBottom) {
        this.recenterSettings = recenterSettings;
        this.recenterRequested = recenterRequested;
        this.recenterMargin = recenterMargin;
        this.recenterTolerance = recenterTolerance;
        this.padding = padding;
        this.lastTimestamp = lastTimestamp;
        this.manualRangeTop = manualRangeTop;
        this.manualRangeBottom = manualRangeBottom;
    }
}
