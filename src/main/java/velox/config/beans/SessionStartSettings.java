/*
 * Stores a session start as nanoseconds, 0 until set, and converts it to milliseconds on demand.
 */
package velox.config.beans;

import java.util.concurrent.TimeUnit;

public class SessionStartSettings {
    
    private long sessionStartTimeNanos = 0;
    
    public SessionStartSettings() {
    
    }
    
    public SessionStartSettings(SessionStartSettings source) {
        this.sessionStartTimeNanos = source.sessionStartTimeNanos;
    }
    
    public void setSessionStartTime(long nanos) {
        this.sessionStartTimeNanos = nanos;
    }
    
    public long getSessionStartTimeNanos() {
        return sessionStartTimeNanos;
    }
    
    /**
     * Conversion truncates, so 1,999,999 ns gives 1 ms.
     */
    public long getSessionStartTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(getSessionStartTimeNanos());
    }

}
