/*
 * Layer contract for a user indicator that is both positioned and pixel-scorable. It takes
 * indicator points and indicator marks with colours, icon, size and tooltip, and reports its title
 * and the id of the last high-scored indicator.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public interface UserIndicatorApi extends PixelScorable, PositionedLayer {

	public abstract void reset(int n);

	public abstract void expand(int n);

	/**
	 * X positions and values come as two ArrayLists together with a separate int.
	 */
	public abstract void setIndicatorPoints(
			int n,
			ArrayList<Integer> xValues,
			ArrayList<Double> indicatorValues);

	public abstract void resetIndicatorPoints();

	public abstract String getTitle();

	public abstract void addIndicator(
			final int id,
			final short leftBorder,
			final short rightBorder,
			final int timeCode2,
			final Color up,
			final short leftBorder2,
			final short rightBorder2,
			final int timeCode3,
			final Color down,
			final BufferedImage icon,
			final int widthPixels,
			final int heightPixels,
			final String tooltip);

	public abstract int getLastHighScoredIndicatorId();

}
