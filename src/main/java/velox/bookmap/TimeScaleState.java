package velox.bookmap;

/**
 * How the last painted heatmap picture was laid out, so that it can be shifted and stretched to the
 * current view until the next picture is ready.
 */
public class TimeScaleState {
    /** Start time of the picture (ns). */
    public long startTime;
    /** Time per pixel (ns). */
    public long sampleInterval;
    /** Level of the top row. */
    public int referenceIndex;
    /** Number of rows. */
    public int depthLevels;
    /** Rows kept free at the top and bottom when the picture was made. */
    public int recenterMargin;
    /** x of the timeline in the picture. */
    public int timelineX;
}
