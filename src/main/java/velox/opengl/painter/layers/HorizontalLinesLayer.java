/*
 * Sets gap, line width and color for a layer of horizontal lines through native methods. The gap
 * can be read back with getHorizontalGap.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.GapLineLayer;

public class HorizontalLinesLayer extends AbstractLayer implements GapLineLayer {
	private native void construct(int x, int y, int width, int height);

	protected HorizontalLinesLayer(int left, int top, int width, int height) {
		construct(left, top, width, height);
	}

	public HorizontalLinesLayer() {
		this(0, 0, 1, 1);
	}

	private native void setColor(int color);
	@Override
	public void setColor(Color c) {
		// The color reaches native code as the packed ARGB int from getRGB.
		setColor(c.getRGB());
	}

	@Override
	public native void setHoriontalGap(int gap);
	@Override
	public native int getHorizontalGap();
	@Override
	public native void setLineWidth(int lineWidth);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
