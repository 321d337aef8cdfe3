package velox.bookmap;

/**
 * Brackets the order updates replayed after a rewind: true before them, false after.
 */
public class ReplayStateMessage implements SilentUserMessage {

    public final boolean replaying;

    public ReplayStateMessage(boolean replaying) {
        this.replaying = replaying;
    }
}
