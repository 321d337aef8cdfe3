/*
 * Checks how the toolbar's screenshot path behaves: one test points the static screenshots
 * directory at a temporary folder, shows a red panel in a packed frame on the event thread, takes
 * a screenshot and reads the PNG back to check its folder, its name prefix and its red centre
 * pixel. A second test reads the image of a canvas that was never shown, and a third clears the
 * directory and expects an IllegalStateException. The directory is static state shared with every
 * other test, so each test that changes it restores it in finally.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A screenshot of the window holding a chart component, written as a PNG into the screenshots
 * directory, as the toolbar's screenshot button takes it.
 */
class ScreenshotChartTest {

    @Test
    void windowIsSavedAsPngNamedAfterTheComment(@TempDir Path dir) throws Exception {
        // The old value is kept so finally can put it back; otherwise later tests would keep
        // writing into this test's temporary folder.
        Path saved = AppVersion.screenshotsDirectory;
        AppVersion.screenshotsDirectory = dir;
        // The lambda can only capture effectively final locals, so the path and the frame leave it
        // through these holders.
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<JFrame> frame = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                JPanel chart = new JPanel();
                chart.setBackground(Color.RED);
                chart.setPreferredSize(new Dimension(120, 80));
                frame.set(new JFrame());
                frame.get().getContentPane().add(chart);
                frame.get().pack();
                // pack sizes the frame around the panel's preferred 120 by 80 pixels before the
                // screenshot is taken.
                frame.get().setVisible(true);
                path.set(ScreenshotTaker.takeScreenshot(chart, null, "ES", 0L));
            });
            File file = new File(path.get());
            assertEquals(dir.toFile(), file.getParentFile());
            assertTrue(file.getName().startsWith("ES_screenshot_"), file.getName());
            BufferedImage image = ImageIO.read(file);
            // The centre pixel lies inside the red panel whatever surrounds it in the window;
            // getRGB compares alpha too, so the pixel must be fully opaque red.
            assertEquals(Color.RED.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        } finally {
            AppVersion.screenshotsDirectory = saved;
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
        }
    }

    @Test
    void chartNotYetLaidOutGivesABlankFramebufferImage() throws Exception {
        AtomicReference<BufferedImage> image = new AtomicReference<>();
        // A getRGB of 0 means every ARGB channel is zero, a fully transparent pixel.
        SwingUtilities.invokeAndWait(() -> image.set(new BookMapCanvas(null, null, true).getFramebufferImage()));
        assertEquals(0, image.get().getRGB(0, 0));
    }

    @Test
    void withoutScreenshotsDirectoryNothingIsTaken() throws Exception {
        Path saved = AppVersion.screenshotsDirectory;
        AppVersion.screenshotsDirectory = null;
        try {
            // If assertThrows fails on the event thread, invokeAndWait rethrows the failure
            // wrapped in an InvocationTargetException, so the test still fails.
            SwingUtilities.invokeAndWait(() -> assertThrows(IllegalStateException.class,
                    () -> ScreenshotTaker.takeScreenshot(new JPanel(), null, null, 0L)));
        } finally {
            AppVersion.screenshotsDirectory = saved;
        }
    }
}
