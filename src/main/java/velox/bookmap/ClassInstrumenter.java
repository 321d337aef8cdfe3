package velox.bookmap;

/**
 * Preparing the classes of a strategy for the program.
 */
public class ClassInstrumenter {

    /**
     * A strategy class could not be prepared. Such an error is the program's, so it never unloads
     * the strategy.
     */
    public static class ClassInstrumentationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ClassInstrumentationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
