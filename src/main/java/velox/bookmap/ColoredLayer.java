/*
 * Declares a positioned layer that takes two colors.
 */
package velox.bookmap;

import java.awt.Color;

public interface ColoredLayer extends PositionedLayer  {
	void setColors(Color color1, Color color2);
}
