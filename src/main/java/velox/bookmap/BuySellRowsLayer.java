/*
 * Declares setters for a positioned layer's buy and sell row counts and offsets, column data with
 * middle, bid and ask rows, order rows, colors and the last trade row.
 */
package velox.bookmap;

import java.awt.Color;

public interface BuySellRowsLayer extends PositionedLayer {
	void setRowsCount(int buyRows, int sellRows, int buyOffset, int sellOffset);
	
	void setColumns(int[] columns, int new_middle_row, int max_bid_row, int min_ask_row);
	
	void setBuySellOrderRows(int[] buyRows, int[] sellRows);

	void setColors(Color bidColor, Color askColor, Color buyColor, Color sellColor, Color lastPriceColor, Color bidFrameCollor, Color askFrameColor);

	void setLastTrade(int lastTradeRow);
}
