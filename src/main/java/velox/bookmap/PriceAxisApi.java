/*
 * Positioned layer contract for a price axis: labels, text colour, font size, an int position, a
 * horizontal gap and a readable last minimum width.
 */
package velox.bookmap;

import java.awt.Color;

public interface PriceAxisApi extends PositionedLayer {

	public abstract void setPosition(int f);

	public abstract int getPosition();

	public abstract void setLabels(String[] s);

	public abstract void setHoriontalGap(int c);

	public abstract void setTextColor(Color labelTextColor);

	public abstract int getLastMinWidth();

	public abstract void setFontSize(int side);

}
