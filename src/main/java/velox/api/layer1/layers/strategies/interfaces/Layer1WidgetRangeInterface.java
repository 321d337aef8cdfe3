package velox.api.layer1.layers.strategies.interfaces;

/**
 * A strategy that sets the value ranges of its indicators' widgets: it is handed the widget of each
 * indicator on each instrument.
 */
public interface Layer1WidgetRangeInterface {
    void setWidgetConsumer(String alias, String indicatorName, WidgetRangeConsumer consumer);
}
