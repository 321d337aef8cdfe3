/*
 * Declares a positioned layer showing text with low, middle and high colors and a font size.
 */
package velox.bookmap;

import java.awt.Color;

public interface ThreeColorLayer extends PositionedLayer {
	void setColors(Color lowColor, Color middleColor, Color highColor);
	
	void setText(String value);
	
	void setFontSize(int fontSize);
}
