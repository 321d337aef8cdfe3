/*
 * Feeds a native layer a color, a style, a line width and packed query data. The protected
 * constructor lets subclasses pick bounds, and the public one uses a 1×1 rectangle at the origin.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.GhostLinesApi;

public class GhostLinesLayer extends AbstractLayer implements GhostLinesApi {

	private native void construct(int x, int y, int width, int height);

	protected GhostLinesLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public GhostLinesLayer() {
		this(0, 0, 1, 1);
	}

	private native void setColor(int color);

	@Override
	public void setColor(Color color) {
		// getRGB packs the color as ARGB, and a null color throws NullPointerException.
		setColor(color.getRGB());
	}

	@Override
	public native void setStyle(int style);
	@Override
	public native void setLineWidth(int lineWidth);
	@Override
	public native void setData(int packedQueries, int[] values, int count);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
