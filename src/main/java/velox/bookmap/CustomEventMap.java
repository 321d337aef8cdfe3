/*
 * Timestamped map from a class to one custom generated event; copying clones each event value
 * while reusing the class keys.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

public class CustomEventMap extends TimedItem {

	/**
	 * Keyed by Class, so it holds at most one event per key class.
	 */
	public HashMap<Class<?>, CustomGeneratedEvent> customEvents = new HashMap<>();

	public CustomEventMap(long timestamp) {
		super(timestamp);
	}
	
	/**
	 * Each source value's clone is called, so a null value in the source map throws here.
	 */
	public CustomEventMap(CustomEventMap customEventMap) {
		super(customEventMap.timestamp);
		for (Map.Entry<Class<?>, CustomGeneratedEvent> entry : customEventMap.customEvents.entrySet())
			customEvents.put(entry.getKey(), (CustomGeneratedEvent) entry.getValue().clone());
	}
	
	@Override
	public Object clone() {
		return new CustomEventMap(this);
	}
	
	@Override
	public String toString() {
		return customEvents.toString();
	}
	
}
