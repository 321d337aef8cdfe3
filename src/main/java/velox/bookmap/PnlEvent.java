/*
 * Event that holds a position and a pnl value; the caller chooses the event type instead of it
 * being fixed here.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PnlEvent extends Event {

    public double pnl;

    public int position;

    public PnlEvent(long time, double pnl, int position, EventType eventType) {
        super(time, eventType);
        this.pnl = pnl;
        this.position = position;
    }

    @Override
    public String toString() {
        return "pos: " + position + ", pnl: " + pnl;
    }

}
