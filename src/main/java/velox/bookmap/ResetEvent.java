/*
 * Event that reports one reset's TradeCounters along with its type, its index and whether it is
 * aggregator-specific. ColumnConditionalAggregator files the counters using these fields.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class ResetEvent extends Event {
	public final int resetType;
	public final int resetIndex;
	public final boolean aggregatorSpecific;
	/**
	 * Unlike the other fields, this one is not final and can be replaced after construction.
	 */
	public TradeCounters resetInfo;

	public ResetEvent(long time, int resetType, int resetIndex, TradeCounters resetInfo, boolean aggregatorSpecific) {
		super(time, EventType.RESET);
		this.resetType = resetType;
		this.resetIndex = resetIndex;
		this.resetInfo = resetInfo;
		this.aggregatorSpecific = aggregatorSpecific;
	}

	@Override
	public String toString() {
		return "[res t = " + resetType + ", @" + resetIndex + ", aggres spec = " + aggregatorSpecific + ": "
				+ resetInfo + "]";
	}
}
