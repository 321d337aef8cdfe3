/*
 * Draws a vertical price-axis strip: a separator line at a set horizontal position, with text
 * labels stacked upward from the bottom at a fixed pixel gap. The PriceAxisApi setters store
 * settings that paint reads, and after each paint the widest drawn label plus its 5-pixel indent
 * is kept in lastMinWidth for callers. initPaint must run before paint, because it creates the
 * text renderer that paint uses.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import velox.opengl.painter.data.Alignment;

public class AxisLabelsPainter extends BaseLayer implements PriceAxisApi {

    protected Color separatorColor = Color.WHITE;
    protected Color labelColor = Color.WHITE;
    protected int labelGap = 1;
    protected String[] labels;
    protected int separatorWidth = 1;
    protected int labelYOffset = 1;
    protected int fontSize = 10;
    protected int position = 0;
    /**
     * Value reported by getLastMinWidth until the first paint replaces it.
     */
    protected int lastMinWidth = 50;
    private TextRenderer textRenderer;

    public AxisLabelsPainter() {
        this(0, 0, 1, 1);
    }

    private AxisLabelsPainter(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    @Override
    protected void initPaint(Graphics2D g) {
        super.initPaint(g);
        this.textRenderer = new TextRenderer(g);
    }

    @Override
    public void setPosition(int x) {
        this.position = x;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setLabels(String[] labels) {
        // Cloned so later edits to the caller's array do not change what is drawn.
        this.labels = labels.clone();
    }

    @Override
    public void setHoriontalGap(int i) {
        this.labelGap = i;
    }

    @Override
    public void setTextColor(Color color) {
        this.labelColor = color;
    }

    @Override
    public int getLastMinWidth() {
        return lastMinWidth;
    }

    @Override
    public void setFontSize(int font) {
        this.fontSize = font;
    }

    @Override
    public void onChange() {
    }

    @Override
    public void paintContent(Dimension dim, Graphics2D g) {
    }

    @Override
    public void paint(Dimension dim, Graphics2D g) {
        if (!this.visible) {
            return;
        }

        super.paint(dim, g);
        // Converts the layer's bottom-based y into Graphics2D coordinates, where y grows downward;
        // the strip spans rows y0 - height to y0 - 1.
        final int y0 = dim.height - this.y;
        textRenderer.setFontSize(g, fontSize, Alignment.center, fontSize);

        final int labelHeight = textRenderer.getHeight();

        // Slots step down by labelGap from height - labelGap: with height 100 and gap 30 they are
        // 70, 40 and 10, so at most three labels fit. labelGap must be positive for the loop below
        // to end.
        int yValue = height - labelGap;

        g.setColor(separatorColor);
        g.setStroke(new BasicStroke(separatorWidth));
        g.drawLine(x + position, y0 - height, x + position, y0 - 1);
        g.setColor(labelColor);
        g.setStroke(new BasicStroke(1));

        int maxWidth = 0;
        int labelNum = 0;
        while (yValue >= 0) {
            if (labels != null && labelNum < labels.length) {
                // maxWidth is a running maximum, so each label is drawn in a box as wide as the
                // widest label seen so far.
                maxWidth = Math.max(maxWidth, textRenderer.stringWidth(g, labels[labelNum]));
                if (labelHeight > 0) {
                    textRenderer.drawText(g, labels[labelNum], x + position + 5,
                            y0 - height + yValue - labelYOffset, maxWidth, labelHeight);
                }
                labelNum++;
            }
            yValue -= labelGap;
        }
        lastMinWidth = maxWidth + 5;
    }

}
