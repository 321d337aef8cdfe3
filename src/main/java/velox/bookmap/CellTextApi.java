/*
 * Declares a positioned widget showing text with a color, font size and small-cell rule.
 */
package velox.bookmap;

import java.awt.Color;

public interface CellTextApi extends PositionedWidget {
	void ignoreSmallCellSize(int barWidth, boolean barWidthRuleFontSize, int barWidthLimit);
	
	void setColor(Color color);
	
	void setText(String value);

	void setFontSize(int fontSize);
}
