package velox.bookmap;

/**
 * What one painted frame of a chart shows, handed to the canvas after the layers were laid out.
 */
public class RenderLoop {

    public static class FrameInfo {
        /** First and last time of the heatmap (nanoseconds). */
        public long firstTime;
        public long lastTime;
        /** Time the frame was painted for. */
        public long paintTime;
        /** Heatmap x on screen. */
        public int heatmapX;
        /** Sub-pixel shift at the left and at the right edge. */
        public float leftShift;
        public float rightShift;
        /** Rows the picture was shifted by. */
        public int shiftedRows;
        /** Whether the visible price range changed. */
        public boolean priceRangeChanged;
    }
}
