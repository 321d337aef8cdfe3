/*
 * Event of type PRICE with a final price; clone simply creates a new event with the same time and
 * price.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PriceEvent extends Event {

    public final double price;

    public PriceEvent(long time, double price) {
        super(time, EventType.PRICE);
        this.price = price;
    }

    @Override
    public Object clone() {
        return new PriceEvent(time, price);
    }

    @Override
    public String toString() {
        return "price: " + price;
    }

}
