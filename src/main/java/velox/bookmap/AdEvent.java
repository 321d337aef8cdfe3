package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * The best bid and best ask price levels of an instrument at a time.
 */
public class AdEvent extends Event {

    public final int bestBid;

    public final int bestAsk;

    public AdEvent(long time, int bestBid, int bestAsk) {
        super(time, EventType.AD);
        this.bestBid = bestBid;
        this.bestAsk = bestAsk;
    }

    @Override
    public String toString() {
        return "AdEvent [time=" + time + ", bestBid=" + bestBid + ", bestAsk=" + bestAsk + "]";
    }
}
