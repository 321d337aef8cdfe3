/*
 * Shows an average-price reference line through the inherited label drawing. setAveragePriceLine
 * stores the price as referenceValue and the long flag as highlighted, which selects the
 * highlighted styling in the base class; setColors fills the active and inactive colors that
 * drawing uses.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics2D;

public class Java2dAveragePriceLayer extends LabelsLayer implements AveragePriceLayer {

    private Java2dAveragePriceLayer(int left, int bottom, int width, int height) {
        super(left, bottom, width, height, false);
    }

    public Java2dAveragePriceLayer() {
        this(0, 0, 1, 1);
    }

    @Override
    protected void drawContent(Graphics2D g, boolean transparent) {
        if (!visible) return;
        
        g.setBackground(clearColor);
        // Clears across requestedWidth rather than the layer width, then lets the base class draw
        // the border and labels.
        g.clearRect(0, 0, requestedWidth, height);
        
        drawBorderAndLabels(g);
    }
    
    @Override
    public void setAveragePriceLine(double price, boolean isLong) {
        // Exact double comparison, so an unchanged price and side skip the invalidate and the
        // redraw.
        if (this.referenceValue == price 
                && this.highlighted == isLong) {
            return;
        }
        this.referenceValue = price;
        this.highlighted = isLong;
        invalidate();
    }

    @Override
    public void setColors(Color highlightedTextColor, Color highlightedBackground) {
        this.activeColor = highlightedTextColor;
        this.inactiveColor = highlightedBackground;
        invalidate();
    }

    @Override
    public void reset(int tickCount) {
        this.tickCount = tickCount;
    }
}
