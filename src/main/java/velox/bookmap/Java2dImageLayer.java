/*
 * Holds one image and draws it at the top-left of the scroll layer's buffered content. setImage
 * swaps the image and calls invalidate.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Java2dImageLayer extends BufferedScrollLayer implements ImageApi {

	private BufferedImage image;

	@Override
	protected void drawContent(Graphics2D g, boolean fastMove) {
		// clearRect fills with the background color, so a fully transparent background wipes the
		// previous contents. A null image leaves the layer empty.
		g.setBackground(new Color(0, 0, 0, 0));
		g.clearRect(0, 0, this.width, this.height);
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}

	@Override
	public void setImage(BufferedImage image) {
		this.image = image;
		invalidate();
	}

	@Override
	public void onChange() {
	}

}
