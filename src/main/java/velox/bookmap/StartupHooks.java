package velox.bookmap;

/**
 * Code to run once the license flags are applied after an activation.
 */
public final class StartupHooks {
    public static final StartupHooks instance = new StartupHooks();

    public volatile Runnable callback;

    private StartupHooks() {
    }
}
