/*
 * Debounces window move and resize notifications into diagnostic events. Each notification
 * replaces the pending event, and only the first one after a flush schedules a
 * PendingEventFlushTask two seconds later on a shared timer. The last change before the flush is
 * the one recorded. The lock guards pendingEvent between the AWT event thread and the timer
 * thread.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Timer;

import velox.bookmap.StatisticEvent;

final class WindowStatisticsListener extends ComponentAdapter {

	/**
	 * A daemon timer, so pending flushes do not keep the JVM running at exit.
	 */
	private static Timer timer = new Timer(true);
	StatisticEvent pendingEvent = null;
	final Object lock = new Object();
	final Window window;

	WindowStatisticsListener(Window w) {
		this.window = w;
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		// Moves of a hidden window are ignored, because getLocationOnScreen needs the window to be
		// showing.
		if (window.isVisible()) {
			synchronized (lock) {
				// For example, moves at 0 ms and 500 ms schedule a single flush at 2000 ms, which
				// records only the second position.
				boolean hasPendingAlready = pendingEvent != null;
				String w = window.getName();
				Point location = window.getLocationOnScreen();
				pendingEvent = new StatisticEvent() {

					@Override
					public String getType() {
						return "WINDOW_MOVED";
					}

					@Override
					public String getEvent() {
						return location.x + "x" + location.y;
					}

					@Override
					public String getEventSource() {
						return w;
					}
				};

				if (!hasPendingAlready) {
					timer.schedule(new PendingEventFlushTask(this), 2000);
				}
			}
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Unlike moves, resizes are recorded even while the window is hidden; the size is read
		// from the event's component.
		synchronized (lock) {
			boolean hasPendingAlready = pendingEvent != null;
			String w = window.getName();
			int width = e.getComponent().getWidth();
			int height = e.getComponent().getHeight();
			pendingEvent = new StatisticEvent() {

				@Override
				public String getType() {
					return "WINDOW_RESIZED";
				}

				@Override
				public String getEvent() {
					return width + "x" + height;
				}

				@Override
				public String getEventSource() {
					return w;
				}
			};

			if (!hasPendingAlready) {
				timer.schedule(new PendingEventFlushTask(this), 2000);
			}
		}
	}
}
