package velox.bookmap;

/**
 * Startup progress. ready is set by Main once live modules are loaded, before activation.
 */
public final class StartupState {
    public static volatile boolean ready = false;

    private StartupState() {
    }
}
