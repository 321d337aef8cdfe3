package velox.bookmap;

/**
 * Tells the session start (nanoseconds of the day) chosen for an alias.
 */
public class SessionStartMessage {
    public final String alias;
    public final Long sessionStartNanos;

    public SessionStartMessage(String alias, Long sessionStartNanos) {
        this.alias = alias;
        this.sessionStartNanos = sessionStartNanos;
    }
}
