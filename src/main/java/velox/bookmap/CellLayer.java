/*
 * Lays out one row cell among cellsCount rows with BarGeometry and hands its rectangle to a
 * subclass's drawCell. setPosition stores the row in reverse order, and paint raises short cells
 * to minHeight and clips to the layer before drawing.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Base class for data cells that require value of row and total of rows
 *
 */
public abstract class CellLayer extends BaseLayer implements PositionedWidget {

    private int cellsCount;
    private int cellIndex;
    private int minHeight;

    public CellLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected abstract void drawCell(Graphics2D g, int x, int y, int w, int h);

    @Override
    public void setPosition(int index, int total) {
        // The index is reversed: total 5 and index 0 give row 4.
        this.cellIndex = total - index - 1;
        this.cellsCount = total;
    }

    @Override
    public void setMinHeight(int size) {
        this.minHeight = size;
    }

    @Override
    public void paint(Dimension wndSize, Graphics2D g) {
        if (!visible) {
            return;
        }
        int bottom = wndSize.height - y - 1;
        super.paint(wndSize, g);

        // A cell that has not been positioned, or whose row is outside the count, draws nothing.
        if (cellsCount == 0 || cellIndex < 0 || cellIndex >= cellsCount) {
            return;
        }
        BarGeometry geometry = new BarGeometry(dataProvider, height, cellsCount);

        int startY = geometry.barEnd(cellIndex);
        // barEnd and indexToPixel are both inclusive, hence the + 1.
        int rectHeight = startY - geometry.indexToPixel(cellIndex) + 1;

        int rectY = bottom - startY - 1;

        int diff = rectHeight - minHeight;

        // diff is negative here, so rectY moves up by half the shortfall and then down 2. Height 6
        // with minimum 10 gives diff -4 and no net shift; height 4 gives -3 + 2 = -1.
        if (rectHeight < minHeight) {
            rectHeight = minHeight;
            rectY += diff / 2 + 2;
        }

        Shape clip = g.getClip();
        // The clip is restored after drawing, so cells cannot leave a narrowed clip for later
        // layers.
        g.clipRect(x, Math.min(this.y, rectY), width, height);
        drawCell(g, x, rectY, width, rectHeight);
        g.setClip(clip);
    }

    @Override
    public void onChange() {

    }

}
