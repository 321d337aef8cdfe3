package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.messages.UserMessageRewindBase;

/**
 * State at a rewind point, filled in by the event tree: per key the last price in ticks and its
 * volume, per alias the order book and the order updates and executions to replay.
 */
public class AggregationRewindMessage extends UserMessageRewindBase implements SilentUserMessage {
    public final long timestamp;
    public final Map<String, Double> valuesByKey = new HashMap<>();
    public final Map<String, Integer> countsByKey = new HashMap<>();
    public final Map<String, OrderUpdatesExecutionsAggregationEvent> aggregations = new HashMap<>();

    public AggregationRewindMessage(long timestamp) {
        this.timestamp = timestamp;
    }
}
