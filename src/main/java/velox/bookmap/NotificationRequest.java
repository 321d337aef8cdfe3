/*
 * Immutable notification request for a price, holding a name, id, trigger price, side, repeat
 * settings and an optional sound key. Two convenience constructors fill it from a Note. equals and
 * hashCode rest on price, name and id only.
 */
package velox.bookmap;

import org.apache.commons.lang3.StringUtils;

import velox.opengl.painter.data.Note;

public class NotificationRequest implements InjectionMessageBase {

    private final boolean buy;

    /**
     * Always the negation of buy, so exactly one of isBuy and isSell is true.
     */
    private final boolean sell;

    private final boolean fireOnce;

    private final int price;

    private final int notificationPrice;

    private final boolean repeat;

    private final int delayMs;

    private final String name;

    private final String soundKey;

    private final Integer id;

    public NotificationRequest(
            Integer id,
            String name,
            int price,
            int notificationPrice,
            boolean buy,
            boolean repeat,
            int delayMs,
            String soundKey,
            boolean fireOnce) {
        this.buy = buy;
        sell = !buy;
        this.price = price;
        this.notificationPrice = notificationPrice;
        this.repeat = repeat;
        this.delayMs = delayMs;
        this.name = name;
        this.soundKey = soundKey;
        this.id = id;
        this.fireOnce = fireOnce;
    }

    /**
     * The side comes from the caller and fireOnce is false. The sound key is kept only when the
     * note has sound enabled, otherwise it is null.
     */
    public NotificationRequest(Integer id, String name, Note note, boolean buy) {
        this(
                id,
                name,
                note.price,
                note.getNotificationPrice(),
                buy,
                note.shouldRepeatNotification,
                note.delayBeforeRepeatingMs,
                note.isSoundNotificationEnabled ? note.soundKey : null,
                false);
    }

    /**
     * Fixes buy to false, so these requests are always sell-side; fireOnce comes from the caller.
     */
    public NotificationRequest(boolean fireOnce, Integer id, String name, Note note) {
        this(
                id,
                name,
                note.price,
                note.getNotificationPrice(),
                false,
                note.shouldRepeatNotification,
                note.delayBeforeRepeatingMs,
                note.isSoundNotificationEnabled ? note.soundKey : null,
                fireOnce);
    }

    public boolean isBuy() {
        return buy;
    }

    public boolean isSell() {
        return sell;
    }

    public int getPrice() {
        return price;
    }

    public int getNotificationPrice() {
        return notificationPrice;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public String getName() {
        return name;
    }

    public String getSoundKey() {
        return soundKey;
    }

    /**
     * True only for a non-null, non-empty key, so the null stored when sound is disabled reads as
     * no sound.
     */
    public boolean hasSound() {
        return StringUtils.isNotEmpty(soundKey);
    }

    public Integer getId() {
        return id;
    }

    public boolean isFireOnce() {
        return fireOnce;
    }

    /**
     * Side, notification price, repeat, delay, sound and fireOnce are ignored. A buy and a sell
     * request with the same price, name and id are therefore equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NotificationRequest that = (NotificationRequest) obj;
        if (price != that.price) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        return id != null ? id.equals(that.id) : that.id == null;
    }

    /**
     * Uses the same three fields as equals. For example, price 5 with null name and id gives 5 *
     * 31 * 31 = 4805.
     */
    @Override
    public int hashCode() {
        int result = price;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
