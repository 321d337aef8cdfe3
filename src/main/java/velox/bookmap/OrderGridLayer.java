/*
 * Paints the cell backgrounds of an order-ladder grid, one rectangle per row and column. It marks
 * threshold cells in the left and right columns, the top row and the last-trade row, and tints the
 * middle column where buy or sell orders sit. The setters only store the column boundaries, row
 * settings, order rows and colors; paint reads all of them on each draw, so the colors and
 * boundaries should be set before drawing.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import org.apache.commons.lang3.ArrayUtils;

public class OrderGridLayer extends BaseLayer implements BuySellRowsLayer {
    /**
     * Pixel x boundaries of the columns: n boundaries give n-1 cells, and cell j spans columns[j]
     * to columns[j+1].
     */
    private int[] columns = new int[0];
    
    private Color defaultColor;
    private Color leftColor;
    private Color rightColor;
    private Color buyColor;
    private Color sellColor;
    private Color topRowColor;
    private Color lastTradeRowColor;
    
    private int nRows;
    /**
     * These extreme defaults, and the MAX_VALUE column indices below, mean no cell gets special
     * coloring until the setters run.
     */
    private int lowRowThreshold = Integer.MIN_VALUE;
    private int highRowThreshold = Integer.MAX_VALUE;
    private int topRow = Integer.MIN_VALUE;
    
    private int leftColumn = Integer.MAX_VALUE;
    private int rightColumn = Integer.MAX_VALUE;
    private int middleColumn = Integer.MAX_VALUE;
    /**
     * Null until setBuySellOrderRows runs; commons-lang's ArrayUtils.contains returns false for a
     * null array, so no row is tinted.
     */
    private int[] buyRows;
    private int[] sellRows;
    
    /**
     * Starts at 0, so row 0 takes the last-trade color until setLastTrade is called.
     */
    private int lastTradeRow;
    
    public OrderGridLayer() {
        super(0, 0, 1, 1);
    }

    @Override
    public void setRowsCount(int nRows, int lowRowThreshold, int highRowThreshold, int topRow) {
        this.nRows = nRows;
        this.lowRowThreshold = lowRowThreshold;
        this.highRowThreshold = highRowThreshold;
        this.topRow = topRow;
    }

    @Override
    public void setColumns(int[] columns, int leftColumn, int rightColumn, int middleColumn) {
        this.columns = columns;
        this.leftColumn = leftColumn;
        this.rightColumn = rightColumn;
        this.middleColumn = middleColumn;
    }

    @Override
    public void setBuySellOrderRows(int[] buyRows, int[] sellRows) {
        this.buyRows = buyRows;
        this.sellRows = sellRows;
    }

    @Override
    public void setColors(Color defaultColor, Color leftColumnColor, Color rightColumnColor, Color buyColor,
            Color sellColor, Color topRowColumnColor, Color lastTradeColor) {
        this.defaultColor = defaultColor;
        this.leftColor = leftColumnColor;
        this.rightColor = rightColumnColor;
        this.buyColor = buyColor;
        this.sellColor = sellColor;
        this.topRowColor = topRowColumnColor;
        this.lastTradeRowColor = lastTradeColor;
    }
    
    @Override
    public void paint(Dimension parent, Graphics2D g) {
        if (!visible) return;
        
        super.paint(parent, g);
        
        if (nRows <= 0) {
            return;
        }

        BarGeometry barGeometry = new BarGeometry(this.dataProvider, height, nRows);
        
        int realBottomInPixel = parent.height - this.y - 1;
        int rightColumnIdx = columns.length - 1;
        // topRow counts from the opposite end to the paint index: with nRows 20 and topRow 0, row
        // 19 gets the top-row color.
        int horizontalPointer = nRows - topRow - 1; 
        
        for (int i = 0; i < nRows; ++i) {
            int topOfRowInPixels = barGeometry.indexToPixel(i);
            int bottomOfRowInPixels = barGeometry.barEnd(i);
            // Flips the bar's bottom into screen coordinates; rowHeight counts both end pixels
            // inclusively.
            int realTop = realBottomInPixel - bottomOfRowInPixels - 1;
            int rowHeight = bottomOfRowInPixels - topOfRowInPixels + 1;
            
            boolean hasBuyOrders = ArrayUtils.contains(buyRows, i);
            boolean hasSellOrders = ArrayUtils.contains(sellRows, i);
            
            // Stops one short of the boundary count because each cell needs boundary j+1.
            for (int j = 0; j < rightColumnIdx; ++j) {
                
                // drawing default background
                if (j == leftColumn && i <= lowRowThreshold) {
                    g.setColor(leftColor);
                } else if (j == rightColumn && i >= highRowThreshold) {
                    g.setColor(rightColor);
                } else {
                    if (i == horizontalPointer) {
                        g.setColor(topRowColor);
                    } else {
                        if (i == lastTradeRow) {
                            g.setColor(lastTradeRowColor);
                        } else {
                            g.setColor(defaultColor);
                        }
                    }
                }
                // The minus one leaves a one-pixel gap before the next column.
                int backgroundWidth = columns[j + 1] - columns[j] - 1;
                g.fillRect(columns[j], realTop, backgroundWidth, rowHeight);
                
                if (j == middleColumn && (hasBuyOrders || hasSellOrders)) {
                    // A row with both kinds of orders is split: sell on the left half, buy on the
                    // right. Odd widths give the extra pixel to buy; for example, width 9 gives 4
                    // sell and 5 buy.
                    if (hasBuyOrders && hasSellOrders) {
                        g.setColor(sellColor);
                        int halfOfBackgroundWidth = backgroundWidth / 2;
                        g.fillRect(columns[j], realTop, halfOfBackgroundWidth, rowHeight);
                        
                        g.setColor(buyColor);
                        int rest = backgroundWidth - halfOfBackgroundWidth;
                        g.fillRect(columns[j] + halfOfBackgroundWidth, realTop, rest, rowHeight);
                    } else {
                        g.setColor(hasBuyOrders ? buyColor : sellColor);
                        g.fillRect(columns[j], realTop, backgroundWidth, rowHeight);
                    }

                }
            }
        }
    }

    @Override
    public void onChange() {
    }

    @Override
    public void setLastTrade(int row) {
        lastTradeRow = row;
    }

}
