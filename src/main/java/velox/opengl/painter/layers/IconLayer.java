/*
 * Fronts a native icon layer. reset takes a capacity, addIcon places an image at an index and
 * price with pixel offsets, and removeLastIcon drops the last one. getDataInPixelScore scores a
 * pixel position under the tolerance set by setScoreTolerance.
 */
package velox.opengl.painter.layers;

import java.awt.image.BufferedImage;

import velox.bookmap.IconApi;
import velox.bookmap.ImageUtils;

public class IconLayer extends AbstractLayer implements IconApi {

	private native void construct(int x, int y, int width, int height);

	protected IconLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public IconLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public native void reset(int capacity);

	private native void addIcon(int index, double price, int[] imageData, int width, int height, int xOffset, int yOffset);
	@Override
	public void addIcon(int index, double price, BufferedImage image, int xOffset, int yOffset) {
		// A null image is passed as a null pixel array with width and height 0. Otherwise
		// ImageUtils.toPixels supplies the pixels, and the image supplies its own width and
		// height.
		addIcon(index, price, image == null ? null : ImageUtils.toPixels(image), image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight(), xOffset, yOffset);
	}

	@Override
	public native void removeLastIcon();
	@Override
	public native int getDataInPixelScore(int x, int y);
	@Override
	public native void setScoreTolerance(int tolerance);
	@Override
	public native void setHighlighted(boolean state);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
