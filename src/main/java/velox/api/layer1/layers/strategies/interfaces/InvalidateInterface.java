package velox.api.layer1.layers.strategies.interfaces;

/**
 * Lets a calculator ask for its values to be calculated again.
 */
public interface InvalidateInterface {
    void invalidate();
}
