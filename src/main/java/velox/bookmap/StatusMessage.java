package velox.bookmap;

/**
 * A line of the connection status banner over the chart; a non-null action adds a clickable icon
 * that runs it.
 */
public class StatusMessage {
    public final String text;
    public final Runnable action;

    public StatusMessage(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }
}
