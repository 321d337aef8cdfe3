/*
 * Declares a positioned layer with per-index level colors and widths and two reset forms.
 */
package velox.bookmap;

import java.awt.Color;

public interface LevelLayer extends PositionedLayer {
	void setLevelColor(int index, Color color, int lineWidth);
	
	void setLineWidth(int lineWidth);

	void reset(int startIndex);
	
	void reset();
}
