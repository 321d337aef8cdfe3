/*
 * Decides when a column's accumulated values are reset, and keeps the reset times for the bid and
 * ask sides. Each side has a sorted set of nanosecond timestamps. getLastManualResetTime* computes
 * the latest scheduled reset from the mode (a fixed period, a daily time, or the session start)
 * and adds the result to the set. Calls such as setType, setSessionId, checkRewind and clearResets
 * empty the sets. checkSessionStart then puts the session start back when that mode is on. Boxed
 * fields may be null, and most getters replace null with a default.
 */
package velox.config.beans;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

public class ColumnResetSettings {
    /**
     * toString returns the display text, so UI lists show "At time" and the like, while name() and
     * valueOf still use the constant names.
     */
    public enum ResetType {
        AT("At time"),
        EVERY("Every"),
        SESSION_START("Session start");

        private String text;

        ResetType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * In AT mode resetPeriodNs is a time of day, and resets repeat once every day, which this
     * constant gives in nanoseconds.
     */
    private static final long RESET_PERIOD_FOR_AT_MODE = TimeUnit.DAYS.toNanos(1);
    private static final boolean DEFAULT_IS_TURNED_ON = false;
    private static final long DEFAULT_RESET_PERIOD_NS = TimeUnit.SECONDS.toNanos(60);
    private static final ResetType DEFAULT_RESET_TYPE = ResetType.EVERY;
    private static final boolean DEFAULT_RESET_ON_DOUBLE_CLICK = false;
    private static final boolean DEFAULT_IS_RESET_CONDITIONAL_ENABLED = false;
    /**
     * The only values getResetConditionalTime will return; the default is index 1, so 2500 ms.
     */
    public static final Integer[] RESET_CONDITIONAL_AVAILABLE_TIMES_MS = { 1000, 2500, 5000 };
    private static final boolean DEFAULT_IS_RESET_CONDITIONAL_BASED_ON_AGGRESSOR = true;
    private static final int DEFAULT_RESET_CONDITIONAL_TIME_MS = RESET_CONDITIONAL_AVAILABLE_TIMES_MS[1];

    /**
     * The limit checkSize enforces: when an add brings a set to 2000, the earliest time is
     * dropped, so it is back at 1999.
     */
    private static final int MAX_RESETS = 2000;

    /**
     * Boxed so that a field can be null, for example when it is absent from stored data. Most
     * getters then fall back to the DEFAULT_ constants, but getResetType does not.
     */
    private Boolean isTurnedOn;
    private Boolean resetOnDoubleClick;
    private Long resetPeriodNs;
    private ResetType resetType;
    private String sessionId = "";
    private Boolean isResetConditionalEnabled;
    private Integer resetConditionalTime;
    private Boolean isResetConditionalBasedOnAggressor;

    private Boolean isPendingResetNowBid = false;
    private Boolean isPendingResetNowAsk = false;
    /**
     * Transient, so the reset history is not serialized with the settings. The sets are sorted, so
     * last() is the latest reset and first() the earliest.
     */
    private transient ConcurrentSkipListSet<Long> manualResetsBid = new ConcurrentSkipListSet<>();
    private transient ConcurrentSkipListSet<Long> manualResetsAsk = new ConcurrentSkipListSet<>();

    /**
     * Offset added to the start of the current day in SESSION_START mode; it is also the value
     * inserted into both sets by checkSessionStart.
     */
    private long sessionStartTimeNanos;

    /**
     * Copies the settings fields and builds new sets holding the same times, so later resets on
     * one copy don't show in the other. sessionStartTimeNanos and the pending flags keep their
     * initial values.
     */
    public ColumnResetSettings(ColumnResetSettings settings) {
        super();
        this.isTurnedOn = settings.isTurnedOn;
        this.resetPeriodNs = settings.resetPeriodNs;
        this.resetType = settings.resetType;
        this.sessionId = settings.sessionId;
        this.resetOnDoubleClick = settings.resetOnDoubleClick;
        this.isResetConditionalEnabled = settings.isResetConditionalEnabled;
        this.resetConditionalTime = settings.resetConditionalTime;
        this.isResetConditionalBasedOnAggressor = settings.isResetConditionalBasedOnAggressor;
        this.manualResetsBid = new ConcurrentSkipListSet<Long>(settings.manualResetsBid);
        this.manualResetsAsk = new ConcurrentSkipListSet<Long>(settings.manualResetsAsk);
    }

