/*
 * Sends line width and resets for a layer of price levels straight to native code. setLevelColor
 * adapts the interface's int arguments to addLevel.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.LevelLayer;

public class MultiLevelLayer extends AbstractLayer implements LevelLayer {

	private native void construct(int x, int y, int width, int height);

	protected MultiLevelLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public MultiLevelLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public native void setLineWidth(int width);
	@Override
	public native void reset(int size);

	public native void addLevel(double price, int color, double start);

	@Override
	public void setLevelColor(int price, Color color, int segmentNumber) {
		// Both ints widen to double, and segmentNumber becomes the start argument. For example,
		// price 4500 with segment 3 gives addLevel(4500.0, rgb, 3.0).
		addLevel(price, color.getRGB(), segmentNumber);
	}

	@Override
	public native void reset();

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
