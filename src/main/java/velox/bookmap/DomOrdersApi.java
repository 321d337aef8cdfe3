/*
 * Declares a positioned layer showing order strings with five colors and a font size.
 */
package velox.bookmap;

import java.awt.Color;

public interface DomOrdersApi extends PositionedLayer {
	void setOrders(String[] orderStrings);
	
	void setColors(Color buyColor, Color sellColor, Color buyTextColor, Color sellTextColor, Color sideColor);

	void setFontSize(int fontSize);
}
