package velox.bookmap;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The time zone times are shown in, and the start time of the open feed.
 */
public class TimeContext {

    private static volatile TimeZone current = TimeZone.getDefault();
    private static final List<TimeAndSalesPanel> panels = new ArrayList<>();
    private static volatile long startTimeMillis;

    public static TimeZone getCurrent() {
        return current;
    }

    public static TimeZone defaultTimeZone() {
        return current;
    }

    /**
     * Registered panels are switched to each new zone.
     */
    public static void setTimeZone(TimeZone timeZone) {
        current = timeZone;
        List<TimeAndSalesPanel> copy;
        synchronized (panels) {
            copy = new ArrayList<>(panels);
        }
        for (TimeAndSalesPanel panel : copy) {
            panel.setTimeZone(timeZone);
        }
    }

    public static void setDefaultTimeZone(TimeZone timeZone) {
        setTimeZone(timeZone);
    }

    public static void register(TimeAndSalesPanel panel) {
        synchronized (panels) {
            panels.add(panel);
        }
    }

    /**
     * Milliseconds since the epoch of the first replayed event.
     */
    public static void setStartTimeMillis(long millis) {
        startTimeMillis = millis;
    }

    public static long getStartTimeMillis() {
        return startTimeMillis;
    }
}
