package velox.api.layer1.layers.strategies.interfaces;

/**
 * Folds generated events into one aggregate per interval: an interval starts from the initial
 * value, takes each raw event, and two aggregates merge into the first one.
 */
public interface CustomEventAggregatble {
    CustomGeneratedEvent getInitialValue(long time);

    void aggregateAggregationWithValue(CustomGeneratedEvent aggregation, CustomGeneratedEvent value);

    void aggregateAggregationWithAggregation(CustomGeneratedEvent aggregation1, CustomGeneratedEvent aggregation2);
}
