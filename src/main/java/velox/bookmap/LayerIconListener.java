/*
 * Receives a tag image for a Y pixel, along with a flag that HighlightableIndicator sets while
 * highlighted.
 */
package velox.bookmap;

import java.awt.image.BufferedImage;

public interface LayerIconListener {
    void showLayerIcon(int yPixel, BufferedImage image, boolean layerEnabled);
}
