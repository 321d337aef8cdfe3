package velox.api.layer0.data;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Defines a user indicator sent by a data module: its id and name, the instrument it belongs to,
 * how its line is drawn on the main chart and on the right panel, its icon, and the format of its
 * values (null for the default format).
 */
public class IndicatorDefinitionUserMessage {
    public final int id;
    public final String indicatorName;
    public final String alias;
    public final short mainLineStyleMask;
    public final short mainLineStyleMultiplier;
    public final int mainLineWidth;
    public final Color lineColor;
    public final short rightLineStyleMask;
    public final short rightLineStyleMultiplier;
    public final int rightLineWidth;
    public final BufferedImage icon;
    public final int iconOffsetX;
    public final int iconOffsetY;
    public final boolean showOnMainChart;
    public final String valueFormat;

    public IndicatorDefinitionUserMessage(int id, String indicatorName, String alias, short mainLineStyleMask,
            short mainLineStyleMultiplier, int mainLineWidth, Color lineColor, short rightLineStyleMask,
            short rightLineStyleMultiplier, int rightLineWidth, BufferedImage icon, int iconOffsetX,
            int iconOffsetY, boolean showOnMainChart, String valueFormat) {
        this.id = id;
        this.indicatorName = indicatorName;
        this.alias = alias;
        this.mainLineStyleMask = mainLineStyleMask;
        this.mainLineStyleMultiplier = mainLineStyleMultiplier;
        this.mainLineWidth = mainLineWidth;
        this.lineColor = lineColor;
        this.rightLineStyleMask = rightLineStyleMask;
        this.rightLineStyleMultiplier = rightLineStyleMultiplier;
        this.rightLineWidth = rightLineWidth;
        this.icon = icon;
        this.iconOffsetX = iconOffsetX;
        this.iconOffsetY = iconOffsetY;
        this.showOnMainChart = showOnMainChart;
        this.valueFormat = valueFormat;
    }
}
