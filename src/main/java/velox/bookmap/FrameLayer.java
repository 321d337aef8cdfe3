/*
 * Draws a 2-pixel rectangle outline in the set colour around the cell rectangle that CellLayer
 * computes.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class FrameLayer extends CellLayer implements ColoredWidget {

    private Color frameColor;

    public FrameLayer() {
        super(0, 0, 1, 1);
    }

    @Override
    protected void drawCell(Graphics2D g, int x, int y, int w, int h) {
        g.setColor(frameColor);
        g.setStroke(new BasicStroke(2));

        int shiftX = 1;
        int shiftY = 1;
        int shiftW = 1;
        int shiftH = 1;

        // A 2-pixel stroke reaches 1 pixel either side of the outline, so insetting by 1 on each
        // side puts the outer edge on the cell border.
        g.drawRect(x + shiftX, y + shiftY, w - shiftX - shiftW, h - shiftY - shiftH);
    }

    @Override
    public void setColor(Color frameColor) {
        this.frameColor = frameColor;
    }

}
