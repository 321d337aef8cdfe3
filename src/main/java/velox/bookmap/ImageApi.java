/*
 * Declares a SubpixelLayer whose content is set from one BufferedImage.
 */
package velox.bookmap;

import java.awt.image.BufferedImage;

public interface ImageApi extends SubpixelLayer {
	void setImage(BufferedImage image);
}
