/*
 * Snapshot event holding page update events keyed by name.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class PagesSnapshotEvent extends Event{
	public PagesSnapshotEvent(long time) {
		super(time, EventType.PAGES_SNAPSHOT);
	}
	
	@Override
	public Object clone() {
		// Each page event is cloned through its own clone into a new map, so adding or replacing
		// entries in either snapshot leaves the other untouched.
		PagesSnapshotEvent result = new PagesSnapshotEvent(time);
		for (Map.Entry<String, PageUpdateEvent> entry : pages.entrySet()){
			result.pages.put(entry.getKey(), (PageUpdateEvent) entry.getValue().clone());
		}
		
		return result;
	}
	
	

	@Override
	public String toString() {
		return pages.toString();
	}



	public HashMap<String, PageUpdateEvent> pages = new HashMap<>();
}
