/*
 * Draws the markers on a single ladder row: optional bid and ask frames, a cancel icon, and a
 * price label. Each sits in its column cell taken from the columns boundary array. The setters
 * store geometry, colors, text and visibility flags; all flags start false, so paint draws nothing
 * until one is enabled. Each marker column index needs a following boundary at index+1.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

import velox.opengl.painter.data.Alignment;

public class OrderMarkersLayer extends BaseLayer implements ColumnsLayer {
    private int[] columns = new int[0];
    
    private Color bidFrameColor;
    private Color askFrameColor;
    private Color cancelColor;
    private Color priceTextColor;
    private Color priceBackgroundColor;
	
    private int nRows;
    private int topRow = Integer.MIN_VALUE;
    private int bidColumn = Integer.MAX_VALUE;
    private int askColumn = Integer.MAX_VALUE;
    private int priceColumn = Integer.MAX_VALUE;
    private int cancelColumn = Integer.MAX_VALUE;

    private boolean cancelVisible;

    private boolean askVisible;

    private boolean bidVisible;

    private boolean priceVisible;

    /**
     * Used only by the price label; the cancel icon takes its size from the global font settings.
     */
    private int fontSize = 8;

    private String priceText;
    
    public OrderMarkersLayer() {
        super(0,0,1,1);
    }

    @Override
    public void setRowsCount(
            int nRows, 
            int topRow, 
            String priceText) {
        
        this.nRows = nRows;
        this.topRow = topRow;
        this.priceText = priceText;
    }

    @Override
    public void setColumns(
            int[] columns, 
            int bidColumn, 
            int askColumn, 
            int priceColumn,
            int cancelColumn) {
        this.columns = columns;
        this.bidColumn = bidColumn;
        this.askColumn = askColumn;
        this.priceColumn = priceColumn;
        this.cancelColumn = cancelColumn;
    }

    @Override
    public void setColors(Color priceTextColor, Color priceBackgroundColor, Color bidFrameColor, Color askFrameColor, Color cancelColor) {
        this.priceTextColor = priceTextColor;
        this.priceBackgroundColor = priceBackgroundColor;
        this.bidFrameColor = bidFrameColor;
        this.askFrameColor = askFrameColor;
        this.cancelColor = cancelColor;
    }

    @Override
    public void setCancelFrameVisible(boolean isVisible) {
        this.cancelVisible = isVisible;
    }

    @Override
    public void setBidAskFramesVisible(boolean bid, boolean ask) {
        this.bidVisible = bid;
        this.askVisible = ask;
    }

    @Override
    public void setPriceVisible(boolean isVisibleProperty) {
        this.priceVisible = isVisibleProperty;
    }
    
    @Override
    public void paint(Dimension parent, Graphics2D g) {
        if (!visible) return;
        
        super.paint(parent, g);
        
        // Skips drawing when there are no rows or topRow is past the last row.
        if (nRows <= 0 || topRow >= nRows) {
            return;
        }

        BarGeometry barGeometry = new BarGeometry(this.dataProvider, height, nRows);
        
        int realBottomInPixel = parent.height - this.y - 1;
        // Reverses topRow into the geometry's index order, as OrderGridLayer does.
        int triTopRow = nRows - topRow - 1; 
        int topProblemRowInPixels = barGeometry.indexToPixel(triTopRow);
        int bottomProblemRowInPixels = barGeometry.barEnd(triTopRow);
        // A bar one pixel tall is widened to two, so the frames inset by one pixel still have
        // room.
        if (bottomProblemRowInPixels - topProblemRowInPixels == 0) {
            bottomProblemRowInPixels += 1;
        }
        int realTop = realBottomInPixel - bottomProblemRowInPixels - 1;
        int rowHeight = bottomProblemRowInPixels - topProblemRowInPixels + 1;
        
        if (bidVisible) {
            g.setColor(bidFrameColor);
            drawFrame(g, columns[bidColumn], realTop, columns[bidColumn + 1] - columns[bidColumn], rowHeight);
        }
        if (askVisible) {
            g.setColor(askFrameColor);
            drawFrame(g, columns[askColumn], realTop, columns[askColumn + 1] - columns[askColumn], rowHeight);
        }
        if (cancelVisible) {
            g.setColor(cancelColor);
            // The icon grows to the font size plus 4, minus the row's pixel span, never below
            // zero, and is centered on the row by shifting up half the extra. For example, font 12
            // gives 16; with a span of 9 the delta is 7, the icon is 17 pixels square, and it ends
            // flush with the cancel column's right boundary.
            int cancelIconDelta = 4 + SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize();
            cancelIconDelta = Math.max(0, cancelIconDelta - (bottomProblemRowInPixels - topProblemRowInPixels));
            int x = columns[cancelColumn + 1] - rowHeight - cancelIconDelta;
            drawCancelIcon(g, x, realTop - cancelIconDelta / 2, rowHeight + cancelIconDelta);
        }
        if (priceVisible) {
            // Pads the label to at least the font size, plus 4: bar width 6 with font 8 gives mod
            // 2+4=6, a height of 12, and a shift up of 3.
            int barWidthInt = barGeometry.getBarWidthInt();
            int mod = 0;
            if (barWidthInt < fontSize) {
                mod = fontSize - barWidthInt;
            }
            mod += 4;
            drawPriceLabel(g, columns[priceColumn], realTop - mod / 2, columns[priceColumn + 1] - columns[priceColumn], barWidthInt + mod);
        }

    }

    @Override
    public void onChange() {
    }
    
    private void drawCancelIcon(Graphics2D g, int left, int top, int size) {
        // Fills the square inset by one pixel, then strokes an X from the center out to four
        // points (size-2)/3 away diagonally.
        g.setStroke(new BasicStroke(2));
        g.fillRect(left + 1, top + 1, size - 2, size - 2);
        
        Path2D path = new Path2D.Double();
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        int pictureMid = (size - 2) / 3;
        int middleY = top + size / 2;
        int middleX = left + size / 2;
        path.moveTo(middleX, middleY);
        path.lineTo(middleX - pictureMid, middleY - pictureMid);
        
        path.moveTo(middleX, middleY);
        path.lineTo(middleX - pictureMid, middleY + pictureMid);
        
        path.moveTo(middleX, middleY);
        path.lineTo(middleX + pictureMid, middleY - pictureMid);
        
        path.moveTo(middleX, middleY);
        path.lineTo(middleX + pictureMid, middleY + pictureMid);
        
        Color color = cancelColor.brighter();
        // Picks black or red for the X depending on the red channel of the brightened cancel
        // color; a stroke of size/10+1 gives 2 pixels for a 17-pixel icon.
        g.setColor(color.getRed() > 150 ? Color.BLACK : Color.RED);
        g.setStroke(new BasicStroke(size / 10 + 1));
        g.draw(path);
    }
    
    private void drawFrame(Graphics2D g, int left, int top, int width, int height) {
        g.setStroke(new BasicStroke(2));
        // A 2-pixel stroke inset by one pixel keeps the frame inside the cell.
        g.drawRect(left + 1, top + 1, width - 2, height - 2);
    }

    private void drawPriceLabel(Graphics2D g, int left, int top, int width, int height) {
        g.setColor(priceBackgroundColor);
        g.fillRect(left + 1, top + 1, width - 2, height - 2);
        
        // A new renderer is made on each call; the text is centered horizontally and vertically in
        // the label's inset box.
        TextRenderer tr = new TextRenderer(g);
        tr.setFontSize(g, fontSize, 
                Alignment.center, fontSize);
        tr.setVerticalAlignment(VerticalAlignment.CENTER);
        g.setColor(priceTextColor);
        tr.drawText(g, priceText, left + 1, top, width - 2, height);
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
