package velox.bookmap;

/**
 * Process-wide switches. The Switch ones are read once from system properties named
 * "velox.disable.&lt;name&gt;" (for example -Dvelox.disable.hardKill=true); each one turns off the
 * safety net Main would otherwise install. The plain fields are set by the embedded configurator.
 */
public final class RuntimeFlags {

    public static final class Switch {
        public final boolean enabled;

        private Switch(String name) {
            enabled = Boolean.getBoolean("velox.disable." + name);
        }
    }

    /**
     * Skips the repaint manager that reports Swing use off the event dispatch thread.
     */
    public static final Switch edtChecks = new Switch("edtChecks");
    /**
     * Skips the global uncaught exception handler.
     */
    public static final Switch exceptionHandler = new Switch("exceptionHandler");
    /**
     * Skips the forced process kill scheduled on Windows shutdown.
     */
    public static final Switch hardKill = new Switch("hardKill");

    public static boolean tradingEnabled = false;
    public static boolean workspaceAutoSave = true;
    public static boolean orderPanelHidden = false;
    public static boolean chartTradingHidden = false;
    public static boolean multiMonitor = true;

    private RuntimeFlags() {
    }
}
