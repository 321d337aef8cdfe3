/*
 * Declares a positioned layer fed column values with start, middle, bid and ask rows, plus five
 * colors, frame and price visibility flags, font size and row setup.
 */
package velox.bookmap;

import java.awt.Color;

public interface ColumnsLayer extends PositionedLayer {
	void setRowsCount(int scheme, int startTick, String symbol);

	void setColumns(int[] columns, int startRow, int middleRow, int bidRow, int askRow);

	void setColors(Color bidFillColor, Color askFillColor, Color midFillColor, Color frameColor, Color textColor);

	void setCancelFrameVisible(boolean visible);

	void setBidAskFramesVisible(boolean bidFrameVisible, boolean askFrameVisible);

	void setPriceVisible(boolean visible);

	void setFontSize(int fontSize);
}
