/*
 * Holds the VWAP study settings: an active flag, a list of user-placed reset points guarded by a
 * lock on that list, and a session start point kept outside the list and appended when points are
 * read with it. Copies share the start point object, and setSessionStartTime replaces it rather
 * than changing it.
 */
package velox.config.beans.studies;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import velox.bookmap.VwapResetPoint;

public class VwapSettings {
	
	private static final boolean DEFAULT_IS_ACTIVE = Boolean.FALSE;
	
	private boolean isActive;
	
	@SerializedName("resetPoints-v2")
	private List<VwapResetPoint> resetPoints = new ArrayList<>();
	
	@SerializedName("sessionStart-v2")
	private VwapResetPoint sessionStart;
	private boolean sessionStartTimeEnabled = true;
	
	public VwapSettings() {
		loadDefaultSettings();
		// loadDefaultSettings does not touch sessionStart, so the start point is created here and
		// a later reset keeps it.
		createSessionStart();
	}
	
	public VwapSettings(VwapSettings other) {
		this.isActive = other.isActive();
		// Takes a locked snapshot of the source's list without its start point, so the start point
		// does not end up inside this list.
		this.resetPoints.addAll(other.getResetPoints(false));
		this.sessionStartTimeEnabled = other.sessionStartTimeEnabled;
		
		// The start point object is shared with the source until either side sets its start time.
		this.sessionStart = other.sessionStart;
		if(this.sessionStart == null){
			createSessionStart();
		}
	}

	private void createSessionStart() {
		sessionStart = VwapResetPoint.createSessionStartPoint();
	}
	
	public VwapSettings loadDefaultSettings() {
		isActive = DEFAULT_IS_ACTIVE;
		sessionStartTimeEnabled = true;

		clearResetPoints();
		return this;
	}
	
	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	public List<VwapResetPoint> getResetPoints() {
		return getResetPoints(true);
	}
	
	public List<VwapResetPoint> getResetPoints(boolean withStartPoint){
		List<VwapResetPoint> return_list;
		
		// Every access to the list synchronizes on the list object itself; the returned copy is
		// separate, so callers can iterate it without holding the lock.
		synchronized (resetPoints) {
			return_list = new ArrayList<>(resetPoints);
			if(withStartPoint)
				return_list.add(sessionStart);
		}
		
		return return_list;
	}
	
	public void addResetPoint(VwapResetPoint dot) {
		synchronized (resetPoints) {
			resetPoints.add(dot);
		}
	}
	
	public void removeResetPoint(VwapResetPoint dot) {
		synchronized (resetPoints) {
			resetPoints.remove(dot);
		}
	}
	
	public void clearResetPoints() {
		synchronized (resetPoints) {
			resetPoints.clear();
		}
	}
	
	public void setSessionStartTime(long startTimeNanos) {
		// Stored in milliseconds; the conversion truncates, e.g. 1,999,999 ns becomes 1 ms.
		// A fresh start point is used so that settings sharing the previous one are not changed.
		VwapResetPoint newSessionStart = VwapResetPoint.createSessionStartPoint();
		newSessionStart.setStartTime(TimeUnit.NANOSECONDS.toMillis(startTimeNanos));
		sessionStart = newSessionStart;
	}
	
	public void setSessionStartTimeEnabled(boolean val) {
		sessionStartTimeEnabled = val;
	}
	
	public boolean isSessionStartTimeEnabled() {
		return sessionStartTimeEnabled;
	}
	
}
