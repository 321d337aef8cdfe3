/*
 * Saves a picture of the window holding a given component to a file and returns its absolute path,
 * or null when no file exists afterwards. On macOS the image comes from the native window-capture
 * helper, which finds the window among this process's windows by title; elsewhere the first child
 * of the top-level container is painted into an in-memory image and written as PNG through
 * ImageIO. The target is a caller-given file or a unique, time-named file in the screenshot
 * directory, and whether that directory is defined also decides whether screenshots are supported.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.common.utils.mac.WindowCapture;
import velox.common.utils.mac.WindowInfo;

public class ScreenshotTaker {

    /**
     * On macOS a directory is always returned, so support there is always reported.
     */
    public static boolean isScreenshotSupported() {

        return getScreenshotDirectory() != null;
    }

    private static Path getScreenshotDirectory() {
        if (SystemUtils.IS_OS_MAC) {
            Path homeDirectory = Paths.get(System.getProperty("user.home"));
            Path picturesDirectory = homeDirectory.resolve("Pictures");
            // A fixed folder under the user's Pictures directory; it is not created here.
            return picturesDirectory.resolve("Bookmap Screenshots");
        } else {
            // A null value here makes isScreenshotSupported return false on these systems.
            return AppVersion.screenshotsDirectory;
        }
    }

    public static String takeScreenshot(JComponent windowPanel, File customFile, String customComment, long timeNanos) {
        // Callers must check isScreenshotSupported first, or the exception below is thrown.
        Utils.checkEdt();
        if (!ScreenshotTaker.isScreenshotSupported()) {
            throw new IllegalStateException("Screenshots taken while screenshots disabled");
        }

        File file;
        // A caller-supplied file is used as is; otherwise a new file is named from the comment and
        // time.
        if (customFile != null) {
            file = customFile;
        } else {
            file = createScreenshotFile(customComment, timeNanos);
        }

        Container topLevelAncestor = windowPanel.getTopLevelAncestor();

        // Outside macOS the first child of the top-level container is painted, not the container
        // itself.
        if (!SystemUtils.IS_OS_MAC) {
            file = saveComponentImage(topLevelAncestor.getComponent(0), file);
        } else if (SystemUtils.IS_OS_MAC) {

            // On macOS the top-level container, or a JFrame's content pane, must be a
            // WindowContentPanel; anything else throws a RuntimeException.
            if (topLevelAncestor instanceof WindowContentPanel) {
                file = captureMainWindow((WindowContentPanel) topLevelAncestor, file);
            } else if (topLevelAncestor instanceof WindowContentPanel) {
                file = captureMainWindow((WindowContentPanel) topLevelAncestor, file);
            } else if (topLevelAncestor instanceof JFrame
                    && ((JFrame) topLevelAncestor).getRootPane().getContentPane() instanceof WindowContentPanel) {
                Container contentPane = ((JFrame) topLevelAncestor).getRootPane().getContentPane();
                if (contentPane instanceof WindowContentPanel) {
                    file = captureMainWindow((WindowContentPanel) contentPane, file);
                }
            } else {
                throw new RuntimeException("Can't find MainWindowFrame");
            }
        }
        // Capture failures are only logged, so a file that was never written yields null here.
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Finds this process's native window whose title equals the frame title and writes its
     * snapshot; the file is returned whether or not a snapshot was written.
     */
    private static File captureMainWindow(WindowContentPanel windowPanel, File file) {
        int pid = ProcessHelper.getCurrentPid();
        WindowInfo[] windowsInfo = WindowCapture.findWindowsForPID(pid);

        String title = windowPanel.getFrame().getTitle();
        List<WindowInfo> matchedTitles =
                Arrays.stream(windowsInfo).filter(windowInfo -> windowInfo.title != null && windowInfo.title.equals(title))
                        .collect(Collectors.toList());

        // No match only logs a warning; exactly one match is captured directly.
        if (matchedTitles.size() == 0) {
            Log.warn("Not able to find window number to make screenshot");
        } else if (matchedTitles.size() == 1) {
            saveWindowSnapshot(file, matchedTitles.get(0));
        } else {

            Log.warn("Multiple windows with the same title found on attempt to make screenshot. title: "
                    + matchedTitles.get(0).title);

            // Temporarily change the title so the window can be told apart
            long ts = Instant.now().toEpochMilli();
            String oldSuffix = windowPanel.getSuffix();
            // The marker is the old suffix plus the current milliseconds, e.g. suffix " - A" at
            // 1700 gives " - A screenshot 1700".
            String modifiedTitle = oldSuffix + " screenshot " + ts;
            windowPanel.setSuffix(modifiedTitle);
            try {
                // Gives the new title a second to show up in the native window list before
                // querying again; an interrupt is logged and the capture continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.error("Sleep interrupted on title change for screenshot");

            }
            windowsInfo = WindowCapture.findWindowsForPID(pid);
            // The suffix is restored right after the second query, before its results are checked.
            windowPanel.setSuffix(oldSuffix);
            final String finalModifiedTitle = modifiedTitle;
            // Matches titles that contain the marker rather than equal it; only a single match is
            // captured, while zero or several are logged as errors.
            matchedTitles = Arrays.stream(windowsInfo)
                    .filter(windowInfo -> windowInfo.title != null && windowInfo.title.contains(finalModifiedTitle))
                    .collect(Collectors.toList());

            if (matchedTitles.size() == 0) {
                Log.error("Can't find target window for screenshot after title change");
            } else if (matchedTitles.size() > 1) {
                Log.error("Multiple windows found for screenshot after title change");
            } else {
                saveWindowSnapshot(file, matchedTitles.get(0));
            }
        }
        return file;
    }

    /**
     * Writes the bytes returned for the window number straight to the file; any failure is logged,
     * not thrown.
     */
    private static void saveWindowSnapshot(File file, WindowInfo windowInfo) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(WindowCapture.getWindowSnapshotData(windowInfo.windowNumber, 1));
        } catch (Exception e) {
            Log.error("Could not save the snapshot: " + e);
        }
    }

    /**
     * Encoding errors are logged and the file is still returned, so the caller's existence check
     * decides the outcome.
     */
    private static File saveComponentImage(Component mainWindowPanel, File customFile) {
        // on windows
        try {
            long start = System.currentTimeMillis();

            ImageIO.write(renderComponent(mainWindowPanel), "png", customFile);

            Log.info("Screenshot saved as " + customFile.getAbsolutePath());

            Log.debug("Screenshot saved as in " + (System.currentTimeMillis() - start) + " [ms]");
        } catch (Exception e) {
            Log.error("Utils", "failed to create a screenshot", e);
        }
        return customFile;
    }

    /**
     * A non-empty comment is escaped and followed by an underscore, e.g. "note" gives
     * note_screenshot_ then the time; null or empty adds nothing.
     */
    private static File createScreenshotFile(String suffix, long timeNanos) {
        if (suffix == null) {
            suffix = "";
        }
        if (!suffix.isEmpty()) {
            suffix += "_";
        }

        String name =
                Utils.CharEscaper.escape(suffix) + "screenshot_" + AppLogger.formatUtcTime(timeNanos);
        return Utils.createUniqueFile(getScreenshotDirectory().toFile(), name, ".png");
    }

    /**
     * Paints into an RGB image of the component's current size, so transparency is flattened; a
     * zero width or height makes the BufferedImage constructor throw, which saveComponentImage
     * logs.
     */
    private static BufferedImage renderComponent(Component component) {
        Properties props = System.getProperties();
        // The property exists only while painting; the finally block removes it even when painting
        // throws.
        props.setProperty("screenshot", "todo");
        try {
            final BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
            component.paint(image.getGraphics()); // alternately use .printAll(..)
            return image;
        } finally {
            props.remove("screenshot");
        }
    }
}
