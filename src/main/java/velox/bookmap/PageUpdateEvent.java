package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PageUpdateEvent extends Event {

	public PageUpdateEvent(long time, Aggregatable payload) {
		super(time, EventType.PAGE_UPDATE);
		this.payload = payload;
	}
	
	@Override
	public String toString() {
		return "@" + time + " " + payload.toString();
	}

	@Override
	public Object clone() {
		// The payload is cloned through Aggregatable.clone instead of sharing the reference.
		return new PageUpdateEvent(time, (Aggregatable) payload.clone());
	}

	public Aggregatable payload;
}
