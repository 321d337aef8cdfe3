package velox.bookmap;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Times as the user sees them: in the time zone chosen under Settings, Time zone.
 */
public class TimeZoneUtils {

    public static TimeZone getTimeZone() {
        return SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone();
    }

    /**
     * Moves a time of day, given as any instant with that time, to today in the display zone, so
     * that the zone's current offset applies when it is shown.
     */
    public static long toDisplayMillis(long millis) {
        DateTimeZone zone = DateTimeZone.forTimeZone(getTimeZone());
        return new LocalTime(millis, zone).toDateTimeToday(zone).getMillis();
    }
}
