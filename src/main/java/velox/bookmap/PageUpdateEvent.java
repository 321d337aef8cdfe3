package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PageUpdateEvent extends Event {

	public PageUpdateEvent(long time, Message payload) {
		super(time, EventType.PAGE_UPDATE);
		this.payload = payload;
	}
	
	@Override
	public String toString() {
		return "@" + time + " " + payload.toString();
	}

	@Override
	public Object clone() {
		// The payload is cloned through Message.clone instead of sharing the reference.
		return new PageUpdateEvent(time, (Message) payload.clone());
	}

	public Message payload;
}
