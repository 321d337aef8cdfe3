/*
 * Most layer interfaces in this package extend it, some through SubpixelLayer or LinesPanelLayer,
 * so layout code can place any of those layers through the same calls. Position and size are set
 * by move and resize and queried through getX, getY, getWidth and getHeight.
 */
package velox.bookmap;

import velox.opengl.painter.data.Alignment;

// position, size, visibility and content alignment of a layer
public interface PositionedLayer {

	public abstract void move(int x, int y);

	public abstract void resize(int width, int height);

	public abstract void setVisible(boolean b);

	public abstract boolean isVisible();

	public abstract void setContentAlignment(Alignment alignment);

	public abstract void setContentVerticalAlignment(Alignment alignment);

	public abstract void moveContent(int n);

	public abstract int getHeight();

	public abstract int getWidth();

	public abstract int getX();

	public abstract int getY();

}
