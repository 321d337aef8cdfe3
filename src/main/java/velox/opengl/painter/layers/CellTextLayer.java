/*
 * Text cell layer with no Java-side state: the constructor creates the native object at the given
 * bounds, or 0,0 and 1x1 by default, and text, font size and small-cell handling are native.
 * setColor is the only Java logic, turning the Color into an ARGB int with getRGB.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.CellTextApi;

/**
 * Simple text layer implementation
 *
 */
public class CellTextLayer extends CellLayer implements CellTextApi {


	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	protected CellTextLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
		this.construct(windowX, windowY, windowWidth, windowHeight);
	}
	
	public CellTextLayer() {
		this(0, 0, 1, 1);
	}
	
	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);
	
	
	@Override
	public native void ignoreSmallCellSize(int height, boolean align, int offset);

	private native void setColor(int argb);
	
	@Override
	public void setColor(Color color) {
		setColor(color.getRGB());
	}

	@Override
	public native void setText(String text);

	@Override
	public native void setFontSize(int fontSize);

}
