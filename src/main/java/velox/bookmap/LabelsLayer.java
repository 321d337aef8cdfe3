/*
 * Base for a column of text labels beside a bar chart, with a vertical border and an optional
 * highlight line at a reference value. update stores the labels in reverse order, turns null into
 * an empty string and invalidates only when something changed; the other setters also invalidate.
 * drawBorderAndLabels draws the border, then drawLabels places one padded box per non-empty label
 * through BarGeometry and records the width needed in lastMinWidth. The TextRenderer these drawing
 * calls use is built in initPaint, so drawing depends on the first paint having run.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

import velox.opengl.painter.data.Alignment;

public abstract class LabelsLayer extends BufferedScrollLayer implements LinesPanelLayer {
    /**
     * Width given to resize and reported by getWidth; the inherited width is kept one pixel wider.
     */
    protected int requestedWidth;
    /**
     * Stored in the reverse of the order given to update.
     */
    protected String[] labels = new String[0];
    /**
     * Pixels kept free at the bottom: label geometry spans height minus this, and every label box
     * is lifted by it.
     */
    protected int lineOnlyHeight = 0;
    protected boolean showBackground = true;
    protected boolean flipped = false;
    protected boolean autoWidth = false;

    protected Color lineColor = Color.WHITE;
    protected Color textColor = Color.WHITE;
    protected Color fillColor = Color.BLACK;
    protected Color clearColor = new Color(0, 0, 0, 0);

    /**
     * Widest label plus 2 padding, 5 border and 1 from the last label draw; left unchanged while
     * there are no labels.
     */
    protected int lastMinWidth = 1;
    
    protected TextRenderer textPainter;

    protected int tickCount = 0;
    
    /**
     * NaN means no highlight line is drawn.
     */
    protected double referenceValue = Double.NaN;

    protected Color inactiveColor;

    protected Color activeColor;

    protected int lineWidth = 1;

    protected boolean highlighted = true;

    protected int fontSize = 8;
    
    
    public LabelsLayer(int x, int y, int width, int height, boolean autoWidth) {
        super(x, y, width, height);
        this.autoWidth = autoWidth;
    }

    

    protected void drawBorderLine(Graphics2D graphics) {
        int x = flipped ? requestedWidth - 1 : 0;
        graphics.drawLine(x, 0, x, height);
    }

    protected int drawLabels(Graphics2D graphics, BarGeometry geometry, int width) {
        int labelCount = labels.length;
        textPainter.setFontSize(graphics, fontSize, Alignment.left, fontSize);

        int labelTextWidth = 0;
        
        for (int i = 0; i < labelCount; ++i) {
            if (!labels[i].isEmpty()) {
                int labelWidth = textPainter.stringWidth(graphics, labels[i]);
                labelTextWidth = Math.max(labelTextWidth, labelWidth);
            }
        }
        
        int textHeight = textPainter.getHeight();
        if (textHeight > 0) {
            int barHeight = textHeight + 2; 
            // The width argument is overwritten here, so it only comes back unchanged when the
            // text height is not positive.
            width = labelTextWidth + 2; 
            // Boxes sit 5 pixels from the border side; flipped, requestedWidth 60 and box width 30
            // give x = 60-1-5-30 = 24.
            int x = flipped ? requestedWidth - 1 - 5 - width : 5; 
            if (showBackground) {
                graphics.setColor(fillColor);
                for (int i = 0; i < labelCount; ++i) {
                    if(!labels[i].isEmpty()){
                    	// Top of a box barHeight tall standing centeredX pixels above the
                    	// line-only area.
                    	int pos = height - 1 - (geometry.centeredX(i, barHeight) + lineOnlyHeight) - barHeight;
                        // With autoWidth each box fits its own label, otherwise every box takes
                        // the widest label's width.
                        graphics.fillRect(x, pos, autoWidth ? textPainter.stringWidth(graphics, labels[i]) + 2 : width, barHeight);
                    }
                }
            }

            int baseline = geometry.indexToCenter(0.0);
    		// Pixels per tick, averaged from the first and last tick centers: centers 5 and 95
    		// with tickCount 10 give 10.
    		double lineIndexStep = (double) (geometry.indexToCenter(tickCount - 1) - baseline) / (tickCount - 1);
    		
            double highlightTopY = computeLinePos(height - 1, baseline, lineIndexStep, referenceValue);
            // Drawn only when the reference value maps to a row inside the layer.
            if (!Double.isNaN(highlightTopY) && highlightTopY >= 0 && highlightTopY < height) {
                drawHighlightLine(graphics, (int) Math.round(highlightTopY));
            }

            // Text area is the box minus its padding of one pixel on each side.
            int maxWidth = width - 2;
            
            graphics.setColor(textColor);

            for (int i = 0; i < labelCount; ++i) {
                String text = labels[i];
                if(!text.isEmpty()){
	                int y = height
	                        - 1 - (geometry.centeredX(i, barHeight) + lineOnlyHeight);
	                textPainter.drawText(graphics, text, x + 1, y - barHeight,
	                        maxWidth, barHeight);
                }
            }
        }
        return width;
    }
    /**
     * Picks activeColor or inactiveColor by highlighted, then puts back the caller's color and
     * stroke.
     */
    private void drawHighlightLine(Graphics2D graphics, int y) {
		Color prevColor = graphics.getColor();
    	Stroke prevStroke = graphics.getStroke();
		graphics.setColor(highlighted ? activeColor : inactiveColor);
		graphics.setStroke(new BasicStroke(lineWidth));
		graphics.drawLine(0, y, requestedWidth, y);

		graphics.setColor(prevColor);
        graphics.setStroke(prevStroke);
	}
    /**
     * NaN reference gives NaN. Otherwise, e.g. bottomY 99, base 5, step 10, value 2.5: index 25,
     * result 69.
     */
    private double computeLinePos(int bottomY, int baseIndex, double lineStep, double _referenceValue) {
    	

    	if(Double.isNaN(_referenceValue)){
    		return Double.NaN;
    	}
    	
		
		// The cast truncates: step 10 and value 2.57 give index 25.
		int index = (int) (lineStep * _referenceValue);
		return bottomY - (baseIndex + index);
	}
    
    @Override
    protected void initPaint(Graphics2D graphics) {
        super.initPaint(graphics);
        
        // Built here because the renderer takes the Graphics2D of the first paint.
        textPainter =
                new TextRenderer(graphics);
    }

    protected void drawBorderAndLabels(Graphics2D graphics) {
        graphics.setColor(lineColor);
        graphics.setStroke(new BasicStroke(1));
        drawBorderLine(graphics);

        int labelCount = labels.length;
        if (labelCount > 0) {
            int border = 5;
            // One bar per label over the height above the line-only area; a widest label of 40
            // gives 40+2+5+1 = 48.
            lastMinWidth = drawLabels(graphics, new BarGeometry(dataProvider, height - lineOnlyHeight, labelCount), 0)
                    + border + 1;
        }
        
    }


    @Override
    public void setColors(Color lineColor, Color textColor, Color fillColor,
            Color clearColor) {
        // All four colors are replaced and the layer invalidated only if at least one differs.
        boolean invalidate =
                !this.lineColor.equals(lineColor) || !this.textColor.equals(textColor)
                        || !this.fillColor.equals(fillColor)
                        || !this.clearColor.equals(clearColor);
        if (invalidate) {
            this.lineColor = lineColor;
            this.textColor = textColor;
            this.fillColor = fillColor;
            this.clearColor = clearColor;
            invalidate();
        }
    }

    @Override
    public void setFlip(boolean flipped) {
        boolean invalidate = this.flipped != flipped;
        if (invalidate) {
            invalidate();
            this.flipped = flipped;
        }
    }

    @Override
    public void setLineOnlyHeight(int lineOnlyHeight) {
        // Checked only with assertions enabled; label geometry needs height left above the
        // line-only area.
        assert height > lineOnlyHeight;
        this.lineOnlyHeight = lineOnlyHeight;
        invalidate();
    }


    @Override
    public int getLastMinWidth() {
        return lastMinWidth;
    }

    @Override
    public void setLastMinWidth(int lastMinWidth) {
        this.lastMinWidth = lastMinWidth;
    }

    @Override
    public void update(String[] newLabels, boolean newShowBackground) {
        boolean invalidate = newShowBackground != showBackground;
        showBackground = newShowBackground;
        // A new array starts all null, so every label counts as changed below.
        if (labels.length != newLabels.length) {
            labels = new String[newLabels.length];
            invalidate = true;
        }

        // Walks from the end so the last new label lands in labels[0]: {a, b, c} is stored as {c,
        // b, a}.
        for (int i = newLabels.length - 1; i != -1; --i) {
            String newLabel = newLabels[i];
            // Null becomes empty so the isEmpty calls in drawLabels never see null.
            if (newLabel == null) {
                newLabel = "";
            }
            int offTop = labels.length - i - 1;
            String current = labels[offTop];
            boolean changed = !newLabel.equals(current);
            if (changed) {
                labels[offTop] = newLabel;
                invalidate = true;
            }
        }

        if (invalidate) {
            invalidate();
        }
    }    
    
    @Override
    public void resize(int w, int h) {
        requestedWidth = w;
        // resize(60, h) keeps 60 for getWidth and the labels but passes 61 on to the parent.
        super.resize(w + 1, h);
    }
    
    @Override
    public void onChange() {
        
    }

    @Override
    public int getWidth() {
        return requestedWidth;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        invalidate();
    }
}
