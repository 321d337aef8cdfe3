package velox.api.layer1;

/**
 * Set by a program that embeds the chart to take over the "add instrument" button.
 */
public interface InstrumentAddButtonListener {
    void onAddButtonClick();
}
