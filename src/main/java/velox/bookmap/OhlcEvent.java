/*
 * Immutable open, high, low and close values at one time; any of them may be NaN, which isEmpty
 * uses to spot an event with no values.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class OhlcEvent extends Event {

	public final double high;
	public final double low;
	public final double open;
	public final double close;

	public OhlcEvent(long time, double high, double low, double open, double close) {
		super(time, EventType.OHLC);
		this.high = high;
		this.low = low;
		this.open = open;
		this.close = close;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "OlhcEvent [high=" + high + ", low=" + low + ", open=" + open + ", close=" + close + "]";
	}

	/**
	 * True only when all four values are NaN; a single real value such as a close of 99.0 makes it
	 * non-empty.
	 */
	public boolean isEmpty() {
		return Double.isNaN(high) && Double.isNaN(low) && Double.isNaN(open) && Double.isNaN(close);
	}



}
