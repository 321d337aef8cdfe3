package velox.config.beans;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTimeZone;

import velox.bookmap.TimeZoneDialog;

/**
 * Settings of time zone
 * Part of Settings of the application used for serialization to json file.
 * This class contains:
 * timezoneId of time zone, that belongs to chosen by user time zone
 * timeZoneType of time zone for json
 **/

public class TimeZoneSettings {
    public enum TimeZoneType{
        LOCAL,
        UTC,
        CUSTOM
    }

    /**
     * Stored values are found by these names. Changing the strings loses saved settings, while
     * renaming the fields does not.
     */
    @SerializedName (value = "timeZoneType-v1")
    private TimeZoneType timeZoneType = TimeZoneType.LOCAL;

    /**
     * Used only for CUSTOM. An id unknown to Joda makes getCustomDateTimeZone throw
     * IllegalArgumentException.
     */
    @SerializedName (value = "timezoneId-v2")
    private String customTimezoneId = "Etc/UTC";

    public TimeZoneSettings() {
    }

    /**
     * LOCAL reads the JVM default zone on every call, so its result follows changes to that
     * default. A null type throws NullPointerException at the switch.
     */
    public DateTimeZone getDateTimeZone() {
        switch (timeZoneType) {
            case LOCAL:
                return DateTimeZone.getDefault();
            case UTC:
                return DateTimeZone.forID("UTC");
            case CUSTOM:
                return getCustomDateTimeZone();
        }
        throw new IllegalStateException("Unknown zone type " + timeZoneType);
    }

    public TimeZoneType getTimeZoneType() {
        return timeZoneType;
    }

    public void setTimeZoneType(TimeZoneType timeZoneType) {
        this.timeZoneType = timeZoneType;
    }

    public void setCustomTimezoneId(String timezoneId) {
        this.customTimezoneId = timezoneId;
    }

    public String getCustomTimeZoneAsString() {
        return new TimeZoneDialog.TimeZoneItem(getCustomDateTimeZone(), null).toString();
    }

    public DateTimeZone getCustomDateTimeZone() {
        return DateTimeZone.forID(customTimezoneId);
    }
}
