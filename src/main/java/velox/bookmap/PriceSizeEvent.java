/*
 * Event of type PRICE_SIZE that carries an int price, a size and a bid/ask flag. The short
 * constructor leaves these at their defaults.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PriceSizeEvent extends Event {

    public PriceSizeEvent(long time) {
        super(time, EventType.PRICE_SIZE);
    }


    public PriceSizeEvent(long time, int price, int size, boolean isBid) {
        this(time);
        this.price = price;
        this.size = size;
        this.isBid = isBid;
    }

    public int price;

    public int size;

    public boolean isBid;

}