    public ColumnResetSettings() {
        this.isTurnedOn = DEFAULT_IS_TURNED_ON;
        this.resetPeriodNs = DEFAULT_RESET_PERIOD_NS;
        this.resetType = DEFAULT_RESET_TYPE;
        this.manualResetsBid.clear();
        this.manualResetsAsk.clear();
        this.resetOnDoubleClick = DEFAULT_RESET_ON_DOUBLE_CLICK;
        this.isResetConditionalEnabled = DEFAULT_IS_RESET_CONDITIONAL_ENABLED;
        this.resetConditionalTime = DEFAULT_RESET_CONDITIONAL_TIME_MS;
        this.isResetConditionalBasedOnAggressor = DEFAULT_IS_RESET_CONDITIONAL_BASED_ON_AGGRESSOR;
    }

    public boolean isTurnedOn() {
        return isTurnedOn == null ? DEFAULT_IS_TURNED_ON : isTurnedOn;
    }

    public void setTurnedOn(boolean isTurnedOn) {
        this.isTurnedOn = isTurnedOn;
    }

    public long getResetPeriodNs() {
        return resetPeriodNs == null ? DEFAULT_RESET_PERIOD_NS : resetPeriodNs;
    }

    public Boolean isResetOnDoubleClick() {
        return resetOnDoubleClick == null ? DEFAULT_RESET_ON_DOUBLE_CLICK : resetOnDoubleClick;
    }

    public Boolean isResetConditionalEnabled() {
        return isResetConditionalEnabled == null ? DEFAULT_IS_RESET_CONDITIONAL_ENABLED : isResetConditionalEnabled;
    }

    public void setResetConditionalEnabled(Boolean isResetConditionalEnabled) {
        this.isResetConditionalEnabled = isResetConditionalEnabled;
    }

    public Boolean isResetConditionalBasedOnAggressor() {
        return isResetConditionalBasedOnAggressor == null ? DEFAULT_IS_RESET_CONDITIONAL_BASED_ON_AGGRESSOR : isResetConditionalBasedOnAggressor;
    }

    public void setResetConditionalBasedOnAggressor(boolean isResetConditionalBasedOnAggressor) {
        this.isResetConditionalBasedOnAggressor = isResetConditionalBasedOnAggressor;
    }

    /**
     * Returns the stored time only when it equals one of the allowed values, so null or 3000 both
     * give 2500, while 5000 stays 5000.
     */
    public Integer getResetConditionalTime() {
        for (int availlableTime : RESET_CONDITIONAL_AVAILABLE_TIMES_MS) {
            if (resetConditionalTime != null && resetConditionalTime.intValue() == availlableTime) {
                return availlableTime;
            }
        }

        return DEFAULT_RESET_CONDITIONAL_TIME_MS;
    }

    public void setResetConditionalTime(Integer resetConditionalTime) {
        this.resetConditionalTime = resetConditionalTime;
    }

    public void setResetOnDoubleClick(Boolean resetOnDoubleClick) {
        this.resetOnDoubleClick = resetOnDoubleClick;
    }

    public void setResetPeriodNs(long resetPeriodNs) {
        this.resetPeriodNs = resetPeriodNs;
    }

    public ResetType getResetType() {
        return resetType;
    }

    /**
     * Changing the mode makes the old reset times meaningless, so both sets are emptied. The
     * session start goes back in if the new mode is SESSION_START and resets are on.
     */
    public void setResetType(ResetType resetType) {
        this.resetType = resetType;
        clearResets();
    }

    /**
     * Computes the latest reset at or before curTime for the current mode. With isClampToLast it
     * never returns less than currLastResetTime, so a later manual reset is kept.
     */
    private long getLastResetTime(Long currLastResetTime, long curTime, boolean isClampToLast) {
        long lastResetTime;
        long ret;
        // A zero period or resets turned off keeps the side's current last reset, which is 0 when
        // its set is empty.
        if (resetPeriodNs == 0 || !isTurnedOn) {
            lastResetTime = currLastResetTime;
        } else if (resetType == ResetType.EVERY) {
            // Rounds down to a multiple of the period: with a 60 s period and curTime at 125 s,
            // the result is 120 s.
            lastResetTime = curTime - curTime % resetPeriodNs;
        } else if (resetType == ResetType.AT) {
            // Finds the most recent time-of-day mark: with resetPeriodNs at 9 h, day 3 plus 10 h
            // gives day 3 plus 9 h, while day 3 plus 8 h gives day 2 plus 9 h.
            lastResetTime = ((curTime - resetPeriodNs) / RESET_PERIOD_FOR_AT_MODE) * RESET_PERIOD_FOR_AT_MODE + resetPeriodNs;
        } else if (resetType == ResetType.SESSION_START) {
            // Truncates curTime to whole days counted from zero, then adds the session offset;
            // unlike AT, this can lie after curTime when the offset is later in the day.
            long startOfDayNs = TimeUnit.DAYS.toNanos(TimeUnit.NANOSECONDS.toDays(curTime));
            lastResetTime = sessionStartTimeNanos + startOfDayNs;
        } else {
            throw new IllegalStateException("Unknown state");
        }

        if (isClampToLast) {
            ret = Math.max(lastResetTime, currLastResetTime);
        } else {
            ret = lastResetTime;
        }

        return ret;
    }

