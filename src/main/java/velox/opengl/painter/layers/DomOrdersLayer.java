/*
 * Takes order strings, font size and five colors for a native layer. The Java side only converts
 * the Colors to packed ARGB ints and runs initFieldId once at class load.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.DomOrdersApi;

public class DomOrdersLayer extends AbstractLayer implements DomOrdersApi {

	private native void construct(int x, int y, int width, int height);

	public DomOrdersLayer() {
		construct(0, 0, 1, 1);
	}

	@Override
	public native void setOrders(String[] orders);

	private native void setColors(int buyColor, int executedBuyColor, int sellColor, int executedSellColor, int textColor);

	@Override
	public void setColors(Color buyColor, Color executedBuyColor, Color sellColor, Color executedSellColor, Color textColor) {
		// The order must match the native signature: buy, executed buy, sell, executed sell, then
		// text.
		setColors(buyColor.getRGB(), executedBuyColor.getRGB(), sellColor.getRGB(), executedSellColor.getRGB(), textColor.getRGB());
	}

	private static native void initFieldId();

	static {
		initFieldId();
	}

	@Override
	public native void setFontSize(int fontSize);
}
