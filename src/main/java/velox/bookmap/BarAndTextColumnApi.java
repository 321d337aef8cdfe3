/*
 * Subpixel layer contract for a column of bars and text: six colours, volume arrays with scaling
 * values, a multiplier, font size and switches for sides, bars, numbers, zeroes and the maximum
 * value.
 */
package velox.bookmap;

import java.awt.Color;

public interface BarAndTextColumnApi extends SubpixelLayer {

	public abstract void setColors(Color leftTextColor, Color buyColor, Color sellColor, Color highTextColor,
			Color highColor, Color textBkgdColor);

	/**
	 * Both int arrays arrive in one call together with their limits, so a single call carries
	 * everything needed for the values.
	 */
	public abstract void setValues(
			int[] volumes,
			int[] volMarks,
			int maxVolume,
			int tempVolume,
			double maxOrderCoef,
			int minUnitSize,
			boolean b);

	public abstract void setSeparateVolumes(boolean b);

	public abstract void setShowZeroes(final boolean b);

	public abstract void showLeft(boolean b);

	public abstract void showRight(boolean b);

	public abstract void showBars(boolean b);

	public abstract void showNumbers(boolean b);

	public abstract void showMaxValue(boolean b);

	public abstract void setMultiplier(double mult);

	public abstract void setFontSize(int height);

}
