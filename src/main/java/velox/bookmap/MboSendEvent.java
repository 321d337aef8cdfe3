package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * A new order placed in the market-by-order book.
 */
public class MboSendEvent extends Event {

    public final String orderId;
    public final boolean isBid;
    public final int price;
    public final int size;

    public MboSendEvent(long time, String orderId, boolean isBid, int price, int size) {
        super(time, EventType.MBO_SEND);
        this.orderId = orderId;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }
}
