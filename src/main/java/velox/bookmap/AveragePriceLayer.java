package velox.bookmap;

import java.awt.Color;

/**
 * A line layer for one price, with separate above and below colors, that can be hidden.
 */
public interface AveragePriceLayer extends LinesPanelLayer {
	void setAveragePriceLine(double price, boolean visible);

	void setColors(Color aboveColor, Color belowColor);
	
	void reset(int index);
}
