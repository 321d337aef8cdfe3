package velox.bookmap;

/**
 * How the trader was started: live data (with the live-only layers of the provider chain) or
 * not, simulated trading, and what the feed recorder is given.
 */
public class StartupFlags {
    public static boolean liveMode;
    public static boolean simulationMode;
    public static Object recorderConfig;
    public static Object recorderOptions;
}
