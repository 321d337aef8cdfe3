package velox.bookmap;

import java.util.function.Consumer;

/**
 * Asks the historical data layer for its width lookup, handed back through the callback.
 */
public class HistoricalWidthRequest {
    public final Consumer<HistoricalDataDepthHolder.HistoricalWidthLookup> callback;

    public HistoricalWidthRequest(Consumer<HistoricalDataDepthHolder.HistoricalWidthLookup> callback) {
        this.callback = callback;
    }
}
