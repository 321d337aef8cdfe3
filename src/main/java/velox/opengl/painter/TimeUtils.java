package velox.opengl.painter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import velox.api.layer1.annotations.DontObfuscate;
import velox.api.layer1.common.Log;

@DontObfuscate
public class TimeUtils {
    static {
        init();
    }

    private native static void init();

    /**
     * Calling this forces class initialization, which runs the native init.
     */
    public static void ensureLoaded() {}

    /**
     * Input is in nanoseconds. "#MICROS" is replaced by micros within the second and "#NANOSECON"
     * by nanos within the second, zero-padded to 6 and 9 digits. For example, 1000123456789 gives
     * 123456 and 123456789, and 1000000005000 gives 000005 and 000005000.
     */
    public static String formatDate(long timeInNanos, String format, String timeZone) {
        // Any failure, such as a bad pattern, is logged and returns a placeholder instead of
        // throwing.
        try {
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        Date date = new Date(timeInNanos / 1000000L);
        return dateFormat.format(date).
                replace("#MICROS", String.format(Locale.ROOT, "%06d", (timeInNanos / 1000) % 1000000)).
                replace("#NANOSECON", String.format(Locale.ROOT, "%09d", timeInNanos % 1000000000));
        } catch (Throwable e) {
            Log.error("Failed to format date", e);
            return "<ERROR, SEE LOG>";
        }
    }
}
