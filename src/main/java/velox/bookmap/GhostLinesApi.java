/*
 * Declares a positioned line layer fed an int array with start index and period, plus color, style
 * and width.
 */
package velox.bookmap;

import java.awt.Color;

public interface GhostLinesApi extends PositionedLayer {
	void setColor(Color color);
	
	void setStyle(int style);
	
	void setLineWidth(int width);
	
	void setData(int startIndex, int[] data, int period);
}
