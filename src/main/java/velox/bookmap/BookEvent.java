package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * One point of the profit and loss chart: pnl at the time and the position held then. The type
 * (ASK or BID) tells which statistics mode produced it.
 */
public class BookEvent extends Event {
    public final double pnl;
    public final int position;

    public BookEvent(long time, double pnl, int position, EventType type) {
        super(time, type);
        this.pnl = pnl;
        this.position = position;
    }
}
