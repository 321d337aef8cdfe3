package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.util.List;
import java.util.TimeZone;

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
            InfoPanel.TimeInfo time = new InfoPanel.TimeInfo(1_000_000_000L, 1_000_000_000L, TimeZone.getTimeZone("UTC"));
            window[0].show(new BottomInfoText(time, List.of("Volume 12")).setPosition(100, 300));
            window[0].showAt(new Point(5, 5));
        });

        assertEquals(new Point(120, 300 - 20 - window[0].getHeight()), window[0].getLocation());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
