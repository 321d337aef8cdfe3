package velox.bookmap;

import java.awt.Color;

/**
 * A line layer for one price, with separate above and below colors, highlighted while the
 * position is long.
 */
public interface AveragePriceLayer extends LinesPanelLayer {
	void setAveragePriceLine(double price, boolean isLong);

	void setColors(Color aboveColor, Color belowColor);
	
	void reset(int index);
}
