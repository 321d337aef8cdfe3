package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Transparent, always-on-top, non-focusable window that paints tooltip-style lines.
 */
public class IndicatorOverlay extends BaseOverlayWindow {
    public IndicatorOverlay() {
        setAlwaysOnTop(true);
        setFocusable(false);
        setSize(BookmapUiDefaults.getDefaultSize());

        // Alpha 0 makes only the painted tooltip visible.
        setBackground(new Color(0, 0, 0, 0));
        setLocationRelativeTo(null);
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D gg = (Graphics2D) g;
        // Draws the text set last on every paint, so a repaint the system asks for keeps it shown;
        // reset clears hasContent and the window then draws nothing.
        if (lines == null || !hasContent) {
            return;
        }
        // Slate color at alpha 200, slightly translucent.
        Color color = new Color(
                BookmapUiDefaults.midSlateAlt.getRed(),
                BookmapUiDefaults.midSlateAlt.getGreen(),
                BookmapUiDefaults.midSlateAlt.getBlue(),
                200);
        TooltipManager.paint(this, getRootPane(), gg, null, color, null, lines, true);
    }

    @Override
    public void show(BottomInfoText fh) {
        if (fh != null) {
            setData(fh);
        } else {
            reset();
        }
        repaint();
    }

    @Override
    public void showAt(Point point) {
        // The point argument is ignored. Anchor (300, 400) with height 60 places the window at
        // (320, 320).
        if (anchor != null) {
            // 20 px offset from the anchor point
            super.setLocation(new Point(anchor.x + 20,
                    anchor.y - 20 - getHeight()));
        }
        TooltipManager.positionTip(this, this.getRootPane());
    }
}
