package velox.bookmap;

/**
 * Chart model data that can't be built.
 */
public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
