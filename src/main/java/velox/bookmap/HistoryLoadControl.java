package velox.bookmap;

/**
 * The request behind a batch of historical data: how far the download got, and whether it was
 * given up.
 */
public interface HistoryLoadControl {

    /**
     * Share of the requested history received so far, 0 to 1.
     */
    double getProgress();

    boolean isAborted();
}
