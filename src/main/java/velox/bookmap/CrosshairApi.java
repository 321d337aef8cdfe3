/*
 * Declares a positioned crosshair with position, line width and color.
 */
package velox.bookmap;

import java.awt.Color;

public interface CrosshairApi extends PositionedLayer {
	void setCrosshairPosition(int x, int y);
	
	void setLineWidth(int lineWidth);
	
	void setColor(Color color);
}
