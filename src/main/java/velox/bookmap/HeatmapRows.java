/*
 * Declares a SubpixelLayer fed a two-dimensional intensity array, with color, per-index update and
 * row and pixel lookups.
 */
package velox.bookmap;

import java.awt.Color;

public interface HeatmapRows extends SubpixelLayer {
	void setColor(Color color);
	
	void clear();
	
	void prepareData(int[][] intensities);
	
	void update(int index);
	
	int rowAtY(int y);
	
	int middleOfRow(int row);
	
	int getRowHeight();
}
