/*
 * Positioned layer contract for vertical lines added by x, an int and a string, with text and two
 * forms of reset.
 */
package velox.bookmap;

import java.awt.Color;

public interface VerticalLinesApi extends PositionedLayer {

	public abstract void reset(int n);

	public abstract void reset();

	public abstract void addLine(int x, int i, String string);

	public abstract void addText(String text, Color outColor);

}
