/*
 * Adapts a UserIndicatorApi to WrappedPainter by forwarding colour, pixel score, highlight and
 * last-y calls to it, and reports that same object as the inner scorable.
 */
package velox.bookmap;

import java.awt.Color;

public class PainterAdapter implements WrappedPainter {
    private UserIndicatorApi painter;

    public PainterAdapter(UserIndicatorApi painter) {
        this.painter = painter;
    }

    @Override
    public Color getColor() {
        return painter.getColor();
    }

    @Override
    public int getDataInPixelScore(int x, int y) {
        return painter.getDataInPixelScore(x, y);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        painter.setHighlighted(highlighted);
    }

    @Override
    public int getLastYPixel() {
        return painter.getLastYPixel();
    }

    @Override
    public PixelScorable getInner() {
        return painter;
    }
}
