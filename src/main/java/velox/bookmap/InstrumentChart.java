package velox.bookmap;

/**
 * A chart of one instrument as the main window reaches it through the instrument tabs.
 */
public interface InstrumentChart {
    void takeSnapshot();

    void updateSettings();
}
