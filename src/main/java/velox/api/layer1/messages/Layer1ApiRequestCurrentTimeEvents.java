package velox.api.layer1.messages;

import java.util.Objects;

/**
 * Asks the provider for a CurrentTimeUserMessage every interval nanoseconds, counted from
 * startTime (isAdd true), or stops asking (isAdd false). A removal equals the request it removes.
 */
public class Layer1ApiRequestCurrentTimeEvents {
    public final boolean isAdd;
    public final long startTime;
    public final long interval;

    public Layer1ApiRequestCurrentTimeEvents(boolean isAdd, long startTime, long interval) {
        this.isAdd = isAdd;
        this.startTime = startTime;
        this.interval = interval;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Layer1ApiRequestCurrentTimeEvents other = (Layer1ApiRequestCurrentTimeEvents) obj;
        return startTime == other.startTime && interval == other.interval;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, interval);
    }
}
