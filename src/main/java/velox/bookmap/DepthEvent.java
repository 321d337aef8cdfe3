package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * Size at one price level of one side of the book; price is in ticks and size 0 clears the
 * level.
 */
public class DepthEvent extends Event {
    public final boolean isBid;
    public final int price;
    public final int size;

    public DepthEvent(long time, boolean isBid, int price, int size) {
        super(time, EventType.DEPTH);
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }

    @Override
    public String toString() {
        return "depth: " + (isBid ? "bid " : "ask ") + price + " " + size;
    }
}
