package velox.bookmap;

import java.awt.Color;

/**
 * Layers that can score how well a pixel matches their data and can be highlighted.
 */
public interface PixelScorable {
    
    /**
     * Score for how well the data matches pixel (x, y), used with setHighlighted to mark a layer.
     */
    int getDataInPixelScore(int x, int y);

    void setHighlighted(boolean highlight);

    Color getColor();

    int getLastYPixel();

}
