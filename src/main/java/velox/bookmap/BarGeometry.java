/*
 * Splits a pixel span into barCount equal bars with an optional 1-pixel gap, and converts between
 * bar indices and pixel offsets. For example, width 200 with 10 bars and spacing on gives padding
 * 1 and barWidth (200 - 9) / 10 = 19.1, so index 3 starts at 60 and centers at 69.
 */
package velox.bookmap;

public class BarGeometry {
    private float barWidth;
    private int padding;

    private BarGeometry(int width, int barCount, int padding) {
        this.padding = padding;
        this.barWidth = (float) (width - padding * (barCount - 1)) / (float) barCount;
    }

    public BarGeometry(ToggleFlag spacing, int width, int barCount) {
        // Padding is 1 only when spacing is enabled and each bar gets at least 11 pixels; barCount
        // must be non-zero because width / barCount is integer division.
        this(width, barCount, width / barCount >= 11 && spacing.getEnabled() ? 1 : 0);
    }

    public float getBarWidth() {
        return barWidth;
    }

    public int getBarWidthInt() {
        return (int) barWidth;
    }

    public int indexToPixel(double index) {
        return (int)((barWidth + padding) * index);
    }

    public long indexToPixelLong(double index) {
        return (long)((barWidth + padding) * index);
    }

    public int indexToCenter(double index) {
        return (int)(indexToPixel(index) + barWidth / 2.0f);
    }

    public long indexToCenterLong(double index) {
        return (long)(indexToPixelLong(index) + barWidth / 2.0f);
    }

    public int barEnd(int index) {
        return indexToPixel(index + 1) - padding - 1;
    }

    public int pixelToIndex(int pixel) {
        return (int)(pixel / (barWidth + padding));
    }

    public int centeredX(int index, int w) {
        return (int)(indexToPixel(index) + (barWidth - w) / 2.0f);
    }

}
