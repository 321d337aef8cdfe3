/*
 * Declares a positioned layer taking a row count and a color array.
 */
package velox.bookmap;

import java.awt.Color;

public interface ColoredRows extends PositionedLayer {
	void setRowsCount(int rowsCount);
	
	void setColors(Color[] colors);
}
