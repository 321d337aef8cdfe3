/*
 * Drives a native dot layer. reset takes a row count, setDotPosition places a dot by index and
 * price, and setRadius sets its radius. The Java side only converts the color to a packed ARGB
 * int.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.DotLayer;

public class HighlightedDotLayer extends AbstractLayer implements DotLayer {

	private native void construct(int x, int y, int width, int height);

	protected HighlightedDotLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public HighlightedDotLayer() {
		this(0, 0, 1, 1);
	}

	private native void setColor(int color);
	@Override
	public void setColor(Color c) {
		// A null color throws NullPointerException before the native call.
		setColor(c.getRGB());
	}

	@Override
	public native void reset(int rows);
	@Override
	public native void setDotPosition(int index, double price);
	@Override
	public native void setRadius(int radius);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
