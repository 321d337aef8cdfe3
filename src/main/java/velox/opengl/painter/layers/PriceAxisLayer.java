/*
 * Sets a price axis's position, labels, gap and font size through native methods. The position and
 * last minimum width can be read back. Only the label color goes through a Java conversion to a
 * packed ARGB int.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.PriceAxisApi;

public class PriceAxisLayer extends AbstractLayer implements PriceAxisApi {

	private native void construct(int x, int y, int width, int height);

	public PriceAxisLayer() {
		this(0, 0, 1, 1);
	}

	protected PriceAxisLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	@Override
	public native void setPosition(int position);
	@Override
	public native int getPosition();
	@Override
	public native void setLabels(String[] formatedValues);
	@Override
	public native void setHoriontalGap(int gap);

	private native void setLabelsColor(int color);
	@Override
	public void setTextColor(Color color) {
		// The interface name setTextColor maps to the native setLabelsColor.
		setLabelsColor(color.getRGB());
	}

	@Override
	public native int getLastMinWidth();

	@Override
	public native void setFontSize(int fontSize);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
