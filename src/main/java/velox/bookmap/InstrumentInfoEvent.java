/*
 * Event carrying instrument infos keyed by string, copied map-wise on clone.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.datastructure.events.Event;

public class InstrumentInfoEvent extends Event {
	
	public Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();

	public InstrumentInfoEvent(long time) {
		super(time, EventType.INSTRUMENT_INFO);
	}
	
	@Override
	public Object clone() {
		// The copy gets a new map with the same entries; the InstrumentInfo values themselves are
		// shared with the source.
		InstrumentInfoEvent copy = new InstrumentInfoEvent(time);
		copy.instrumentInfos.putAll(instrumentInfos);
		return copy;
	}

}
