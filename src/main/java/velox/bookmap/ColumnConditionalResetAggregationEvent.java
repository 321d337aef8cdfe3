/*
 * Aggregation event that holds reset counters in two ResetInfo groups, one aggregator-specific and
 * one global. Each group has two maps from reset type to reset index to TradeCounters. clone
 * copies both groups through ResetInfo.copy and keeps the same time.
 */
package velox.bookmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class ColumnConditionalResetAggregationEvent extends Event {
	public static class ResetInfo implements Serializable {
		public Map<Integer, Map<Integer, TradeCounters>> aggregatorMap = new HashMap<>();
		public Map<Integer, Map<Integer, TradeCounters>> globalMap = new HashMap<>();
		
		/**
		 * Copies the outer map and each inner map, but the TradeCounters values are shared with
		 * the source. Changing a counter in place therefore changes it in both.
		 */
		public ResetInfo copy() {
			ResetInfo copy = new ResetInfo();
			aggregatorMap.forEach((type, mapForType) -> {
				copy.aggregatorMap.put(type, new HashMap<>(mapForType));
			});
			globalMap.forEach((type, mapForType) -> {
				copy.globalMap.put(type, new HashMap<>(mapForType));
			});
			return copy;
		}
		
		@Override
		public String toString() {
			return "{" + aggregatorMap + " " + globalMap + "}";
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}
	
	public ResetInfo aggregatorSpecificResetInfo = new ResetInfo();
	public ResetInfo globalResetInfo = new ResetInfo();
	
	public ColumnConditionalResetAggregationEvent(long time) {
		super(time, EventType.COLUMN_CONDITIONAL_RESET_AGGREGATION);
	}
	
	@Override
	public Object clone() {
		// The copy keeps this event's time, and each ResetInfo is replaced with its own copy.
		ColumnConditionalResetAggregationEvent copy = new ColumnConditionalResetAggregationEvent(time);
		copy.aggregatorSpecificResetInfo = aggregatorSpecificResetInfo.copy();
		copy.globalResetInfo = globalResetInfo.copy();
		return copy;
	}

	@Override
	public String toString() {
		return "ColumnConditionalResetAggregationEvent [aggregatorSpecificResetInfo=" + aggregatorSpecificResetInfo + ", globalResetInfo="
				+ globalResetInfo + "]";
	}
	
	
}
