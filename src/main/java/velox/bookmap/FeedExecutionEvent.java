package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * A recorded execution of an order: size filled at price.
 */
public class FeedExecutionEvent extends Event {
    public final String orderId;
    public final double price;
    public final int size;

    public FeedExecutionEvent(long time, String orderId, double price, int size) {
        super(time, EventType.EXECUTION);
        this.orderId = orderId;
        this.price = price;
        this.size = size;
    }
}
