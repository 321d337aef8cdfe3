/*
 * Event that holds an optional integer point; clone copies the point when there is one and leaves
 * it null otherwise.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PositionEvent extends Event {
	public IntPoint position;
	
	public PositionEvent(long time) {
		super(time, EventType.POSITION);
	}
	
	@Override
	public Object clone() {
		PositionEvent copy = new PositionEvent(time);
		if (position != null) {
			copy.position = new IntPoint(position);
		}
		return copy;
	}

}
