package velox.bookmap;

/**
 * A time (milliseconds) at which the VWAP starts over. The session start point has no time of its
 * own: it follows the chart's session start.
 */
public class VwapResetPoint {
    private long startTime;
    private boolean sessionStart;

    public static VwapResetPoint createSessionStartPoint() {
        VwapResetPoint point = new VwapResetPoint();
        point.sessionStart = true;
        return point;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isSessionStart() {
        return sessionStart;
    }
}
