package velox.bookmap;

/**
 * Moves a feed reader to the given time (nanoseconds).
 */
public class SeekMessage implements SilentUserMessage {
    public final long time;

    public SeekMessage(long time) {
        this.time = time;
    }
}
