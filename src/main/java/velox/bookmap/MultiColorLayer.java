/*
 * Declares a positioned layer taking x, b, m and a values with an inherit flag, four colors, a
 * multiplier and font size.
 */
package velox.bookmap;

import java.awt.Color;

public interface MultiColorLayer extends PositionedLayer {
	void setData(int x, int b, int m, int a, boolean inheritColor);

	void setColors(Color bidColor, Color mid1Color, Color mid2Color, Color askColor);
	
	void setMultiplier(double multiplier);
	
	void setFontSize(int i);
}