    /**
     * Uses the latest stored bid reset, or 0 if there is none, as the base. The computed time is
     * recorded in the set, so each call also records history.
     */
    public long getLastManualResetTimeBid(long curTime, boolean isClampToLast) {
        long currLastResetTime = manualResetsBid.isEmpty() ? 0 : manualResetsBid.last();
        long ret = getLastResetTime(currLastResetTime, curTime, isClampToLast);
        setLastManualResetTimeBid(ret);
        return ret;
    }

    /**
     * add returns false for a time already present, so the size check runs only when the set
     * actually grew.
     */
    public void setLastManualResetTimeBid(Long lastManualReset) {
        if (manualResetsBid.add(lastManualReset)) {
            checkSize(manualResetsBid);
        }
    }

    public long getLastManualResetTimeAsk(long curTime, boolean isClampToLast) {
        long currLastResetTime = manualResetsAsk.isEmpty() ? 0 : manualResetsAsk.last();
        long ret = getLastResetTime(currLastResetTime, curTime, isClampToLast);
        setLastManualResetTimeAsk(ret);;
        return ret;
    }

    public void setLastManualResetTimeAsk(Long lastManualReset) {
        if (manualResetsAsk.add(lastManualReset)) {
            checkSize(manualResetsAsk);
        }
    };

    /**
     * Evicts only one entry, the earliest, which is enough because it runs after each single add.
     */
    private void checkSize(ConcurrentSkipListSet<Long> resets) {
        if (resets.size() >= MAX_RESETS) {
            Long minRemainingReset = resets.first();
            resets.remove(minRemainingReset);
        }
    }

    public Boolean getIsPendingResetNowBid() {
        return isPendingResetNowBid == null ? false : isPendingResetNowBid;
    }

    public void setIsPendingResetNowBid(Boolean isPendingResetNowBid) {
        this.isPendingResetNowBid = isPendingResetNowBid;
    }

    public Boolean getIsPendingResetNowAsk() {
        return isPendingResetNowAsk == null ? false : isPendingResetNowAsk;
    }

    public void setIsPendingResetNowAsk(Boolean isPendingResetNowAsk) {
        this.isPendingResetNowAsk = isPendingResetNowAsk;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * A new session invalidates all stored resets and any pending reset-now request on both sides.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        manualResetsBid.clear();
        manualResetsAsk.clear();
        isPendingResetNowAsk = false;
        isPendingResetNowBid = false;
    }

    /**
     * When time moves backward past a side's latest reset, that side's history no longer applies
     * and is cleared; the session start is then added again if needed.
     */
    public void checkRewind(long curTime) {
        long lastManualResetTimeBid = manualResetsBid.isEmpty() ? 0 : manualResetsBid.last();
        if (curTime < lastManualResetTimeBid) {
            manualResetsBid.clear();
        }

        long lastManualResetTimeAsk = manualResetsAsk.isEmpty() ? 0 : manualResetsAsk.last();
        if (curTime < lastManualResetTimeAsk) {
            manualResetsAsk.clear();
        }

        checkSessionStart();
    }

    public void clearResets() {
        manualResetsBid.clear();
        manualResetsAsk.clear();
        checkSessionStart();
    }

    /**
     * Uses isTurnedOn() rather than the field, so a null flag counts as off. The same timestamp is
     * added to both sides without a size check.
     */
    private void checkSessionStart() {
        if (resetType == ResetType.SESSION_START && isTurnedOn()) {
            manualResetsAsk.add(sessionStartTimeNanos);
            manualResetsBid.add(sessionStartTimeNanos);
        }
    }

    /**
     * Returns clones, so callers can iterate or change the result without affecting the live sets.
     */
    public Set<Long> getResets(boolean isBid) {
        return isBid ? manualResetsBid.clone() : manualResetsAsk.clone();
    }

    public void setSessionStart(long sessionStartTimeNanos) {
        this.sessionStartTimeNanos = sessionStartTimeNanos;
        checkSessionStart();
    }

    /**
     * Removes the current session-start time from both sides; a call to setSessionStart made
     * before this one changes which time is removed.
     */
    public void removeSessionStart() {
        manualResetsAsk.remove(sessionStartTimeNanos);
        manualResetsBid.remove(sessionStartTimeNanos);
    }
}
