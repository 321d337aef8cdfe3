package velox.bookmap;

/**
 * The event tree cannot answer a request in its current state (for example data that is not
 * there any more, or an alias that may not be read). The chart model it was asked for can't be
 * built, so it is a {@link DataException}.
 */
public class BookmapStateException extends DataException {
    private static final long serialVersionUID = 1L;

    public BookmapStateException(String message) {
        super(message);
    }
}
