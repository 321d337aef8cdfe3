package velox.bookmap;

/**
 * Switches for features that are built in but can be turned off as a whole, apart from what the
 * licence grants (see FeatureFlags).
 */
public class FeatureFlag {

    public static final class ChartOptions {
        /**
         * The order book imbalance study and its settings section.
         */
        public static volatile boolean orderbookImbalanceEnabled = true;
    }
}
