/*
 * Declares a SubpixelLayer fed with an int array plus a current index, period and total length. It
 * also has setters for display flags, colors, a multiplier and font size.
 */
package velox.bookmap;

import java.awt.Color;

public interface AggregatedBidAskLayer extends SubpixelLayer {
	void setValues(int[] values, int currentIndex, int period, int totalLength);
	
	void setShowZeroes(boolean showZeroes);
	
	void setShowBidAsk(boolean showBid, boolean showAsk, int method);

	void setSplit(boolean split);
	
	void setInverse(boolean inverse);

	void setMultiplier(double multiplier);
	
	void setColors(Color bidColor, Color askColor);

	void setAggregation(Aggregation aggregation);
	void setFontSize(int fontSize);
	
	/**
	 * Each mode carries a fixed int code, returned by getValue: 0 for MAX, 1 for SUM.
	 */
	public enum Aggregation {
		MAX(0),
		SUM(1);
		private int value;
		
		private Aggregation(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
}
