package velox.bookmap;

/**
 * What a replay plays besides market data.
 */
public class LoadSettings {

    /**
     * The settings new replays are opened with.
     */
    public static LoadSettings current = new LoadSettings();

    /**
     * Whether the orders recorded beside the feed (its .bmo file) reach the chart.
     */
    public boolean ordersEnabled = true;
}
