/*
 * Positioned layer contract for a time axis: five colours, an int value array that can be added
 * to, moved, trimmed or reset, plus time zone, time range, scale height, grid lines and tick panel
 * switches.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.TimeZone;

public interface TimeAxisApi extends PositionedLayer {

	public abstract void setColors(
			Color textCol,
			Color boundsCol,
			Color gridCol,
			Color minorTickCol,
			Color createByUserColor);

	public abstract void addValues(int[] arr);

	public abstract void resetValues();

	public abstract void moveValues(int n);

	public abstract void removeLast();

	public abstract void setTimeZone(TimeZone timeZone);

	public abstract void setScaleHeight(int h);

	public abstract void setShowGridLines(boolean b);

	public abstract void setShowTimeTicksPanel(boolean b);

	/**
	 * The range bounds are longs, unlike the int values passed to addValues.
	 */
	public abstract void setTimeRange(long tFrom, long tTo);

	public abstract void setFontSize(int side);

}
