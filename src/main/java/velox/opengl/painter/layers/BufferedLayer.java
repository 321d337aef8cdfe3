package velox.opengl.painter.layers;

import velox.bookmap.SubpixelLayer;

/**
 * Layer whose content can be shifted by a subpixel horizontal offset.
 *
 */
public abstract class BufferedLayer extends AbstractLayer implements SubpixelLayer {

	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	/**
	 * A float offset lets content shift by fractions of a pixel.
	 */
	@Override
	public native void setSubpixelXOffset(float xOffset);
	
}
