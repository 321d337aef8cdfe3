/*
 * Event of type PRICES that holds a list of PriceEvent entries.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.datastructure.events.Event;

public class PricesEvent extends Event {

    public List<PriceEvent> prices = new ArrayList<>();

    public PricesEvent(long time) {
        super(time, EventType.PRICES);
    }

    public PricesEvent(PricesEvent e) {
        this(e.time);
        // Copies into a new list, but the PriceEvent elements themselves are shared with the
        // source.
        prices = new ArrayList(e.prices);
    }

    @Override
    public Object clone() {
        return new PricesEvent(this);
    }

}
