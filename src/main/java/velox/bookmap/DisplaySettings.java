package velox.bookmap;

/**
 * Display switches of the program's own chart indicators.
 */
public class DisplaySettings {
    /**
     * When set, the position and P&amp;L indicators are not added to the charts.
     */
    public static boolean hidePositionIndicators = false;
}
