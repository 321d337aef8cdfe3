/*
 * Keeps mouse-click state per symbol for order placement: the last click event, flags for which
 * button it used, and two integer counters. A symbol's state is created on first access under a
 * lock on the map. Callers store an event with setEvent, move the counters with the setters, and
 * call reset to return a symbol to its empty state.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.common.Utils;

public class OrderClickStore {

	private static OrderClickStore instance = null;

	/**
	 * Lazily created process-wide instance; synchronized so that concurrent first calls share one
	 * object.
	 */
	public static synchronized OrderClickStore getInstance() {
		if (instance == null) {
			instance = new OrderClickStore();
		}

		return instance;
	}

	static class ClickState {
		public ClickState() {
			reset();
		}

		/**
		 * Empty state: no event, both button flags false, and -1 in both counters.
		 */
		public void reset() {
			event = null;
			counter = -1;
			left = false;
			right = false;
			auxCounter = -1;
		}

		private Utils.OrderClickEvent event;
		private int counter;
		private boolean left;
		private boolean right;
		private int auxCounter;
	}

	private Map<String, ClickState> clicksByKey = new HashMap<>();
	
	/**
	 * Any symbol, even one never seen, gets a state: the first call inserts a freshly reset
	 * ClickState, so the getters return empty values rather than failing on null.
	 */
	private ClickState getState(String symbol) {
		synchronized (clicksByKey) {
			ClickState result = clicksByKey.get(symbol);
			
			if (result == null) {
				result = new ClickState();
				clicksByKey.put(symbol, result);
			}

			return result;
		}
	}

	public void reset(String symbol) {
		getState(symbol).reset();
	}

	public Utils.OrderClickEvent getEvent(String symbol) {
		return getState(symbol).event;
	}

	public void setEvent(String symbol, Utils.OrderClickEvent event) {
		ClickState state = getState(symbol);
		
		state.event = event;
		// The button flags come from the event, which must be non-null since its button is read; a
		// button that is neither LEFT nor RIGHT leaves both flags false. The counters are not
		// touched here.
		state.left = event.button == Utils.OrderClickEvent.MouseButton.LEFT;
		state.right = event.button == Utils.OrderClickEvent.MouseButton.RIGHT;
	}

	public boolean hasEvent(String symbol) {
		return getState(symbol).event != null;
	}

	public int getCounter(String symbol) {
		return getState(symbol).counter;
	}

	public void setCounter(String symbol, int counter) {
		getState(symbol).counter = counter;
	}

	public boolean isLeft(String symbol) {
		return getState(symbol).left;
	}

	public boolean isRight(String symbol) {
		return getState(symbol).right;
	}

	public int getAuxCounter(String symbol) {
		return getState(symbol).auxCounter;
	}

	public void setAuxCounter(String symbol, int auxCounter) {
		getState(symbol).auxCounter = auxCounter;
	}
}
