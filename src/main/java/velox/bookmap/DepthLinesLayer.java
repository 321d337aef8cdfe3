/*
 * Draws two horizontal lines across the layer that mark an upper and a lower level of a depth bar
 * column. setBookDepth turns the incoming indices into levels counted from the other end. paint
 * converts each level into a pixel row between neighbouring bars through BarGeometry, drawing only
 * levels inside 0..depth-1.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class DepthLinesLayer extends BaseLayer implements BookDepthApi {
    	private int depth;
	    private int lineWidth;
	    private Color color;
	    private int upperLevel;
	    private int lowerLevel;
	    
	    private DepthLinesLayer (int x, int y, int width, int height, Color color, int lineWidth) {
	        super(x, y, width, height);
	        this.color = color;
	        this.lineWidth = lineWidth;
	    }
	    public DepthLinesLayer (Color color, int lineWidth) {
	        this(0,0,1,1, color, lineWidth);
	    }
		@Override
		public void setBookDepth(int _lowerLevel, int _upperLevel, int _depth) {
			
			//lowerLevel and upperLevel have the orientation of the bookdepthlayer. We need levels.
			this.lowerLevel = _depth - _lowerLevel - 1;
			this.upperLevel = _depth - _upperLevel - 1;
		    this.depth=_depth;
		}

	    @Override
	    public void paint(Dimension dim, Graphics2D g) {
	        if (!visible) {
	            return;
	        }
	        
	        super.paint(dim, g);
	        
	        if (depth == 0) {
	            // Avoid drawing garbage on a non-existent piece of chart
	            return;
	        }
	        
	        // Screen row of the layer's bottom edge; BarGeometry offsets are subtracted from it
	        // because screen y grows downward.
	        int baseline = dim.height - y - 1;
	        
	        BarGeometry geometry = new BarGeometry(dataProvider, height, depth);
	        
	        g.setColor(color);
	        g.setStroke(new BasicStroke(lineWidth));
	        
	        if(upperLevel >= 0 && upperLevel < depth){
		        int upperLineY =
		        		baseline - (geometry.barEnd(upperLevel-1) + geometry.indexToPixel(upperLevel))/2;
		        g.drawLine(x, upperLineY, x + width - 0, upperLineY);
	        }
	        
	        if(lowerLevel >= 0 && lowerLevel < depth){
		        int lowerLineY =
		        		baseline - ((geometry.barEnd(lowerLevel) + geometry.indexToPixel(lowerLevel+1))/2
		    			- (lowerLevel == (depth-1) ? 1 : 0));
		        g.drawLine(x, lowerLineY, x + width - 0, lowerLineY);
	        }
	    }

	    @Override
	    public void onChange() {

	    }


	}
