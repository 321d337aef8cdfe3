/*
 * Draws an indicator value as a 270-degree ring gauge with its gap at the bottom, and places the
 * value and name labels inside or below the ring. The constructor sets size limits, which a
 * setting can scale. resize derives the ring diameter and the label bounds from the given width.
 * paintComponent draws the track arc and then a value arc read from currentValue under valueLock:
 * in default mode it grows clockwise from the lower left, and in symmetric mode it grows from the
 * top toward the side of the center value.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.config.beans.BookmapBottomPanelSettings;

public class CircleWidget extends IndicatorWidget {

    /**
     * Six pixels wide with round caps; both the track arc and the value arc use it.
     */
    private static final BasicStroke ARC_STROKE = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);

    /**
     * Side of the square the arcs are drawn in; only resize sets it, so it stays 0 until resize
     * runs.
     */
    private int diameter;

    public CircleWidget(WidgetActionHandler actionHandler, WidgetModeSetter widgetModeSetter, Layer1ApiUserMessageModifyIndicator add,
              BookmapBottomPanelSettings m, String name, double minValue, Double maxValue) {
        super(actionHandler, widgetModeSetter, add, m, BookmapBottomPanelSettings.WidgetType.CIRCLE,
                name, minValue, maxValue);

        // The upper size limits are the lower limits times this factor, so the default 3.0 turns
        // 65 by 50 into 195 by 150; an unparsable setting keeps 3.0.
        double mult = 3.0;
        if (SettingsStore.hasSetting("widget.circle.mult")) {
            String st = SettingsStore.getSetting("widget.circle.mult");
            try {
                mult = Double.parseDouble(st);
            } catch (Exception ignored) {
                Log.warn("cannot parse 'widget.circle.mult: " +
                        st);
            }
        }

        minHeight = Math.max(65, parseIntSetting("widget.circle.height.min", 65));
        minWidth = Math.max(50, parseIntSetting("widget.circle.width.min", 50));

        maxWidth = (int) Math.round(minWidth * mult);
        maxHeight = (int) Math.round(minHeight * mult);

    }

    @Override
    public void buildContent() {
        widgetHeight = 65;
        widgetWidth = 50;

        setPreferredSize(new Dimension(widgetWidth, widgetHeight));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 225 degrees is the lower left; the track sweeps 270 degrees clockwise to the lower
        // right, leaving the bottom quarter open.
        int angleStart = 90 + 135;


        g2d.setColor(backgroundColor);

        g2d.setStroke(ARC_STROKE);
        g2d.drawArc(5, 5, diameter, diameter, angleStart, -270);

        g2d.setColor(labelColor);

        switch (displayInfo.type) {
            case SYMMETRIC:
                double zeroPoint = displayInfo.centerValue;

                if (indicator.graphType == Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY) {
                    zeroPoint *= primaryScale;
                }

                double usedVal;
                synchronized (valueLock) {
                    usedVal = clamp(minValue, maxValue, currentValue);
                }

                int range = 270;

                double diff;
                if (currentValue < zeroPoint) {
                    diff = -minValue + zeroPoint;
                } else {
                    diff = maxValue - zeroPoint;
                }

                // Arc grows from the top in either direction depending on the side of the center
                int start = 90;

                // Half the sweep (135 degrees) stands for the full distance from the center to the
                // bound on the value's side. For range -10..10, center 0 and value 5, round(135 *
                // -5 / 10) = -67, a clockwise arc to the right; values below the center give
                // positive, counterclockwise arcs. Arcs shorter than 3 degrees are dropped.
                int arcAngle = (int) Math.round(range / 2 * (zeroPoint - usedVal) / diff);
                if (arcAngle > -3 && arcAngle < 3) {
                    arcAngle = 0;
                }
                g2d.drawArc(5, 5, diameter, diameter, start, arcAngle);

                break;
            case DEFAULT:
                synchronized (valueLock) {
                    usedVal = clamp(minValue, maxValue, currentValue);
                }

                // The fraction of the range, capped at 1, times 270; for example 50 in 0..100
                // gives 135 degrees, which ends straight up.
                int valueAngle = (int) Math.round(
                        Math.abs(270 * Math.min(1.0, (usedVal - minValue) / (maxValue - minValue))));
                g2d.drawArc(5, 5, diameter, diameter, angleStart, -valueAngle);
                break;
            default:
                throw new IllegalArgumentException("Unknown display type: " + displayInfo.type);
        }
    }

    @Override
    public void resize(int width, int height) {
        this.widgetWidth = width;
        this.widgetHeight = height;

        // Leaves five pixels of margin on each side, matching the arc origin at (5, 5).
        diameter = widgetWidth - 10;

        valueLabel.setBounds(0, 5 + diameter / 2, widgetWidth, 20);
        // A wide ring has room for the name just above the value label, which sits at the ring's
        // middle; a narrow one puts the name 23 pixels above the bottom edge.
        if (width > 75) {
            nameLabel.setBounds(0, 5 + diameter / 2 - 20, widgetWidth, 20);
        } else {
            nameLabel.setBounds(0, height - 3 - 20, widgetWidth, 20);
        }
        this.setPreferredSize(new Dimension(width, height));

    }
}
