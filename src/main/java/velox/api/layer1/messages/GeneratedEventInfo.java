package velox.api.layer1.messages;

import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;

/**
 * Describes events a generator makes: the raw event class, the class they aggregate into, and the
 * aggregator.
 */
public class GeneratedEventInfo {
    public final Class<?> valueClass;
    public final Class<?> aggregationClass;
    public final CustomEventAggregatble aggregator;

    public GeneratedEventInfo(Class<?> valueClass, Class<?> aggregationClass, CustomEventAggregatble aggregator) {
        this.valueClass = valueClass;
        this.aggregationClass = aggregationClass;
        this.aggregator = aggregator;
    }
}
