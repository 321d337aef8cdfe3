package velox.bookmap;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads images shipped on the class path, by paths such as "resources/icons/chess.jpg". The dark
 * flag (BuildFlags.iconColor) selects icons for a dark background: the stored colours are
 * inverted, the alpha is kept.
 */
public final class IconLoader {

    /**
     * DEFAULT multiplies the icon's colours by the given colour, TINTED paints every visible pixel
     * with it.
     */
    public enum IconStyle {
        DEFAULT,
        TINTED
    }

    private IconLoader() {
    }

    /**
     * The resource's bytes. A missing resource throws IOException.
     */
    public static byte[] loadResource(String path) throws IOException {
        try (InputStream in = IconLoader.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                throw new IOException("Resource not found: " + path);
            }
            return in.readAllBytes();
        }
    }

    public static BufferedImage load(String path) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(loadResource(path)));
        if (image == null) {
            throw new IOException("Not an image: " + path);
        }
        return toArgb(image);
    }

    public static BufferedImage load(String path, boolean dark) throws IOException {
        BufferedImage image = load(path);
        return dark ? invert(image) : image;
    }

    public static BufferedImage loadImage(String path) throws IOException {
        return load(path);
    }

    public static BufferedImage loadImage(String path, boolean dark) throws IOException {
        return load(path, dark);
    }

    /**
     * For fixed icons shipped with the program, so a missing one is an unchecked error.
     */
    public static ImageIcon loadIcon(String path, boolean dark) {
        try {
            return new ImageIcon(load(path, dark));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * PNG bytes of the icon.
     */
    public static byte[] loadIconBytes(String path, boolean dark) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(load(path, dark), "png", out);
        return out.toByteArray();
    }

    /**
     * For fixed icons shipped with the program, so a missing one is an unchecked error.
     */
    public static ImageIcon loadIcon(String path, Color color, IconStyle style, boolean dark) {
        try {
            BufferedImage image = load(path, dark);
            return new ImageIcon(style == IconStyle.TINTED ? tint(image, color) : multiply(image, color));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every visible pixel painted with the colour, keeping its alpha.
     */
    public static BufferedImage tint(BufferedImage image, Color color) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int rgb = color.getRGB() & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                result.setRGB(x, y, (image.getRGB(x, y) & 0xFF000000) | rgb);
            }
        }
        return result;
    }

    private static BufferedImage multiply(BufferedImage image, Color color) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int r = ((argb >> 16) & 0xFF) * color.getRed() / 255;
                int g = ((argb >> 8) & 0xFF) * color.getGreen() / 255;
                int b = (argb & 0xFF) * color.getBlue() / 255;
                result.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
            }
        }
        return result;
    }

    private static BufferedImage invert(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                result.setRGB(x, y, image.getRGB(x, y) ^ 0x00FFFFFF);
            }
        }
        return result;
    }

    private static BufferedImage toArgb(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        result.getGraphics().drawImage(image, 0, 0, null);
        return result;
    }
}
