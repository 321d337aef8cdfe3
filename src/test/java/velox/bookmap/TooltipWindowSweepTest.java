package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The chart's hover tooltip is placed by the anchor its text carries, not by the mouse, and the
 * translucent overlay draws its text on every repaint while the text is set.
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

    @Test
    void overlayTooltipIsDrawnAgainWhenRepaintedWithItsTextStillSet() throws Exception {
        IndicatorOverlay[] window = new IndicatorOverlay[1];
        BufferedImage[] images = new BufferedImage[2];
        NativeLoader.initialize();
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new IndicatorOverlay();
            window[0].show(new BottomInfoText(new InfoPanel.TimeInfo(1_000_000_000L, 1_000_000_000L,
                    TimeZone.getTimeZone("UTC")), List.of("Volume: 5")));
            // The first paint after the text is set, then one the system asks for (the window was
            // covered, moved or shown again) with the same text.
            for (int i = 0; i < 2; i++) {
                images[i] = new BufferedImage(window[0].getWidth(), window[0].getHeight(), BufferedImage.TYPE_INT_ARGB);
                window[0].paint(images[i].createGraphics());
            }
        });

        for (BufferedImage image : images) {
            assertTrue(HeatmapChartTest.coloured(image) > 0);
        }
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
