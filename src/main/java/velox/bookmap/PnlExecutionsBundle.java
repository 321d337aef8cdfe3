/*
 * Timestamped pair of an executions aggregation event and a position-and-pnl event, both stamped
 * with the bundle time on creation. The copy constructor and clone clone each event, so the copy
 * does not share the source's events.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;

public class PnlExecutionsBundle extends TimedItem {

	public OrderUpdatesExecutionsAggregationEvent executionsAggregation;
	public PositionPnlEvent positionPnl;

	public PnlExecutionsBundle(long timestamp) {
		super(timestamp);
		executionsAggregation = new OrderUpdatesExecutionsAggregationEvent(timestamp);
		positionPnl = new PositionPnlEvent(timestamp);
	}
	
	/**
	 * Both source fields are cloned, so neither may be null.
	 */
	public PnlExecutionsBundle(PnlExecutionsBundle pnlExecutionsBundle) {
		super(pnlExecutionsBundle.timestamp);
		executionsAggregation = (OrderUpdatesExecutionsAggregationEvent) pnlExecutionsBundle.executionsAggregation.clone();
		positionPnl = (PositionPnlEvent) pnlExecutionsBundle.positionPnl.clone();
	}
	
	@Override
	public Object clone() {
		return new PnlExecutionsBundle(this);
	}

}
