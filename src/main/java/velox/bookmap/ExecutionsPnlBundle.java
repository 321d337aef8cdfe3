/*
 * Timestamped pair of a position-and-pnl event and an executions aggregation event, both stamped
 * with the bundle time on creation. The copy constructor and clone clone each event, so the copy
 * does not share the source's event objects.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;

public class ExecutionsPnlBundle extends TimedItem {

	public PositionPnlEvent positionPnl;
	public OrderUpdatesExecutionsAggregationEvent executionsAggregation;

	public ExecutionsPnlBundle(long timestamp) {
		super(timestamp);
		positionPnl = new PositionPnlEvent(timestamp);
		executionsAggregation = new OrderUpdatesExecutionsAggregationEvent(timestamp);
	}
	
	/**
	 * Both source fields are cloned, so neither may be null.
	 */
	public ExecutionsPnlBundle(ExecutionsPnlBundle executionsPnlBundle) {
		super(executionsPnlBundle.timestamp);
		positionPnl = (PositionPnlEvent) executionsPnlBundle.positionPnl.clone();
		executionsAggregation = (OrderUpdatesExecutionsAggregationEvent) executionsPnlBundle.executionsAggregation.clone();
	}
	
	@Override
	public Object clone() {
		return new ExecutionsPnlBundle(this);
	}

}
