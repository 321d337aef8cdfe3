/*
 * Event holding an integer-to-integer map, which toString prints as the map itself.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class LevelMapEvent extends Event {

	public Map<Integer, Integer> levels = new HashMap<>();

	public LevelMapEvent(long time) {
		super(time, EventType.LEVEL_MAP);
	}

	@Override
	public String toString() {
		return levels.toString();
	}
	
	@Override
	public Object clone() {
		// Builds a new map with the same entries; Integer values are immutable, so the copy
		// changes independently of the source.
		LevelMapEvent copy = new LevelMapEvent(time);
		copy.levels.putAll(levels);
		return copy;
	}

}
