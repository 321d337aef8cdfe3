/*
 * Describes one restart task: id (-1 until set), a time in milliseconds, enabled and every-day
 * flags, and a last snooze time. The time is stored shifted by one hour whenever the default time
 * zone is in daylight time at that moment, and the getter removes the shift.
 */
package velox.config.beans;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RestartTaskSettings {

    private long id;
    
    private long time;
    
    private boolean isEnabled;
    
    private boolean isEveryDay;

    private long lastSnoozeTime;

    public RestartTaskSettings() {
        loadDefaultSettings();
    }
    
    /**
     * Copies the raw stored time, so no daylight adjustment is applied during the copy.
     */
    public RestartTaskSettings(RestartTaskSettings source) {
        this();
        this.id = source.id;
        this.time = source.time;
        this.lastSnoozeTime = source.lastSnoozeTime;
        this.isEnabled = source.isEnabled;
        this.isEveryDay = source.isEveryDay;
    }
    
    public RestartTaskSettings loadDefaultSettings() {
        id = -1;
        time = 0;
        lastSnoozeTime = 0;
        isEnabled = false;
        isEveryDay = false;
        return this;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Subtracts the shift for the current moment, which may differ from the shift applied when the
     * value was set.
     */
    public long getTime() {
        return time - getUtcDeltaForTime();
    }

    public void setTime(long time) {
        this.time = time + getUtcDeltaForTime();
    }
    
    /**
     * Depends on whether now, not the stored time, falls in daylight time. A value set during
     * daylight time and read outside it comes back 3,600,000 ms larger.
     */
    private long getUtcDeltaForTime() {
        return TimeZone.getDefault().inDaylightTime(new Date()) ? TimeUnit.HOURS.toMillis(1) : 0;
    }

    public long getLastSnoozeTime() {
        return lastSnoozeTime;
    }

    public void setLastSnoozeTime(long lastSnoozeTime) {
        this.lastSnoozeTime = lastSnoozeTime;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEveryDay() {
        return isEveryDay;
    }

    public void setEveryDay(boolean isEveryDay) {
        this.isEveryDay = isEveryDay;
    }    
}
