/*
 * Immutable value object: the constructor copies its twelve arguments one to one into public final
 * fields, so a reader sees one fixed snapshot, and a new layout needs a new instance.
 */
package velox.bookmap;

/**
 * Where the heatmap lies, in time and price and in pixels, for screen space painters. The part
 * right of the timeline is given separately.
 */
public class CanvasSettings {
    public final long heatmapTimeLeft;
    /**
     * Both an active and a full time width are stored; nothing here relates them, so code reading
     * them must not assume one bounds the other.
     */
    public final long heatmapActiveTimeWidth;
    public final long heatmapFullTimeWidth;
    public final int heatmapPriceBottom;
    public final int heatmapPriceHeight;
    public final int heatmapPixelsLeft;
    public final int heatmapActivePixelsWidth;
    public final int heatmapFullPixelsWidth;
    public final int heatmapPixelsBottom;
    public final int heatmapPixelsHeight;
    /**
     * The strip right of the timeline has only a horizontal left and width; no vertical bounds are
     * stored for it.
     */
    public final int rightOfTimelineLeft;
    public final int rightOfTimelineWidth;

    /**
     * Arguments follow the field order exactly, and most are adjacent ints, so swapping two of
     * them still compiles.
     */
    public CanvasSettings(long heatmapTimeLeft, long heatmapActiveTimeWidth, long heatmapFullTimeWidth,
            int heatmapPriceBottom, int heatmapPriceHeight, int heatmapPixelsLeft, int heatmapActivePixelsWidth,
            int heatmapFullPixelsWidth, int heatmapPixelsBottom, int heatmapPixelsHeight, int rightOfTimelineLeft,
            int rightOfTimelineWidth) {
        this.heatmapTimeLeft = heatmapTimeLeft;
        this.heatmapActiveTimeWidth = heatmapActiveTimeWidth;
        this.heatmapFullTimeWidth = heatmapFullTimeWidth;
        this.heatmapPriceBottom = heatmapPriceBottom;
        this.heatmapPriceHeight = heatmapPriceHeight;
        this.heatmapPixelsLeft = heatmapPixelsLeft;
        this.heatmapActivePixelsWidth = heatmapActivePixelsWidth;
        this.heatmapFullPixelsWidth = heatmapFullPixelsWidth;
        this.heatmapPixelsBottom = heatmapPixelsBottom;
        this.heatmapPixelsHeight = heatmapPixelsHeight;
        this.rightOfTimelineLeft = rightOfTimelineLeft;
        this.rightOfTimelineWidth = rightOfTimelineWidth;
    }
}
