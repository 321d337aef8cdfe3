/*
 * Declares the histogram's inputs: bar volumes with the first ask index, hidden volume, large
 * orders with two ratio thresholds and order positions. It also declares side visibility, split
 * and inverse layout, the scale label, multiplier, font size and six colors.
 */
package velox.bookmap;

import java.awt.Color;

public interface VolumeHistogramLayer extends PositionedLayer {
	void setColors(Color maxValueColor, Color bidColor, Color askColor, Color maxOrderColor, Color orderMarkerColor, Color hiddenVolumeColor);

	void setValues(int[] values, int firstAskIndex);
	
	void setHiddenVolume(int[] values);
	
	void setMaxOrders(int[] maxOrders, double minRatio, double minRatioOfMax);
	
	void setOrderPositions(int[] rows, int[] volumes);
	
	void setShowBidAsk(boolean showBid, boolean showAsk);
	
	void setShowMaxValue(boolean showMaxValue);

	void setSplit(boolean split);
	
	void setInverse(boolean inverse);

	void setMultiplier(double multiplier);

	void setFontSize(int fontSize);
}
