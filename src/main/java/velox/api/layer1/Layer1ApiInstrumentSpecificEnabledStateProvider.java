package velox.api.layer1;

/**
 * A strategy that is enabled per instrument rather than as a whole.
 */
public interface Layer1ApiInstrumentSpecificEnabledStateProvider {

    /**
     * The user ticked or cleared the strategy's box for the instrument.
     */
    void onStrategyCheckboxEnabled(String alias, boolean isEnabled);

    boolean isStrategyEnabled(String alias);

    /**
     * The strategy calls this back when its enabled state for the instrument changed by itself.
     */
    void setStrategyEnabledRecheckCallback(String alias, Runnable callback);
}
