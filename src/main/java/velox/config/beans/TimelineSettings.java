package velox.config.beans;

import com.google.gson.annotations.SerializedName;

/*
 * Settings of time line are stored in this bean. Settings of both static and dynamic timeLine mode
 */
public class TimelineSettings {

    /**
     * Boolean.TRUE is unboxed here to true.
     */
    private static final boolean DEFAULT_STATIC_TIMELINE_MODE = Boolean.TRUE;

    private static final double DEFAULT_INITIAL_POSITION_STATIC_TIMELINE = 0.9;

    // true if time line works in static mode

    private boolean staticTimeLine;

    // used in static mode (defines which vertical line on time axis should be static)

    @SerializedName(value = "staticPosition", alternate = "staticPositon")
    private double staticPosition;

    /**
     * Leaves static mode false and position 0.0. Call loadDefaultSettings to get static mode at
     * 0.9.
     */
    public TimelineSettings() {}

    /**
     * A null source throws NullPointerException.
     */
    public TimelineSettings(TimelineSettings source) {
        this.staticTimeLine = source.isStaticTimeLine();
        this.staticPosition = source.getStaticPosition();
    }

    public boolean isStaticTimeLine() {
        return staticTimeLine;
    }

    public void setStaticTimeLine(boolean isStaticTimeline) {
        staticTimeLine = isStaticTimeline;
    }

    public double getStaticPosition() {
        return staticPosition;
    }

    public void setStaticPosition(double staticPosition) {
        this.staticPosition = staticPosition;
    }

    /**
     * Returns this, so new TimelineSettings().loadDefaultSettings() yields a ready instance.
     */
    public TimelineSettings loadDefaultSettings() {
        this.staticTimeLine = DEFAULT_STATIC_TIMELINE_MODE;
        this.staticPosition = DEFAULT_INITIAL_POSITION_STATIC_TIMELINE;
        return this;
    }

}
