/*
 * Follows the time span of events from one DataProvider and reports it to one TimeListener. The
 * first event sets firstTime and fires onStart; lastTime keeps the largest time seen, with onTime
 * fired every 100th event. A MarkerEvent fires onEnd, or is held as pending until setListener
 * replays it. subscribe replaces any earlier provider subscription, and reset zeroes the times.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class TimeTracker {

		private TimeListener listener;
		/**
		 * Volatile so that values written in onEvent are seen by threads calling setListener or
		 * reset. A firstTime of 0 means not started, so an event at time 0 leaves the tracker
		 * unstarted.
		 */
		private volatile long lastTime = 0;
		private volatile long firstTime = 0;
		private volatile boolean pendingEnd = false;

		private DataProvider counterSource;
		private DataProvider.EventListener counterSourceListener;

		public void setListener(TimeListener listener) {
			this.listener = listener;
			// replay the start (and a pending end) to a listener that connects late
			if (firstTime != 0) {
				listener.onStart(firstTime);
				if (pendingEnd) {
					listener.onEnd();
					pendingEnd = false;
				}
			}
		}

		public void reset() {
			// pendingEnd and the subscription are left as they are.
			lastTime = 0;
			firstTime = 0;
			if (listener != null) {
				listener.onReset();
			}
		}
		
        public void subscribe(DataProvider dp) {
            if (counterSource != null && counterSourceListener != null) {
                counterSource.removeEventListener(counterSourceListener);
            }
			counterSource = dp;
            counterSourceListener = new DataProvider.EventListener() {
                // Counts events for this subscription only; it restarts at 0 when subscribe is
                // called again.
                int count = 0;

                @Override
                public void onEvent(Event e) {
					if (firstTime == 0) {
						firstTime = e.time;
						if (listener != null) {
							listener.onStart(firstTime);
						}
					}
                    // Only moves forward, so out-of-order events never lower lastTime.
                    if (lastTime < e.time) {
                        lastTime = e.time;
                    }
					if (listener != null && (++count % 100 == 0)) {
						listener.onTime(lastTime);
					}
					if (e instanceof MarkerEvent) {
						if (listener != null) {
							listener.onTime(lastTime);
							listener.onEnd();
						} else {
							// the end is delivered once a listener is set
							pendingEnd = true;
						}
					}
                }
            };
            dp.addEventListener(counterSourceListener);
        }

		public void setTime(long time) {
			if (listener != null) {
				// Forwarded as a seek; it is dropped when no listener is set.
				this.listener.onSeek(time, true);
			}
		}

		public interface TimeListener {
			void onStart(long time);
			void onEnd();
			void onReset();

			void onTime(long time);
			void onSeek(long time, boolean isSeek);
		}
    }
