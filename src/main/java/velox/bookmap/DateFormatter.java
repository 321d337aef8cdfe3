/*
 * Turns an optional epoch-millisecond timestamp into display text: null gives an empty string,
 * otherwise the instant is placed in the configured Joda time zone and printed with the supplied
 * formatter.
 */
package velox.bookmap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

import velox.config.beans.TimeZoneSettings;

public class DateFormatter {

    public static String format(Long createdTime, TimeZoneSettings timeZoneSettings,
        DateTimeFormatter dateFormatter) {
        String createdTimeStr = "";
        if (createdTime != null) {
            DateTime createdDateTime = new DateTime(createdTime, timeZoneSettings.getDateTimeZone());
            createdTimeStr = dateFormatter.print(createdDateTime);
        }
        return createdTimeStr;
    }

}
