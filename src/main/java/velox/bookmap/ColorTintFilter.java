/*
 * Image filter that tints each pixel by scaling its red, green and blue by the tint's matching
 * channel over 255, keeping alpha unchanged.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class ColorTintFilter extends RGBImageFilter{

	private Color tintColor = null;
	
	/* color of the tint */
	public ColorTintFilter(Color color){
		this.tintColor = color;
	}
	
	@Override
	public int filterRGB(int x, int y, int rgb) {
		int alpha   = (rgb >> 24) & 0xff;
		int red     = (rgb >> 16) & 0xff;
		int green   = (rgb >>  8) & 0xff;
		int blue    = (rgb >>   0) & 0xff;
		// Integer math: green 200 with a tint green of 128 gives 200*128/255 = 100, and a tint
		// channel of 255 leaves the value as it is.
		green = green * this.tintColor.getGreen() / 255;
		red = red * this.tintColor.getRed() / 255;
		blue = blue * this.tintColor.getBlue() / 255;
		rgb = alpha << 24 | red << 16 | green << 8 | blue;
		return rgb;
	}
}
