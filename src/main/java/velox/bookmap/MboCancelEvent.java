package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * A market-by-order order removed from the book.
 */
public class MboCancelEvent extends Event {

    public final String orderId;

    public MboCancelEvent(long time, String orderId) {
        super(time, EventType.MBO_CANCEL);
        this.orderId = orderId;
    }
}
