/*
 * Mutable aggregation event holding a market mode, null until a caller sets it.
 */
package velox.bookmap;

import velox.api.layer1.data.MarketMode;
import velox.api.layer1.datastructure.events.Event;

public class MarketModeAggregationEvent extends Event {

	public MarketMode marketMode;

	public MarketModeAggregationEvent(long time) {
		super(time, EventType.MARKET_MODE_AGGREGATION);
	}
	
	@Override
	public Object clone() {
		// The mode reference is copied as is, so both events point to the same MarketMode value.
		MarketModeAggregationEvent result = new MarketModeAggregationEvent(time);
		result.marketMode = marketMode;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "MarketModeAggregationEvent [marketMode=" + marketMode + "]";
	}

}
