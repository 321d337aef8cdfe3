package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * A market-by-order order moved to a new price and size; its side stays.
 */
public class MboReplaceEvent extends Event {

    public final String orderId;
    public final int price;
    public final int size;

    public MboReplaceEvent(long time, String orderId, int price, int size) {
        super(time, EventType.MBO_REPLACE);
        this.orderId = orderId;
        this.price = price;
        this.size = size;
    }
}
