package velox.api.layer1.layers.strategies.interfaces;

/**
 * A widget whose value range a strategy sets.
 */
public interface WidgetRangeConsumer {
    void setValueRange(Double from, Double to);
}
