/*
 * Layer contract for line segments between two points, each with an id and tag, plus text; one
 * reset overload takes a maximum line count.
 */
package velox.bookmap;

import java.awt.Color;

public interface ArbitraryLinesApi extends PositionedLayer {

	public abstract void reset(int maxLines);

	public abstract void reset();

	public abstract void addLine(int x1, int y1, int x2, int y2, int id, String tag);

	public abstract void addText(String text, Color outColor);

}
