/*
 * Holds candlestick display settings with two separate intervals, one used normally and one used
 * while nanobars are active. The transient isNanobarsActive flag picks which of the two
 * getInterval and setInterval read and write, so callers set that flag before either call. The
 * interval and mode getters return defaults when the stored value is null, and
 * loadDefaultSettings, run by the no-arg constructor, resets every non-transient field.
 */
package velox.config.beans.studies;

import velox.bookmap.CandleInterval;

public class CandleSticksSettings {

    public static enum CandlestickMode {
        TRADES,
        BBO_HIGH_BID_LOW_ASK,
        BBO_HIGH_ASK_LOW_BID,
    }

    private static final boolean DEFAULT_IS_ACTIVE = false;
    private static final int DEFAULT_BAR_WIDTH = 30;
    /**
     * Both default intervals are the duration of CandleInterval's one-minute interval.
     */
    private static final long DEFAULT_INTERVAL_DEFAULT = CandleInterval.INTERVAL_1_MIN.getDuration();
    private static final long DEFAULT_INTERVAL_NANOBARS = CandleInterval.INTERVAL_1_MIN.getDuration();
    private static final CandlestickMode DEFAULT_MODE = CandlestickMode.TRADES;
    private static final boolean DEFAULT_SHOW_TOTAL_VWAP = false;
    private static final boolean DEFAULT_SHOW_BID_ASK_VWAP = false;

    private boolean isActive;
    private int barWidth;
    /**
     * Boxed so a missing value can be held as null; the getters then fall back to the defaults.
     */
    private Long intervalDefault;
    private Long intervalNanobars;
    private CandlestickMode mode;
    private boolean isShowTotalVwap;
    private boolean isShowBidAskVwap ;

    /**
     * Marked transient, so serializers that honour the modifier skip it; the copy constructor does
     * not take it over either, so a copy starts with false.
     */
    private transient boolean isNanobarsActive = false;

    public CandleSticksSettings() {
        loadDefaultSettings();
    }

    public CandleSticksSettings(CandleSticksSettings settings) {
        // Copies through the getters, so null intervals or a null mode in the source arrive here
        // as defaults.
        this.isActive = settings.isActive();
        this.barWidth = settings.getBarWidth();
        this.intervalDefault = settings.getIntervalDefault();
        this.intervalNanobars = settings.getIntervalNanobars();
        this.mode = settings.getMode();
        this.isShowTotalVwap = settings.isShowTotalVwap();
        this.isShowBidAskVwap = settings.isShowBidAskVwap();
    }

    public CandleSticksSettings loadDefaultSettings() {
        isActive = DEFAULT_IS_ACTIVE;
        barWidth = DEFAULT_BAR_WIDTH;
        intervalDefault = DEFAULT_INTERVAL_DEFAULT;
        intervalNanobars = DEFAULT_INTERVAL_NANOBARS;
        mode = DEFAULT_MODE;
        isShowTotalVwap = DEFAULT_SHOW_TOTAL_VWAP;
        isShowBidAskVwap = DEFAULT_SHOW_BID_ASK_VWAP;
        return this;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public Long getIntervalDefault() {
        return intervalDefault == null ? DEFAULT_INTERVAL_DEFAULT : intervalDefault;
    }

    public void setIntervalDefault(Long intervalDefault) {
        this.intervalDefault = intervalDefault;
    }

    public Long getIntervalNanobars() {
        return intervalNanobars == null ? DEFAULT_INTERVAL_NANOBARS : intervalNanobars;
    }

    public void setIntervalNanobars(Long intervalNanobars) {
        this.intervalNanobars = intervalNanobars;
    }

    public long getInterval() {
        // Unboxing cannot meet null because both getters substitute a default. Example: with
        // nanobars active and intervalNanobars 5000, this returns 5000 whatever intervalDefault
        // holds.
        return isNanobarsActive ? getIntervalNanobars() : getIntervalDefault();
    }

    public void setInterval(long value) {
        if (isNanobarsActive) {
            setIntervalNanobars(value);
        } else {
            setIntervalDefault(value);
        }
    }

    public boolean isNanobarsActive() {
        return isNanobarsActive;
    }

    public void setNanobarsActive(boolean isNanobarsActive) {
        this.isNanobarsActive = isNanobarsActive;
    }

    public CandlestickMode getMode() {
        return mode == null ? CandlestickMode.TRADES : mode;
    }

    public void setMode(CandlestickMode mode) {
        this.mode = mode;
    }

    public boolean isShowTotalVwap() {
        return isShowTotalVwap;
    }

    public void setShowTotalVwap(boolean isShowTotalVwap) {
        this.isShowTotalVwap = isShowTotalVwap;
    }

    public boolean isShowBidAskVwap() {
        return isShowBidAskVwap;
    }

    public void setShowBidAskVwap(boolean isShowBidAskVwap) {
        this.isShowBidAskVwap = isShowBidAskVwap;
    }


}
