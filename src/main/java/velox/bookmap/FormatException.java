package velox.bookmap;

/**
 * A price that can't be formatted, e.g. for an unknown or restricted alias.
 */
public class FormatException extends RuntimeException {

    public FormatException(String message) {
        super(message);
    }
}
