package velox.bookmap;

/**
 * A feed or orders file that can't be read: unknown format or cut short.
 */
public class ReplayLoadException extends Exception {

    public ReplayLoadException(String message) {
        super(message);
    }

    public ReplayLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
