/*
 * Event that carries a snapshot of candles keyed by interval, which PutAllAggregator merges into a
 * LevelsEvent.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class LevelsSnapshotEvent extends Event {
	public Map<CandleInterval, Candle> levels = new HashMap<>();

	public LevelsSnapshotEvent(long time) {
		super(time, EventType.LEVELS_SNAPSHOT);
	}
	
	public LevelsSnapshotEvent(long time, Map<CandleInterval, Candle> levels) {
		this(time);
		// Keeps the given map itself, not a copy, in place of the empty map the other constructor
		// created.
		this.levels  = levels;
	}
}
