/*
 * Feeds a native layer the last, last-buy and last-sell values, an x offset and a side flag. A
 * multiplier, font size and four colors complete its setup, and the colors are converted to packed
 * ARGB ints in Java.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.MultiColorLayer;

public class LastTradePriceLayer extends AbstractLayer implements MultiColorLayer {

	private native void construct(int x, int y, int width, int height);

	protected LastTradePriceLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public LastTradePriceLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public native void setData(int last, int lastBuy, int lastSell, int xOffset, boolean lastIsBuy);
	private native void setColor(int frame, int textColorBuy, int textColorSell, int emptyColor);

	@Override
	public void setColors(Color frame, Color textColorBuy, Color textColorSell, Color emptyColor) {
		// The interface's setColors maps to the native setColor in the same order: frame, buy
		// text, sell text, empty color. A null color throws NullPointerException.
		setColor(frame.getRGB(), textColorBuy.getRGB(), textColorSell.getRGB(), emptyColor.getRGB());
	}

	@Override
	public native void setMultiplier(double multiplier);
	@Override
	public native void setFontSize(int fontSize);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
