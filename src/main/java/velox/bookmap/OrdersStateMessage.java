package velox.bookmap;

/**
 * Marks the start (true) and the end (false) of an orders import.
 */
public class OrdersStateMessage implements SilentUserMessage {
    public final boolean loading;

    public OrdersStateMessage(boolean loading) {
        this.loading = loading;
    }
}
