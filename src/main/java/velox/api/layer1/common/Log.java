/*
 * Static logging front end: every level-specific call goes through log or logFree, which compare
 * the line's level with the current threshold and hand allowed lines to one listener. Threshold
 * and listener are volatile statics, so a change made on one thread is seen by logging threads
 * without locking. Until setListener is called, lines are printed to standard output.
 */
package velox.api.layer1.common;

/**
 * Program-wide log. Each line that the current level allows goes to the listener set with
 * {@link #setListener}; until one is set, lines are printed to the console.
 */
public class Log {

    /**
     * The numbers set the order that allows compares, so a threshold lets through its own level
     * and every higher one, and NO_LOG (7) as threshold blocks every line.
     */
    public enum LogLevel {
        TRACE(1), DEBUG(2), INFO(3), TRADING(4), WARN(5), ERROR(6), NO_LOG(7);

        private final int value;

        private LogLevel(int value) {
            this.value = value;
        }

        /**
         * Maps 1..7 to TRACE..NO_LOG.
         */
        public static LogLevel fromInt(int value) {
            // Linear search over the seven constants: fromInt(4) returns TRADING, while 0 or 8
            // throws IllegalArgumentException.
            for (LogLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            throw new IllegalArgumentException("Unknown log level " + value);
        }

        /**
         * True when a line of the given level is written while this level is set.
         */
        public boolean allows(LogLevel level) {
            // With INFO (3) set, WARN (5) passes since 5 >= 3, while DEBUG (2) does not; a line
            // marked NO_LOG is never written, whatever the threshold.
            return level != NO_LOG && level.value >= value;
        }
    }

    public interface LogListener {
        void log(LogLevel level, String tag, String msg, Throwable t);
    }

    /**
     * Starts at INFO, so trace and debug lines are dropped until the level is lowered.
     */
    private static volatile LogLevel logLevel = LogLevel.INFO;

    private static volatile LogListener listener = (level, tag, msg, t) -> {
        // A null tag is left out rather than printed as brackets: tag "net" gives "INFO: [net]
        // connected", no tag gives "INFO: connected".
        System.out.println(level + ": " + (tag == null ? "" : "[" + tag + "] ") + msg);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    };

    /**
     * Replaces the console printer; passing null would make every allowed line throw a
     * NullPointerException in log.
     */
    public static void setListener(LogListener listener) {
        Log.listener = listener;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    private static void log(LogLevel level, String tag, String msg, Throwable t) {
        if (logLevel.allows(level)) {
            listener.log(level, tag, msg, t);
        }
    }

    /**
     * Joins the parts with spaces; the string is built only when the level is allowed.
     */
    private static void logFree(LogLevel level, Object... parts) {
        if (logLevel.allows(level)) {
            StringBuilder text = new StringBuilder();
            // Each part goes through StringBuilder.append(Object), so a null part shows as the
            // text null; parts "x" and 5 give "x 5".
            for (Object part : parts) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part);
            }
            listener.log(level, null, text.toString(), null);
        }
    }

    public static void trace(String msg) {
        log(LogLevel.TRACE, null, msg, null);
    }

    public static void trace(String tag, String msg) {
        log(LogLevel.TRACE, tag, msg, null);
    }

    public static void trace(String msg, Throwable t) {
        log(LogLevel.TRACE, null, msg, t);
    }

    public static void traceFree(Object... parts) {
        logFree(LogLevel.TRACE, parts);
    }

    public static void debug(String msg) {
        log(LogLevel.DEBUG, null, msg, null);
    }

    public static void debug(String tag, String msg) {
        log(LogLevel.DEBUG, tag, msg, null);
    }

    public static void debug(String msg, Throwable t) {
        log(LogLevel.DEBUG, null, msg, t);
    }

    public static void debugFree(Object... parts) {
        logFree(LogLevel.DEBUG, parts);
    }

    public static void info(String msg) {
        log(LogLevel.INFO, null, msg, null);
    }

    public static void info(String tag, String msg) {
        log(LogLevel.INFO, tag, msg, null);
    }

    public static void info(String msg, Throwable t) {
        log(LogLevel.INFO, null, msg, t);
    }

    public static void infoFree(Object... parts) {
        logFree(LogLevel.INFO, parts);
    }

    public static void trade(String msg) {
        log(LogLevel.TRADING, null, msg, null);
    }

    public static void tradeFree(Object... parts) {
        logFree(LogLevel.TRADING, parts);
    }

    public static void warn(String msg) {
        log(LogLevel.WARN, null, msg, null);
    }

    public static void warn(String msg, Throwable t) {
        log(LogLevel.WARN, null, msg, t);
    }

    public static void warn(String tag, String msg, Throwable t) {
        log(LogLevel.WARN, tag, msg, t);
    }

    public static void warnFree(Object... parts) {
        logFree(LogLevel.WARN, parts);
    }

    public static void error(String msg) {
        log(LogLevel.ERROR, null, msg, null);
    }

    public static void error(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg, null);
    }

    public static void error(String msg, Throwable t) {
        log(LogLevel.ERROR, null, msg, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        log(LogLevel.ERROR, tag, msg, t);
    }
}
