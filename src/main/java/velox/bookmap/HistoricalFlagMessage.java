package velox.bookmap;

/**
 * Tells whether historical data can be added.
 */
public class HistoricalFlagMessage {
    public final boolean enabled;

    public HistoricalFlagMessage(boolean enabled) {
        this.enabled = enabled;
    }
}
