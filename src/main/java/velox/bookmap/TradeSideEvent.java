package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

/**
 * One trade reduced to its price and the side that was hit.
 */
public class TradeSideEvent extends Event {
	public final float price;
	public final boolean isBid;

	public TradeSideEvent(long time, float price, boolean isBid) {
		super(time, EventType.TRADE_SIDE);
		this.price = price;
		this.isBid = isBid;
	}
}
