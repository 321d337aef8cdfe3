/*
 * Timestamped list of raw event objects of any type.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

public class RawEventsContainer extends TimedItem {
	public List<Object> rawEvents = new ArrayList<>();

	public RawEventsContainer(long timestamp) {
		super(timestamp);
	}

	public RawEventsContainer(RawEventsContainer event) {
		super(event.timestamp);
		// Copies the list but not its elements, so both containers point to the same event
		// objects.
		rawEvents.addAll(event.rawEvents);
	}

	@Override
	public Object clone() {
		return new RawEventsContainer(this);
	}

	@Override
	public String toString() {
		return "Raw events of size " + rawEvents.size();
	}
}
