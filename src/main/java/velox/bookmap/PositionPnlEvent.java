/*
 * Aggregated position and pnl at one time; both stay null until set, and toString then prints them
 * as null.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class PositionPnlEvent extends Event {

	public Double pnl = null;
	public Integer position = null;

	public PositionPnlEvent(long time) {
		super(time, EventType.POSITION_PNL);
	}
	
	@Override
	public Object clone() {
		// Copies both boxed values; Double and Integer are immutable, so the copy changes
		// independently.
		PositionPnlEvent result = new PositionPnlEvent(time);
		result.position = position;
		result.pnl = pnl;
		return result;
	}

	@Override
	public String toString() {
		return "Aggr: Pos= " + position + ", pnl= " + pnl;
	}

}
