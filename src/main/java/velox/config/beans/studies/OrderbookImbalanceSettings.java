/*
 * Holds the settings for an order-book imbalance study: whether it is on, which price levels it
 * covers, when and on which side sound alerts fire, and the spoken message template. The
 * no-argument constructor fills defaults through loadDefaultSettings. Several getters return a
 * default when the stored value is zero or null, so callers never see those empty values. The copy
 * constructor reads through the getters, so a copy holds the substituted defaults rather than the
 * raw zero or null fields.
 */
package velox.config.beans.studies;

public class OrderbookImbalanceSettings {

    private static final boolean DEFAULT_IS_ACTIVE = true;
    private static final int DEFAULT_NUMBER_LEVELS = 10;
    private static final int DEFAULT_EXPONENTIAL_LEVELS = 10;
    private static final int DEFAULT_SOUND_NOTIF_THRESHOLD = 50;
    private static final double DEFAULT_PERCENT_LEVELS = 0.10;
    private static final LimitMode DEFAULT_LIMIT_MODE = LimitMode.NUMBER_OF_LEVELS;

    /**
     * Placeholder tokens; the default template below uses all three, with $VALUE followed by a
     * percent sign.
     */
    public static final String VOICE_TEMPLATE_INSTRUMENT = "$INSTRUMENT";
    public static final String VOICE_TEMPLATE_SIDE = "$SIDE";
    public static final String VOICE_TEMPLATE_VALUE = "$VALUE";
    public static final String DEFAULT_VOICE_MESSAGE_TEMPLATE = "$SIDE imbalance $VALUE% at $INSTRUMENT";

    public enum LimitMode {
        ALL,
        NUMBER_OF_LEVELS,
        PERCENTAGE_OF_PRICE
    }

    public enum NotifyWhen {
        BID,
        ASK,
        BOTH
    }


    private String voiceMessageTemplate = DEFAULT_VOICE_MESSAGE_TEMPLATE;

    private boolean isActive;
    private boolean isCheckExponentialOfLevels;
    private int numberOfLevels;
    private int exponentialOfLevels;
    private int soundNotifThreshold;
    private boolean isSoundNotifEnabled;
    private double percentLevels;
    private LimitMode limitMode;
    private NotifyWhen notifyWhen;

    public OrderbookImbalanceSettings() {
        loadDefaultSettings();
    }

    /**
     * Every value is read through a getter, so a source whose soundNotifThreshold is 0 and
     * limitMode is null yields a copy holding 50 and NUMBER_OF_LEVELS. The source must be
     * non-null.
     */
    public OrderbookImbalanceSettings(OrderbookImbalanceSettings other) {
        this.isActive = other.isActive();
        this.isCheckExponentialOfLevels = other.isCheckExponentialOfLevels();
        this.isSoundNotifEnabled = other.isSoundNotifEnabled();
        this.numberOfLevels = other.getNumberOfLevels();
        this.exponentialOfLevels = other.getExponentialOfLevels();
        this.soundNotifThreshold = other.getSoundNotifThreshold();
        this.percentLevels = other.getPercentLevels();
        this.voiceMessageTemplate = other.getVoiceMessageTemplate();
        this.limitMode = other.getLimitMode();
        this.notifyWhen = other.getNotifyWhen();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }


    public boolean isCheckExponentialOfLevels() {
        return isCheckExponentialOfLevels;
    }

    public void setCheckExponentialOfLevels(boolean checkExponentialOfLevels) {
        isCheckExponentialOfLevels = checkExponentialOfLevels;
    }

    public int getNumberOfLevels() {
        return numberOfLevels;
    }

    public void setNumberOfLevels(int numberOfLevels) {
        this.numberOfLevels = numberOfLevels;
    }

    public int getExponentialOfLevels() {
        return exponentialOfLevels;
    }

    public void setExponentialOfLevels(int exponentialOfLevels) {
        this.exponentialOfLevels = exponentialOfLevels;
    }

    /**
     * Resets the listed fields and returns this for chaining. percentLevels, voiceMessageTemplate
     * and isCheckExponentialOfLevels keep their current values. On a fresh instance percentLevels
     * is still 0.0, which getPercentLevels reports as 0.10.
     */
    public OrderbookImbalanceSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        isSoundNotifEnabled = false;
        numberOfLevels = DEFAULT_NUMBER_LEVELS;
        exponentialOfLevels = DEFAULT_EXPONENTIAL_LEVELS;
        soundNotifThreshold = DEFAULT_SOUND_NOTIF_THRESHOLD;
        limitMode = DEFAULT_LIMIT_MODE;
        notifyWhen = NotifyWhen.BOTH;
        return this;
    }

    /**
     * Zero is treated as unset: a stored 0 reads back as 50, so a threshold of 0 can never be
     * observed through this getter.
     */
    public int getSoundNotifThreshold() {
        return soundNotifThreshold == 0 ? DEFAULT_SOUND_NOTIF_THRESHOLD
                                        : soundNotifThreshold;
    }

    public void setSoundNotifThreshold(int soundNotifThreshold) {
        this.soundNotifThreshold = soundNotifThreshold;
    }

    public boolean isSoundNotifEnabled() {
        return isSoundNotifEnabled;
    }

    public void setSoundNotifEnabled(boolean soundNotifEnabled) {
        isSoundNotifEnabled = soundNotifEnabled;
    }

    public String getVoiceMessageTemplate() {
        return voiceMessageTemplate;
    }

    public void setVoiceMessageTemplate(String voiceMessageTemplate) {
        this.voiceMessageTemplate = voiceMessageTemplate;
    }

    /**
     * Same zero-as-unset rule: a stored 0.0 reads back as 0.10. The comparison is exact, so any
     * other value, however small, is returned as is.
     */
    public double getPercentLevels() {
        return percentLevels == 0.0 ? DEFAULT_PERCENT_LEVELS : percentLevels;
    }

    public void setPercentLevels(double percentLevels) {
        this.percentLevels = percentLevels;
    }

    /**
     * A null stored mode, for instance after setLimitMode(null), reads back as NUMBER_OF_LEVELS
     * without altering the field.
     */
    public LimitMode getLimitMode() {
        return limitMode == null ? DEFAULT_LIMIT_MODE : limitMode;
    }

    public void setLimitMode(LimitMode limitMode) {
        this.limitMode = limitMode;
    }

    /**
     * Null reads back as BOTH; the field itself stays null.
     */
    public NotifyWhen getNotifyWhen() {
        return notifyWhen == null ? NotifyWhen.BOTH : notifyWhen;
    }

    public void setNotifyWhen(NotifyWhen notifyWhen) {
        this.notifyWhen = notifyWhen;
    }
}
