/*
 * Declares a positioned layer of images placed by x and value with pixel offsets, supporting
 * last-icon removal, reset, highlight and pixel scoring with tolerance.
 */
package velox.bookmap;

import java.awt.image.BufferedImage;

public interface IconApi extends PositionedLayer {
	void reset(int startIndex);

	void addIcon(int x, double value, BufferedImage image, int loffsetX, int loffsetY);

	void removeLastIcon();
	
	int getDataInPixelScore(int x, int y);

	void setScoreTolerance(int tolerance);

	void setHighlighted(boolean b);
}
