/*
 * Declares a positioned line layer with a horizontal gap, line width and color.
 */
package velox.bookmap;

import java.awt.Color;

public interface GapLineLayer extends PositionedLayer {
	void setHoriontalGap(int gap);
	int getHorizontalGap();
	
	void setLineWidth(int lineWidth);
	
	void setColor(Color color);
}
