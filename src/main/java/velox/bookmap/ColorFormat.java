/*
 * Turns a color into lowercase #rrggbb text; masking drops alpha, so red gives #ff0000.
 */
package velox.bookmap;

import java.awt.Color;

public class ColorFormat {

    public static String toHexString(Color color) {
        if (color == null) {
            throw new IllegalArgumentException("color can not be null");
        }
        return String.format("#%06x", color.getRGB() & 0xffffff);
    }
}
