package velox.api.layer1.messages.indicators;

/**
 * Dash pattern (a 16-bit mask, each bit repeated multiplier times) and width of an indicator's
 * main line and of its part right of the timeline.
 */
public class IndicatorLineStyle {
    public static final IndicatorLineStyle DEFAULT = new IndicatorLineStyle((short) 0xFFFF, (short) 1, 3,
            (short) 0xFFFF, (short) 1, 3);

    public final short mainLineStyleMask;
    public final short mainLineStyleMultiplier;
    public final int mainLineWidth;
    public final short rightLineStyleMask;
    public final short rightLineStyleMultiplier;
    public final int rightLineWidth;

    public IndicatorLineStyle(short mainLineStyleMask, short mainLineStyleMultiplier, int mainLineWidth,
            short rightLineStyleMask, short rightLineStyleMultiplier, int rightLineWidth) {
        this.mainLineStyleMask = mainLineStyleMask;
        this.mainLineStyleMultiplier = mainLineStyleMultiplier;
        this.mainLineWidth = mainLineWidth;
        this.rightLineStyleMask = rightLineStyleMask;
        this.rightLineStyleMultiplier = rightLineStyleMultiplier;
        this.rightLineWidth = rightLineWidth;
    }
}
