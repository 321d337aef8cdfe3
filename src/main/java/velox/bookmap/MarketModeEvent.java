/*
 * Event fixing a market mode at a time; the mode is final and set only by the constructor, null if
 * null is passed.
 */
package velox.bookmap;

import velox.api.layer1.data.MarketMode;
import velox.api.layer1.datastructure.events.Event;

public class MarketModeEvent extends Event {

	public final MarketMode marketMode;

	public MarketModeEvent(long time, MarketMode marketMode) {
		super(time, EventType.MARKET_MODE);
		this.marketMode = marketMode;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "MarketModeEvent [marketMode=" + marketMode + "]";
	}

}
