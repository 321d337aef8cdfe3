/*
 * Native-backed bar layer whose bar color and maximum bar size are fixed at construction: the
 * Color is packed to ARGB with getRGB and passed, with the bounds, to native construct.
 * setBookDepth is its only other method and is native.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.BookDepthApi;

public class BookDepthLayer extends AbstractLayer implements BookDepthApi {

	private native static void initFieldId();
	
	static {
		initFieldId();
	}
	
	protected BookDepthLayer(int x, int y, int width, int height, Color barColor, int maxBarSizeInPixels) {
		construct(x, y, width, height, barColor.getRGB(), maxBarSizeInPixels);
	}

	public BookDepthLayer(Color barColor, int maxBarSizeInPixels) {
		this(0, 0, 1, 1, barColor, maxBarSizeInPixels);
	}

	private native void construct(int x, int y, int width, int height, int color, int maxBarSizeInPixels);
	
	@Override
	public native void setBookDepth(int lowerLevel, int upperLevel, int depth);

}
