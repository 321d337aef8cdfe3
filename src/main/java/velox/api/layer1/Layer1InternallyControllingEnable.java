package velox.api.layer1;

/**
 * A strategy that decides itself for which instruments it is enabled.
 */
public interface Layer1InternallyControllingEnable {

    boolean isEnabledFor(String alias);

    /**
     * The strategy calls this back whenever isEnabledFor may answer differently.
     */
    void setInvalidateIsEnabledCallback(Runnable callback);
}
