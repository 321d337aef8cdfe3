/*
 * Abstract layer of text labels with grid and text colors, built on BufferedLayer so it also takes
 * a subpixel x offset; it declares no constructor and leaves creating the native object to
 * subclasses such as CurrentPricesLayer. Its only Java logic is setColors, which packs the four
 * Colors into ARGB ints with getRGB and passes them, in the same order, to the private native
 * overload.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.LinesPanelLayer;

public abstract class AbstractPricesLayer extends BufferedLayer implements LinesPanelLayer {

	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	@Override
	public native void update(String[] labels, boolean showBackground);
	
	@Override
	public native void setLineOnlyHeight(int lineOnlyHeight);
	
	private native void setColors(int highGrid, int highText, int lowGrid, int lowText);
	
	@Override
	public void setColors(Color highGrid, Color highText, Color lowGrid, Color lowText) {
		setColors(highGrid.getRGB(), highText.getRGB(), lowGrid.getRGB(), lowText.getRGB());
	}

	@Override
	public native void setFlip(boolean flipped);

	@Override
	public native int getLastMinWidth();

	@Override
	public native void setLastMinWidth(int lastMinWidth);

	@Override
	public native void setFontSize(int fontSize);
	
}
