package velox.api.layer1.layers.strategies.interfaces;

/**
 * Receives the values of a range calculation, one response per interval in order, then the
 * completion.
 */
public interface CalculatedResultListener {
    void provideResponse(Object response);

    void setCompleted();
}
