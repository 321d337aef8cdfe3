/*
 * Declares a positioned candle layer: reset from a start index, candle list with a keepLast flag,
 * colors, candle, frame and shadow widths, VWAP and highlight flags, and pixel scoring with
 * tolerance.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.List;

public interface CandlesticksApi extends PositionedLayer {
void reset(int startIndex);
	
	void setCandles(List<CandleSeries.CandleInformation> candles, boolean keepLast);
	
	void setColors(Color upColor, Color downColor, Color upFrameColor, Color downFrameColor, Color shadowColor);
	
	void setCandleWidth(int candleWidth);
	
	void setFrameWidth(int frameWidth);
	
	void setShadowWidth(int shadowWidth);
	
	void setShowVwap(boolean showBid, boolean showAsk);
	
	void setHighlighted(boolean highlighted);

	int getPixelScore(int x, int y);
	
	void setTolerance(int tolerance); 
}
