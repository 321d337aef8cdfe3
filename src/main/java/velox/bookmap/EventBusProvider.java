/*
 * Lazily creates one shared event bus on first request. Because getBus is synchronized on the
 * class, concurrent first calls still build a single instance.
 */
package velox.bookmap;

import velox.eventbus.impl.MBassadorBusWrapper;

public class EventBusProvider {

	private EventBusProvider() {
		bus =  new MBassadorBusWrapper();
	}

	public static synchronized EventBus getBus() {
		if (instance == null) {
			instance = new EventBusProvider();
		}
		return instance.bus;
	}

	private EventBus bus;
	private static EventBusProvider instance = null;
}
