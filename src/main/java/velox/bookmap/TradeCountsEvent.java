package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

/**
 * Number of trades per rounded price, bid side in first and ask side in second.
 */
public class TradeCountsEvent extends Event {
	public Map<Integer, CounterPair> counts = new HashMap<>();

	public TradeCountsEvent(long time) {
		super(time, EventType.TRADE_COUNTS);
	}

	@Override
	public Object clone() {
		TradeCountsEvent copy = new TradeCountsEvent(time);
		for (Map.Entry<Integer, CounterPair> entry : counts.entrySet()) {
			copy.counts.put(entry.getKey(), new CounterPair(entry.getValue()));
		}
		return copy;
	}
}
