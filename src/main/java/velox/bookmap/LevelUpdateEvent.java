/*
 * Event of type LEVEL_UPDATE that carries a price, a size, a count and a bid/ask side. The short
 * constructor leaves all four fields at their defaults.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class LevelUpdateEvent extends Event {

    public LevelUpdateEvent(long time) {
        super(time, EventType.LEVEL_UPDATE);
    }


    public LevelUpdateEvent(long time, int price, int size, int count, boolean isBid) {
        this(time);
        this.price = price;
        this.size = size;
        this.count = count;
        this.isBid = isBid;
    }

    public int price;

    public int size;

    public int count;

    public boolean isBid;

}
