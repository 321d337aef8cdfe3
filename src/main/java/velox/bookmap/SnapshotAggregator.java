/*
 * Keeps the latest copy of each page payload, one per payload class, inside a snapshot event. add
 * and mergeAll both go through addByClass.
 */
package velox.bookmap;

import java.util.Map;

public class SnapshotAggregator implements Aggregator<PageUpdateEvent, PagesSnapshotEvent> {
	@Override
	public PagesSnapshotEvent create(long timestamp) {
		return new PagesSnapshotEvent(timestamp);
	}
	
	@Override
	public void mergeAll(PagesSnapshotEvent aggregate, PagesSnapshotEvent snapshotEvent) {
		for (Map.Entry<String, PageUpdateEvent> entry : snapshotEvent.pages.entrySet()) {
			// Each page from the other snapshot is copied again, so the two snapshots never share
			// a payload.
			addByClass(aggregate, entry.getValue().payload);
		} 
	}

	@Override
	public void add(PagesSnapshotEvent aggregate, PageUpdateEvent newEvent) {
		addByClass(aggregate, newEvent.payload);
	}
	
	
	private void addByClass(PagesSnapshotEvent aggregate, Aggregatable page) {
		PageUpdateEvent newEvent = new PageUpdateEvent(aggregate.time,
				(Aggregatable) page.copy());
		// The key is the class string, so a new page of the same class replaces the old one. The
		// wrapper takes the snapshot's time, not the page's time.
		aggregate.pages.put(page.getClass().toString(), newEvent);
	}
}
