package velox.api.layer1.datastructure.events;

import java.util.ArrayList;
import java.util.List;

import velox.bookmap.EventType;

/**
 * Order updates and executions of one interval, in arrival order.
 */
public class OrderUpdatesExecutionsAggregationEvent extends Event {
    public List<Event> orderUpdates = new ArrayList<>();

    public OrderUpdatesExecutionsAggregationEvent(long time) {
        super(time, EventType.ORDER_UPDATES_EXECUTIONS_AGGREGATION);
    }

    /**
     * The copy has its own list holding the same events.
     */
    @Override
    public Object clone() {
        OrderUpdatesExecutionsAggregationEvent copy = new OrderUpdatesExecutionsAggregationEvent(time);
        copy.orderUpdates.addAll(orderUpdates);
        return copy;
    }
}
