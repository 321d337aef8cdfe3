/*
 * Event that carries candles keyed by their interval.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class LevelsEvent extends Event {
	public Map<CandleInterval, Candle> levels = new HashMap<>();
	
	public LevelsEvent(long time) {
		super(time, EventType.LEVELS);
	}
	
	@Override
	public Object clone() {
		LevelsEvent copy = new LevelsEvent(time);
		for (Map.Entry<CandleInterval, Candle> entry : levels.entrySet()) {
			copy.levels.put(entry.getKey(), new Candle(entry.getValue()));
		}
		return copy;
	}
	
}
