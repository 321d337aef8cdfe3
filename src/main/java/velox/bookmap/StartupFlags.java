package velox.bookmap;

/**
 * How the trader was started: live data (with the live-only layers of the provider chain) or
 * not, simulated trading, and whether the feed recorder records market data (recorderConfig) and
 * orders (recorderOptions).
 */
public class StartupFlags {
    public static boolean liveMode;
    public static boolean simulationMode;
    public static boolean recorderConfig;
    public static boolean recorderOptions;
}
