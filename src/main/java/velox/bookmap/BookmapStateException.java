package velox.bookmap;

/**
 * The event tree cannot answer a request in its current state (for example data that is not
 * there any more, or an alias that may not be read).
 */
public class BookmapStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public BookmapStateException(String message) {
        super(message);
    }
}
