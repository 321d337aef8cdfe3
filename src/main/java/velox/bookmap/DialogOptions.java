package velox.bookmap;

/**
 * An exception carrying how the error dialog presents it: the severity and the message shown
 * above the report. GlobalExceptionHandler looks for it in the cause chain.
 */
public class DialogOptions extends RuntimeException {

    public enum ErrorSeverity {
        /**
         * Reported with a warning icon; the user may stop further reports of such errors.
         */
        MINOR(true),
        DEFAULT(false),
        ERROR(false),
        FAILURE(false);

        private final boolean suppressible;

        ErrorSeverity(boolean suppressible) {
            this.suppressible = suppressible;
        }

        /**
         * True for the severities whose reports the user may suppress in the error dialog.
         */
        public boolean isFatal() {
            return suppressible;
        }
    }

    private final ErrorSeverity severity;

    public DialogOptions(String message, ErrorSeverity severity, Throwable cause) {
        super(message, cause);
        this.severity = severity;
    }

    public ErrorSeverity getSeverity() {
        return severity;
    }

    /**
     * Hands the error to the installed uncaught exception handler, which shows the error dialog.
     */
    public static void reportError(Throwable error) {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(thread, error);
        } else {
            thread.getThreadGroup().uncaughtException(thread, error);
        }
    }

    /**
     * Reports the error with the message shown above its report.
     */
    public static void showError(Throwable error, String message) {
        reportError(new DialogOptions(message, ErrorSeverity.ERROR, error));
    }
}
