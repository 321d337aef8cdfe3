package velox.bookmap;

/**
 * Provides access to the chart settings manager.
 */
public interface SettingsStoreProvider {

    /**
     * ChartSettingsMenuFactory reads this once, in its constructor, and keeps the result.
     */
    ChartSettingsManager getSettingsStore();
}
