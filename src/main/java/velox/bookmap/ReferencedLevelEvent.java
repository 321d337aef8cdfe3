package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * A price level update. With a reference time it is reported as a level of that time, without
 * one as an untimed level.
 */
public class ReferencedLevelEvent extends Event {

    public final double price;

    public final int size;

    public Long referenceTime;

    public ReferencedLevelEvent(long time, double price, int size) {
        super(time, EventType.BEST_PRICE);
        this.price = price;
        this.size = size;
    }
}
