package velox.bookmap;

/**
 * What one painted frame of a chart shows, handed to the canvas after the layers were laid out.
 */
public class RenderLoop {

    public static class FrameInfo {
        /** First and last time of the heatmap (nanoseconds). */
        public long a;
        public long b;
        /** Time the frame was painted for. */
        public long c;
        /** Heatmap x on screen. */
        public int d;
        /** Sub-pixel shift at the left and at the right edge. */
        public float e;
        public float f;
        /** Rows the picture was shifted by. */
        public int g;
        /** Whether the visible price range changed. */
        public boolean h;
    }
}
