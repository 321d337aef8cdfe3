/*
 * Declares a positioned widget whose one setting is a color.
 */
package velox.bookmap;

import java.awt.Color;

public interface ColoredWidget extends PositionedWidget {
	void setColor(Color color);
}
