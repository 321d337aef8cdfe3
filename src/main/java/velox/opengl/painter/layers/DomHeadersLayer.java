/*
 * Passes a header layer's text, font size and three colors to native methods. The Color overload
 * of setColors converts the colors to packed ARGB ints first.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.ThreeColorLayer;

public class DomHeadersLayer extends AbstractLayer implements ThreeColorLayer {

	private native void construct(int x, int y, int width, int height);

	public DomHeadersLayer() {
		construct(0, 0, 1, 1);
	}

	private native void setColors(int buyPlaceholderBackgroundColor, int buyColor, int sellColor);

	@Override
	public void setColors(Color buyPlaceholderBackgroundColor, Color buyColor, Color sellColor) {
		// A null color fails here with NullPointerException, before anything is sent.
		setColors(buyPlaceholderBackgroundColor.getRGB(), buyColor.getRGB(), sellColor.getRGB());
	}

	@Override
	public native void setText(String text);

	private static native void initFieldId();

	static {
		initFieldId();
	}

	@Override
	public native void setFontSize(int fontSize);
}
