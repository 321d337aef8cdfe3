/*
 * Timer task that, under the owner's lock, records the owner's pending statistic event to
 * DiagnosticsLogs and clears it, so the next window change schedules a new flush.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.util.TimerTask;

import velox.bookmap.DiagnosticsLogs;

class PendingEventFlushTask extends TimerTask {

	final WindowStatisticsListener owner;

	PendingEventFlushTask(WindowStatisticsListener w) {
		owner = w;
	}

	@Override
	public void run() {
		synchronized (owner.lock) {
			if (owner.pendingEvent != null) {
				DiagnosticsLogs.recordEvent(owner.pendingEvent);
				owner.pendingEvent = null;
			}
		}
	}

}
