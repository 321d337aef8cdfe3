/*
 * Shows one image on a BufferedLayer-based native layer. The Java side turns the image into a
 * pixel array plus its width and height.
 */
package velox.opengl.painter.layers;

import java.awt.image.BufferedImage;

import velox.bookmap.ImageApi;
import velox.bookmap.ImageUtils;

public class ImageLayer extends BufferedLayer implements ImageApi {

	private native void construct(int x, int y, int width, int height);

	protected ImageLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public ImageLayer() {
		this(0, 0, 1, 1);
	}

	private native void setImage(int[] imageData, int width, int height);
	@Override
	public void setImage(BufferedImage image) {
		// A null image becomes an empty array, not null, with a size of 0×0.
		setImage(image == null ? new int[] {} : ImageUtils.toPixels(image), image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
	}

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
