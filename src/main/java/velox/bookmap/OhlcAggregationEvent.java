/*
 * Mutable open, high, low and close values under aggregation; each starts as NaN, which isEmpty
 * reads as not yet set.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class OhlcAggregationEvent extends Event {

	public double high = Double.NaN;
	public double low = Double.NaN;
	public double open = Double.NaN;
	public double close = Double.NaN;

	public OhlcAggregationEvent(long time) {
		super(time, EventType.OHLC_AGGREGATION);
	}
	
	@Override
	public Object clone() {
		// Copies the four doubles into a fresh event with the same time.
		OhlcAggregationEvent result = new OhlcAggregationEvent(time);
		result.high = high;
		result.low = low;
		result.open = open;
		result.close = close;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "OlhcAggregationEvent [high=" + high + ", low=" + low + ", open=" + open + ", close=" + close + "]";
	}

	/**
	 * True only while all four values are NaN; e.g. an event with open set to 10.5 and the rest
	 * NaN is not empty.
	 */
	public boolean isEmpty() {
		return Double.isNaN(high) && Double.isNaN(low) && Double.isNaN(open) && Double.isNaN(close);
	}



}
