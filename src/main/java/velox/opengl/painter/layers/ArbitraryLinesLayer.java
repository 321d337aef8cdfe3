/*
 * Native-backed layer whose reset, addLine and text color calls go straight to native code. It has
 * no static block; instead each constructor run calls initFieldId just before construct creates
 * the native object. addText only forwards the text and the color's ARGB int to the native
 * setColor.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.ArbitraryLinesApi;

public class ArbitraryLinesLayer extends AbstractLayer implements ArbitraryLinesApi {

	private native static void initFieldId();

	public ArbitraryLinesLayer(int x, int y, int width, int height){
		initFieldId();
		construct(x, y, width, height);
	}
	
	public ArbitraryLinesLayer() {
		this(0, 0, 1, 1);
	}

	private native void construct(int x, int y, int width, int height);

	@Override
	public native void reset(int arg0);

	@Override
	public native void reset();

	@Override
	public native void addLine(int i, int j, int k, int l, int m, String s);

	@Override
	public void addText(String text, Color color) {
		setColor(text, color.getRGB());
	}
	
	private native void setColor(String text, int argb);
	
}
