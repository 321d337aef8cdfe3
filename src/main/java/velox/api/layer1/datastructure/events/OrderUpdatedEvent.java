package velox.api.layer1.datastructure.events;

import velox.api.layer1.data.OrderInfoUpdate;
import velox.bookmap.EventType;

/**
 * An order update stored in the event tree under the alias of its instrument.
 */
public class OrderUpdatedEvent extends Event {
    public final OrderInfoUpdate orderInfoUpdate;
    public final String alias;

    public OrderUpdatedEvent(long time, OrderInfoUpdate orderInfoUpdate, String alias) {
        super(time, EventType.ORDER_UPDATED);
        this.orderInfoUpdate = orderInfoUpdate;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "[order updated t = " + time + ", " + alias + ": " + orderInfoUpdate + "]";
    }
}
