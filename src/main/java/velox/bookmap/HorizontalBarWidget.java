/*
 * Draws an indicator value as a horizontal rounded bar of fixed 38-pixel height, with the value
 * label on the left and the name label on the right. resize splits the width between the two
 * labels and the bar and stores the bar's start and width; paintComponent then uses them to draw
 * the track and the filled part. In default mode the fill grows from the left edge. In symmetric
 * mode it grows from the bar's middle, to the left for values below the center and to the right
 * for values above it. Painting clamps currentValue under valueLock and stores the clamped value
 * back.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.config.beans.BookmapBottomPanelSettings;

public class HorizontalBarWidget extends IndicatorWidget {

    /**
     * 40 + 30 + 10 + 30 = 110 pixels, the narrowest width resize accepts; at that width the labels
     * shrink to 40 and 30 pixels and the bar keeps 30.
     */
    private final static int BASE_WIDTH = sumWithPadding(40, 30, 30);

    /**
     * Both are set by resize; until it runs the bar has zero width.
     */
    private int barStart = 0;
    private int barWidth = 0;


    public HorizontalBarWidget(WidgetActionHandler actionHandler, WidgetModeSetter widgetModeSetter, Layer1ApiUserMessageModifyIndicator add,
              BookmapBottomPanelSettings m, String name, double minValue, Double maxValue) {
        super(actionHandler, widgetModeSetter, add, m, BookmapBottomPanelSettings.WidgetType.HORIZONTAL_BAR,
                name, minValue, maxValue);

        maxHeight = 38;
        minHeight = 38;

        minWidth = BASE_WIDTH;
        maxWidth = 400;
    }

    /**
     * Adds 10 pixels, for the 5-pixel gaps on either side of the bar, to the two label widths and
     * the bar allowance.
     */
    private static int sumWithPadding(int leftWidth, int rightWidth, int padding) {
        return leftWidth + rightWidth + 10 + padding;
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);


        // Bar height; with the 5-pixel top offset it leaves 5 pixels below inside the 38-pixel
        // widget.
        final int height = 28;


        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


        g.setColor(backgroundColor);
        g.fillRoundRect(barStart, 5, barWidth, height, 10, 10);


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
                int capRectWidth;
                int rectWidth;
                synchronized (valueLock) {
                    if (currentValue < zeroPoint) {
                        // Negated bounds clamp the value between the minimum and the center
                        currentValue = -clamp(-zeroPoint, -minValue, -currentValue);
                        // The distance from the center to the minimum fills half the bar. For bar
                        // width 200, range -10..10, center 0 and value -5, round(0.5 * 200 * 5 /
                        // 10) = 50 pixels, ending at the bar's middle.
                        capRectWidth = (int) Math
                                .round(0.5 * Math.abs(barWidth * (zeroPoint - currentValue) / (zeroPoint - minValue)));

                        cap = new RoundRectangle2D.Double(barStart + barWidth / 2 - capRectWidth, 5,
                                capRectWidth, height, 10, 10);
                        // Covers the half of the cap that is nearest the middle.
                        body = new Rectangle2D.Double(barStart + barWidth / 2 - capRectWidth / 2, 5,
                                capRectWidth / 2, height);
                    } else {
                        currentValue = clamp(zeroPoint, maxValue, currentValue);
                        rectWidth = (int) Math
                                .round(0.5 * Math.abs(barWidth * (currentValue - zeroPoint) / (maxValue - zeroPoint)));
                        cap = new RoundRectangle2D.Double(barStart + barWidth / 2, 5, rectWidth, height, 10, 10);
                        body = new Rectangle2D.Double(barStart + barWidth / 2, 5, rectWidth / 2, height);
                    }
                }

                // The plain rectangle squares off the rounded end that touches the center
                Area capArea = new Area(cap);
                Area bodyArea = new Area(body);
                capArea.add(bodyArea);
                g2d.fill(capArea);
                break;
            case DEFAULT:
                int filledWidth;
                synchronized (valueLock) {
                    // The fill grows from the left; for example a 200-pixel bar and value 25 in
                    // 0..100 give 50 pixels.
                    currentValue = clamp(minValue, maxValue, currentValue);
                    filledWidth = (int) Math.round(
                            Math.abs(barWidth * (currentValue - minValue) / (maxValue - minValue)));
                }
                g.fillRoundRect(barStart, 5, filledWidth, height, 10, 10);
                break;
            default:
                throw new IllegalStateException("Unknown display info type: " + displayInfo.type);
        }

    }

    @Override
    public void buildContent() {
        widgetHeight = 38;
        widgetWidth = 400;

        setPreferredSize(new Dimension(widgetWidth, widgetHeight));
    }


    @Override
    public void resize(int width, int height) {
        this.widgetWidth = width;

        // Width from which both labels get full size: 80 + 100 + 10 + 30 = 220.
        int widthForDynamics = sumWithPadding(80, 100, 30);


        int nameLen = 100;
        int valueLen = 80;
        if (width < widthForDynamics) {
            // Shrinks the labels linearly between 220 and BASE_WIDTH. Width 165 gives factor 0.5,
            // a 65-pixel name and a 60-pixel value, so below 220 the bar stays at 30 pixels.
            // Widths under 110 push the factor above 1 and throw.
            double factor = ((double) (widthForDynamics - width)) / ((double) (widthForDynamics - BASE_WIDTH));
            if (factor < 0 || factor > 1) {
                throw new IllegalStateException("Downscale factor outside of [0;1] range: " + factor);
            }

            nameLen = (int) (nameLen - 70D * factor);
            valueLen = (int) (valueLen - 40D * factor);
        }

        valueLabel.setBounds(0, (height - 20) / 2, valueLen, 20);
        nameLabel.setBounds(width - nameLen, (height - 20) / 2, nameLen, 20);

        // Five-pixel gap after the value label; the bar ends 5 pixels before the name label.
        barStart = valueLen + 5;
        barWidth = width - nameLen - valueLen - 10;
        if (barWidth <= 0) {
            throw new IllegalStateException("Invalid widget bar width " + barWidth);
        }

        // The height argument only centers the labels; the preferred height stays 38.
        this.setPreferredSize(new Dimension(widgetWidth, 38));
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public ResizeMode getResizeMode() {
        return ResizeMode.KEEP_HEIGHT;
    }

}
