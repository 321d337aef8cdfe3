/*
 * Draws an indicator value as a vertical rounded bar, 14 pixels wide and centered in a fixed
 * 60-pixel column, with the value and name labels stacked below it. buildContent sets the starting
 * 150-pixel layout and the bar width. resize later recomputes only the parts that depend on
 * height, so buildContent must run first. paintComponent draws the track and then the fill: rising
 * from the bottom in default mode, or growing up or down from the bar's middle in symmetric mode.
 * It clamps currentValue under valueLock and stores the clamped value back.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.config.beans.BookmapBottomPanelSettings;

public class VerticalBarWidget extends IndicatorWidget {

    /**
     * Top of the value label; the name label sits 20 pixels below it.
     */
    private int labelY;
    private int barWidth;
    private int barHeight;

    public VerticalBarWidget(WidgetActionHandler actionHandler, WidgetModeSetter widgetModeSetter, Layer1ApiUserMessageModifyIndicator add,
              BookmapBottomPanelSettings m, String name, double minValue, Double maxValue) {
        super(actionHandler, widgetModeSetter, add, m, BookmapBottomPanelSettings.WidgetType.VERTICAL_BAR,
                name, minValue, maxValue);

        // Height limits come from settings, but the maximum is capped at 400 and the minimum
        // raised to at least 38.
        maxHeight = Math.min(400, parseIntSetting("widget.bar.height.max", 400));
        minHeight = Math.max(38, parseIntSetting("widget.bar.height.min", 38));

        minWidth = 60;
        maxWidth = 60;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);


        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


        g.setColor(backgroundColor);

        // Starting at x 23, the 14-pixel bar leaves 23 pixels on each side of the 60-pixel widget.
        g.fillRoundRect(23, 5, barWidth, barHeight, 10, 10);
        g.setColor(labelColor);

        switch (displayInfo.type) {
            case SYMMETRIC:
                double zeroPoint = displayInfo.centerValue;

                if (indicator.graphType == Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY) {
                    zeroPoint *= primaryScale;
                }

                // Nothing is drawn when the center lies outside the value range
                if (zeroPoint < minValue || zeroPoint > maxValue) {
                    return;
                }

                RoundRectangle2D cap = null;
                Rectangle2D.Double body = null;

                int capRectHeight;
                int rectHeight;
                synchronized (valueLock) {
                    if (currentValue < zeroPoint) {
                        // Negated bounds clamp the value between the minimum and the center
                        currentValue = -clamp(-zeroPoint, -minValue, -currentValue);
                        // The distance from the center to the minimum fills half the bar, drawn
                        // downward from the middle. For bar height 100, range -10..10, center 0
                        // and value -4, this gives round(0.5 * 100 * 4 / 10) = 20 pixels.
                        capRectHeight = (int) Math
                                .round(0.5 * Math.abs(barHeight * (zeroPoint - currentValue) / (zeroPoint - minValue)));

                        cap = new RoundRectangle2D.Double(23, 5 + barHeight / 2, barWidth, capRectHeight, 10, 10);
                        body = new Rectangle2D.Double(23, 5 + barHeight / 2, barWidth, capRectHeight / 2);
                    } else {
                        currentValue = clamp(zeroPoint, maxValue, currentValue);
                        rectHeight = (int) Math
                                .round(0.5 * Math.abs(barHeight * (currentValue - zeroPoint) / (maxValue - zeroPoint)));
                        // Above the center the fill rises from the middle: it starts rectHeight
                        // pixels above y 5 + barHeight / 2 and ends there.
                        cap = new RoundRectangle2D.Double(23, 5 + barHeight / 2 - rectHeight, barWidth, rectHeight, 10, 10);
                        body = new Rectangle2D.Double(23, 5 + barHeight / 2 - rectHeight / 2, barWidth, rectHeight / 2);
                    }
                }

                // The plain rectangle squares off the rounded end that touches the center
                Area capArea = new Area(cap);
                Area bodyArea = new Area(body);
                capArea.add(bodyArea);
                g2d.fill(capArea);
                break;
            case DEFAULT:
                int filledHeight;
                synchronized (valueLock) {
                    currentValue = clamp(minValue, maxValue, currentValue);
                    filledHeight = (int) Math.round(Math.abs(barHeight * (currentValue - minValue) /
                            (maxValue - minValue)));
                }
                // The fill is anchored at the bottom; for example bar height 100 and value 30 in
                // 0..100 put its top at y 75.
                g.fillRoundRect(23, 5 + barHeight - filledHeight, barWidth, filledHeight, 10, 10);
                break;
            default:
                throw new IllegalStateException("Unknown display info type: " + displayInfo.type);
        }

    }


    @Override
    public void buildContent() {
        widgetHeight = 150;
        widgetWidth = 60;

        // For height 150 this gives labelY 110, bar width 14 and bar height 100: 10 pixels of
        // margin plus two 20-pixel label rows.
        labelY = widgetHeight - 20 - 20;
        barWidth = widgetWidth - 46;
        barHeight = widgetHeight - 10 - 20 - 20;

        assert barWidth > 0 && barHeight > 0;

        setPreferredSize(new Dimension(widgetWidth, widgetHeight));
    }

    @Override
    public void resize(int width, int height) {
        this.widgetHeight = height;

        labelY = widgetHeight - 20 - 20;
        // Bar width is kept from buildContent. At heights of 50 or less barHeight is not positive,
        // so the method logs and returns after labelY and barHeight have changed, leaving the
        // labels and the preferred size as they were.
        barHeight = widgetHeight - 10 - 20 - 20;

        if (barWidth <= 0 || barHeight <= 0) {
            Log.warn("Widgets wrong size " + barWidth + " " + barHeight);
            return;
        }

        valueLabel.setBounds(0, labelY, widgetWidth, 20);
        nameLabel.setBounds(0, labelY + 20, widgetWidth, 20);

        this.setPreferredSize(new Dimension(60, widgetHeight));
    }
}
