package velox.bookmap;

/**
 * How the last painted heatmap picture was laid out, so that it can be shifted and stretched to the
 * current view until the next picture is ready.
 */
public class TimeScaleState {
    /** Start time of the picture (ns). */
    public long a;
    /** Time per pixel (ns). */
    public long b;
    /** Level of the top row. */
    public int c;
    /** Number of rows. */
    public int d;
    /** Rows kept free at the top and bottom when the picture was made. */
    public int e;
    /** x of the timeline in the picture. */
    public int f;
}
