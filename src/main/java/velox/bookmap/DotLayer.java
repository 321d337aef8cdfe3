/*
 * Declares a positioned layer placing a dot by index and value, with color and radius.
 */
package velox.bookmap;

import java.awt.Color;

public interface DotLayer extends PositionedLayer {
	void setColor(Color color);
	
	void reset(int startIndex);
	
	void setDotPosition(int index, double value);
	
	void setRadius(int radius);
}
