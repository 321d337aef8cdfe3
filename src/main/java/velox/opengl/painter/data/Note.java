/*
 * Mutable record of a note at a price level: its text, colors, alignment, priority, and
 * notification and sound settings. Most fields are public and volatile, so a write on one thread
 * is visible to reads on others, and a static block runs native field setup when the class loads.
 * Every constructor chains down to the full one, filling in defaults, and copy, equals and
 * hashCode all work from the same field list, which leaves out some flags and the render fields.
 */
package velox.opengl.painter.data;

import java.awt.Color;

import velox.bookmap.ColorManager;

public class Note {
    /**
     * One below Integer.MAX_VALUE, so 2147483646.
     */
    public final static int PRICE_CENTER = Integer.MAX_VALUE - 1;

    static {
        initFieldId();
    }

    public volatile int price = 0;

    public volatile boolean isNotificationEnabled;
    public volatile boolean shouldRepeatNotification;
    public volatile int delayBeforeRepeatingMs;

    /**
     * Added to price to give the notification price.
     */
    public volatile int subscribingOffset;

    public volatile boolean isNotificationInProgress;
    public volatile boolean isNotificationStarted;

    public volatile boolean isSoundNotificationEnabled;
    public volatile String soundKey;

    public volatile String note = "";
    public volatile Alignment alignment = Alignment.left;
    public volatile Color textColor = ColorManager.getInstance().getColor("bookmap.TEXT_FOREGROUND");
    public volatile Color backgroundColor = ColorManager.getInstance().getColor("bookmap.TEXT_BACKGROUND");
    public volatile String textPrice = null;
    public volatile long priority = 0;

    /**
     * These four render fields are not volatile, are set by no constructor, and are left out of
     * copy, equals and hashCode.
     */
    public boolean shouldPaintText;
    public boolean shouldExtendBackground;
    public int extendBackgrounHeight;
    public int renderExtendedStartY;

    /**
     * Full constructor that every other constructor ends in; it stores each argument as given,
     * without null checks.
     */
    public Note(int price, String note, Alignment alignment,
                Color textColor, Color backgroundColor, String textPrice, long priority,
                boolean isNotificationEnabled, boolean shouldRepeatNotification, int subscribingOffset, int delayBeforeRepeatingMs,
                boolean isNotificationInProgress, boolean isNotificationStarted, boolean isSoundNotificationEnabled, String soundKey) {
        this.price = price;
        this.note = note;
        this.alignment = alignment;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.textPrice = textPrice;
        this.priority = priority;

        this.isNotificationEnabled = isNotificationEnabled;
        this.shouldRepeatNotification = shouldRepeatNotification;
        this.delayBeforeRepeatingMs = delayBeforeRepeatingMs;
        this.subscribingOffset = subscribingOffset;

        this.isNotificationInProgress = isNotificationInProgress;
        this.isNotificationStarted = isNotificationStarted;

        this.isSoundNotificationEnabled = isSoundNotificationEnabled;
        this.soundKey = soundKey;
    }

    /**
     * Copies field by field, sharing the color and string references, while the render fields
     * start again at false and 0.
     */
    public Note(Note other) {
        this(
                other.price,
                other.note,
                other.alignment,
                other.textColor,
                other.backgroundColor,
                other.textPrice,
                other.priority,
                other.isNotificationEnabled,
                other.shouldRepeatNotification,
                other.subscribingOffset,
                other.delayBeforeRepeatingMs,
                other.isNotificationInProgress,
                other.isNotificationStarted,
                other.isSoundNotificationEnabled,
                other.soundKey
        );
    }

    public Note(int price, String note, Alignment alignment, Color textColor, Color backgroundColor) {
        // Defaults are no textPrice, priority 0, notification off and not repeating, offset 0 and
        // a 1000 ms repeat delay, but with sound enabled under a fixed default sound key.
        this(price, note, alignment, textColor, backgroundColor, null, 0, false, false, 0, 1000,
                false, false, true , "Notes notification default");
    }

    /**
     * Uses left alignment and the theme's text colors, read from ColorManager on each call.
     */
    public Note(int price, String note) {
        this(price, note, Alignment.left,
                ColorManager.getInstance().getColor("bookmap.TEXT_FOREGROUND"),
                ColorManager.getInstance().getColor("bookmap.TEXT_BACKGROUND")
        );
    }

    public Note() {
        // Price 0 with a null note, which replaces the empty-string field default.
        this(0, null);
    }

    private native static void initFieldId();

    public Note copy() {
        return new Note(this);
    }

    public int getNotificationPrice() {
        // For example price 100 with offset 5 gives 105; PRICE_CENTER plus any offset above 1
        // wraps to a negative int.
        return subscribingOffset + price;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Note other = (Note) o;

        // Compares price, the notification and sound settings, priority and all display values;
        // isNotificationInProgress and isNotificationStarted are ignored, so notes that differ
        // only in those flags are equal.
        if (price != other.price) return false;

        if (isNotificationEnabled != other.isNotificationEnabled) return false;
        if (shouldRepeatNotification != other.shouldRepeatNotification) return false;
        if (delayBeforeRepeatingMs != other.delayBeforeRepeatingMs) return false;
        if (subscribingOffset != other.subscribingOffset) return false;

        if (isSoundNotificationEnabled != other.isSoundNotificationEnabled) return false;

        if (priority != other.priority) return false;

        // Null-safe comparisons in which two nulls count as equal.
        if (soundKey != null ? !soundKey.equals(other.soundKey) : other.soundKey != null) return false;
        if (note != null ? !note.equals(other.note) : other.note != null) return false;
        // Enum constants are singletons, so comparing references is enough.
        if (alignment != other.alignment) return false;
        if (textColor != null ? !textColor.equals(other.textColor) : other.textColor != null) return false;
        if (backgroundColor != null ? !backgroundColor.equals(other.backgroundColor) : other.backgroundColor != null)
            return false;
        return textPrice != null ? textPrice.equals(other.textPrice) : other.textPrice == null;

    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal notes share a hash code.
        int result = price;
        result = 31 * result + (isNotificationEnabled ? 1 : 0);
        result = 31 * result + (shouldRepeatNotification ? 1 : 0);
        result = 31 * result + delayBeforeRepeatingMs;
        result = 31 * result + subscribingOffset;
        result = 31 * result + (isSoundNotificationEnabled ? 1 : 0);
        result = 31 * result + (soundKey != null ? soundKey.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (textColor != null ? textColor.hashCode() : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (textPrice != null ? textPrice.hashCode() : 0);
        // Folds the long priority into an int by XOR of its upper and lower 32 bits, as
        // Long.hashCode does.
        result = 31 * result + (int) (priority ^ (priority >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // For example price 100, textPrice null and note "Hi" print as [(100 | null)Hi].
        return "[(" + price + " | " + textPrice + ")" + note + "]";
    }
}
