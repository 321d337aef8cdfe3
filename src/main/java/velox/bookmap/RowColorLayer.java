/*
 * Fills each of rowsCount rows across the layer width with the colour at the same index of the
 * colour array, placing rows with BarGeometry.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Supports coloring of rows
 *
 */
public class RowColorLayer extends BaseLayer implements ColoredRows {

    private int rowsCount = 0;
    /**
     * Must hold at least rowsCount colours when paint runs with a positive count.
     */
    private Color[] rowColors;

    public RowColorLayer() {
        super(0, 0, 1, 1);
    }

    @Override
    public void setRowsCount(int count) {
        this.rowsCount = count;
    }

    @Override
    public void setColors(Color[] rowsColors) {
        this.rowColors = rowsColors;
    }

    @Override
    public void paint(Dimension wndSize, Graphics2D g) {
        if (!visible) {
            return;
        }
        int bottom = wndSize.height - y - 1;
        super.paint(wndSize, g);

        if (rowsCount <= 0) {
            return;
        }

        BarGeometry geometry = new BarGeometry(dataProvider, height, rowsCount);

        for (int i = 0; i < rowsCount; i++) {
            // Example: bottom 599, indexToPixel 10 and barEnd 19 give endY 589, startY 580 and
            // height 10, so the fill covers rows 579 to 588.
            int endY = bottom - geometry.indexToPixel(i);
            int startY = bottom - geometry.barEnd(i);
            int rectHeight = endY - startY + 1;

            g.setColor(rowColors[i]);
            g.fillRect(x, endY - rectHeight, width, rectHeight);
        }
    }

    @Override
    public void onChange() {

    }

}
