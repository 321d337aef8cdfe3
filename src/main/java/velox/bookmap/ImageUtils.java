package velox.bookmap;

import java.awt.image.BufferedImage;

/**
 * Reads images into the ARGB pixel arrays the native layers take, row by row from the top left.
 */
public class ImageUtils {

    public static int[] toPixels(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        return image.getRGB(0, 0, width, height, null, 0, width);
    }

    public static int[] toRgbArray(BufferedImage image) {
        return toPixels(image);
    }
}
