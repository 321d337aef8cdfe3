/*
 * Positioned layer that holds other layers added with an int id and later removed and disposed,
 * plus a subpixel x offset, background colour and bars.
 */
package velox.bookmap;

import java.awt.Color;

public interface SubpixelContainerApi extends PositionedLayer {

	public abstract void addLayer(PositionedLayer container, int Id);

	public abstract void removeAndDisposeLayer(PositionedLayer showAltIndicator);

	public abstract void setSubpixelXOffset(float f);

	public abstract void setBackgroundColor(Color color);

	public abstract void addBar(int x1, int x2, double y1, double y2);

}
