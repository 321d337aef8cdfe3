package velox.api.layer1.datastructure.events;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import velox.bookmap.EventType;

/**
 * Orders of one interval by order id: orders sent, and changes to existing orders (a change with
 * size 0 is a cancel).
 */
public class MboAggregationEvent extends Event {

    public static class Order implements Serializable {
        public final boolean isBid;
        public final int price;
        public final int size;

        public Order(boolean isBid, int price, int size) {
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }
    }

    public static class PriceSizeUpdate implements Serializable {
        public final int price;
        public final int size;

        public PriceSizeUpdate(int price, int size) {
            this.price = price;
            this.size = size;
        }
    }

    public Map<String, Order> newOrders = new HashMap<>();
    public Map<String, PriceSizeUpdate> updates = new HashMap<>();

    public MboAggregationEvent(long time) {
        super(time, EventType.MBO_AGGREGATION);
    }

    /**
     * Entries are immutable, so the copy only gets its own maps.
     */
    @Override
    public Object clone() {
        MboAggregationEvent copy = new MboAggregationEvent(time);
        copy.newOrders.putAll(newOrders);
        copy.updates.putAll(updates);
        return copy;
    }
}
