package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * A level reported with its own time (an open interest update of a trade event).
 */
public class StopLevelEvent extends Event {

    public final double price;

    public final int size;

    public StopLevelEvent(long time, double price, int size) {
        super(time, EventType.STOP_LEVEL);
        this.price = price;
        this.size = size;
    }
}
