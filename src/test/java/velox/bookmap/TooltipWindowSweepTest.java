package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The chart's hover tooltip is placed by the anchor its text carries, not by the mouse.
 */
class TooltipWindowSweepTest {

    @Test
    void anchoredTooltipSitsAboveRightOfItsAnchor() throws Exception {
        TooltipWindow[] window = new TooltipWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new TooltipWindow();
            // The anchor a shown hover text stores (BottomInfoText.position).
            window[0].anchor = new Point(100, 300);
            window[0].showAt(new Point(5, 5));
        });

        assertEquals(new Point(120, 300 - 20 - window[0].getHeight()), window[0].getLocation());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
