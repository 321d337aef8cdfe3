package velox.api.layer1;

/**
 * A strategy that registers its own event generators and indicators.
 */
public interface Layer1ApiAdvancedGeneratorCreator {

    /**
     * Called when the strategy is loaded at startup.
     */
    void onAddGenerators();

    /**
     * Called when the strategy is loaded later, as its settings may have changed.
     */
    void onSettingsChanged();

    /**
     * Called before the strategy is stopped with its indicators removed.
     */
    void onRemoveIndicators();
}
