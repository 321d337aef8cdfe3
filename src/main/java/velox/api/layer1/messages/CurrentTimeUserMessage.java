package velox.api.layer1.messages;

/**
 * Tells the layers that the current time has reached time, even if no data came with it.
 */
public class CurrentTimeUserMessage {
    public final long time;
    /**
     * True when events between the previous time message and this one were skipped.
     */
    public final boolean isEventsSkipped;

    public CurrentTimeUserMessage(long time) {
        this(time, false);
    }

    public CurrentTimeUserMessage(long time, boolean isEventsSkipped) {
        this.time = time;
        this.isEventsSkipped = isEventsSkipped;
    }

    @Override
    public String toString() {
        return "CurrentTimeUserMessage [time=" + time + ", isEventsSkipped=" + isEventsSkipped + "]";
    }
}
