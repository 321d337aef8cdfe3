/*
 * Keeps two colors for a native layer, which get them as packed ARGB ints in one native call.
 * Bounds come from the protected constructor or default to 1×1 at the origin.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.ColoredLayer;

public class GradientRectangleLayer extends AbstractLayer implements ColoredLayer {
	private native void construct(int x, int y, int width, int height);

	protected GradientRectangleLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public GradientRectangleLayer() {
		this(0, 0, 1, 1);
	}

	private native void setColor(int topLeftColor, int bottomLeftColor);

	@Override
	public void setColors(Color topLeftColor, Color bottomLeftColor) {
		// The interface method is setColors but the native setter is setColor, and both colors go
		// in a single call.
		setColor(topLeftColor.getRGB(), bottomLeftColor.getRGB());
	}

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
