package velox.bookmap;

/**
 * Asks the trader to show a message once per key.
 */
public class AlertMessage {
    public final String message;
    public final String key;
    public final String title;

    public AlertMessage(String message, String key, String title) {
        this.message = message;
        this.key = key;
        this.title = title;
    }
}
