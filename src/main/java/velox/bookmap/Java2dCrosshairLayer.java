/*
 * Draws crosshair lines at a stored position within the layer, using the configured color and
 * stroke width. setCrosshairPosition, setLineWidth and setColor only store values; paint reads
 * them on the next draw. Either coordinate at -1 or outside the layer hides its line.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class Java2dCrosshairLayer extends BaseLayer implements CrosshairApi {
    protected Color color;

    protected int lineWidth = 1;
    protected int crosshairX = -1;
    protected int crosshairY = -1;

    public Java2dCrosshairLayer() {
        this(0, 0, 1, 1);
    }

    private Java2dCrosshairLayer(int left, int bottom, int width, int height) {
        super(left, bottom, width, height);
    }

    @Override
    public void setCrosshairPosition(int x, int y) {
        crosshairX = x;
        crosshairY = y;
    }

    @Override
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void paint(Dimension parent, Graphics2D g) {
        if (!visible) return;
        // This flag guards the line at column crosshairX, drawn vertically over the full layer
        // height; the other flag guards the line at row crosshairY, drawn across the full width.
        boolean drawHorizontal = crosshairX != -1 && crosshairX >= 0 && crosshairX < width;
        boolean drawVertical = crosshairY != -1 && crosshairY >= 0 && crosshairY < height;
        int realBottomInPixel = parent.height - this.y + 1;

        if (drawHorizontal || drawVertical) {
            g.setColor(color);
            g.setStroke(new BasicStroke(lineWidth));
            if (drawHorizontal) {
                g.drawLine(this.x + crosshairX, 
                        realBottomInPixel - 0, 
                        this.x + crosshairX, 
                        realBottomInPixel - height);
            }
            // crosshairY counts downward from the layer's top edge (bottom minus height).
            if (drawVertical) {
                g.drawLine(this.x, 
                        realBottomInPixel - height + crosshairY, 
                        this.x + width, 
                        realBottomInPixel - height + crosshairY);
            }
        }
    }

    @Override
    public void onChange() {}

    @Override
    public void paintContent(Dimension parent, Graphics2D g) { 
    }
}
