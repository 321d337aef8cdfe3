/*
 * Tests the free-space monitor's warnings through the real windows. Before all tests, the warning
 * threshold is raised to Integer.MAX_VALUE and the live window is built, so the low-space warning
 * shows. The first test checks the megabytes the warning reports, follows its exit button to the
 * confirmation and cancels. The replay test also raises the critical threshold, opens a recording,
 * and checks that the dialog reports loading stopped and that the loader's private paused flag
 * turns true. The last test installs a handler and checks that it receives the reading while no
 * low-space callback fires.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The free-space warning of the live main window, with the warning threshold set above the free
 * space of the data folder's disk; a critical shortage in the replay window, which holds the
 * replay's loading; and the monitor's rule for an embedding program's handler.
 */
class FreeSpaceWarningUiTest {

    @BeforeAll
    static void buildWindow() throws Exception {
        // Integer.MAX_VALUE is above any real free-space reading, so the warning appears once the
        // window is built.
        SettingsStore.putSetting("free_space_threshold", String.valueOf(Integer.MAX_VALUE));
        LiveConnectionConnTest.buildLiveWindow();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    @Test
    void lowDiskSpaceIsWarnedAboutAndItsExitButtonAsksToExit() throws Exception {
        FreeSpaceWarningDialog warning = (FreeSpaceWarningDialog) HelpMenuUiTest.window(
                w -> w instanceof FreeSpaceWarningDialog && label((FreeSpaceWarningDialog) w, "Warning!").contains("running low"));
        // Bytes to megabytes by two divisions by 1024; for example, 5,368,709,120 bytes gives 5120
        // MB.
        long freeMb = new File(AppPaths.getDataPath()).getFreeSpace() / 1024 / 1024;
        String text = label(warning, "Free space left");
        // Keeps only the digits between "<b>" and " MB</b>" in the label's HTML; if the pattern
        // doesn't match, the whole text is left and parseLong throws.
        long shown = Long.parseLong(text.replaceAll(".*<b>(\\d+) MB</b>.*", "$1"));
        // Free space can change while the tests run, so any gap under 1024 MB is accepted; the
        // label text serves as the failure message.
        assertTrue(Math.abs(shown - freeMb) < 1024, text);

        // The exit button goes the way of the Exit menu item, which asks first.
        SwingUtilities.invokeLater(LiveConnectionConnTest.find(warning, AbstractButton.class,
                b -> "EXIT BOOKMAP".equals(b.getText()))::doClick);
        // The click above was posted with invokeLater, so this thread can find the confirmation by
        // its title while it opens.
        Dialog confirmation = (Dialog) HelpMenuUiTest.window(
                w -> w instanceof Dialog && "Exit confirmation".equals(((Dialog) w).getTitle()));
        // Cancel declines the exit, so the main frame must still be showing.
        SwingUtilities.invokeAndWait(LiveConnectionConnTest.find(confirmation, AbstractButton.class,
                b -> "Cancel".equals(b.getText()))::doClick);
        assertTrue(LiveConnectionConnTest.window.getFrame().isShowing());
    }

    @Test
    void inReplayACriticalShortageIsReportedAndStopsLoading(@TempDir Path dir) throws Exception {
        File bmf = dir.resolve("feed.bmf").toFile();
        ReplayWindowReplayTest.record(bmf);
        AppVersion.feedsDirectoryPath = dir.resolve("feeds");
        // Replay is allowed, and the critical threshold is raised the same way, so opening the
        // file meets a critical shortage.
        FeatureFlags.allowReplay = true;
        SettingsStore.putSetting("free_space_criticial_threshold", String.valueOf(Integer.MAX_VALUE));
        AtomicReference<BookmapReplayProvider> source = new AtomicReference<>();
        AtomicReference<ReplayPanel> window = new AtomicReference<>();
        try {
            window.set(ReplayWindowReplayTest.openWindow(source));
            BookmapReplayProvider replay = source.get();
            SwingUtilities.invokeAndWait(() -> replay.openFiles(new File[] {bmf}));
            FreeSpaceWarningDialog warning = (FreeSpaceWarningDialog) HelpMenuUiTest.window(
                    w -> w instanceof FreeSpaceWarningDialog && label((FreeSpaceWarningDialog) w, "Warning!").contains("critically"));
            assertTrue(label(warning, "Replay loading").contains("<b>stopped</b>"));
            // The replay window's monitor holds the replay's loader, as the warning says.
            Field paused = OrdersLoader.class.getDeclaredField("paused");
            paused.setAccessible(true);
            // Polls until the flag is true; the checked IllegalAccessException is rethrown as an
            // AssertionError so the lambda can return a boolean.
            LiveConnectionConnTest.await(() -> {
                try {
                    return (boolean) paused.get(replay.ordersLoader);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            replay.closeFiles();
        } finally {
            // Resets the static values to true, "multiplatform" and 500, whether or not the test
            // passed.
            VersionInfo.enabled = true;
            VersionInfo.buildLabel = "multiplatform";
            SettingsStore.putSetting("free_space_criticial_threshold", "500");
            if (window.get() != null) {
                SwingUtilities.invokeAndWait(() -> window.get().getFrame().dispose());
            }
        }
    }

    @Test
    void anEmbeddingProgramsHandlerTakesTheReadingInsteadOfTheWarning() throws Exception {
        List<Integer> readings = new CopyOnWriteArrayList<>();
        List<Boolean> lowSpace = new CopyOnWriteArrayList<>();
        AtomicReference<FreeSpaceMonitor> monitor = new AtomicReference<>();
        // The handler collects each reading; with VersionInfo.enabled false, the monitor is
        // expected to report to it instead of warning.
        AppVersion.freeSpaceHandler = readings::add;
        VersionInfo.enabled = false;
        try {
            // The monitor is built on the event thread, and its listener records whether each
            // low-space call was critical.
            SwingUtilities.invokeAndWait(() -> monitor.set(new FreeSpaceMonitor(new FreeSpaceMonitor.LowSpaceListener() {
                @Override
                public void onExit() {
                }

                @Override
                public void onLowSpace(boolean isCritical) {
                    lowSpace.add(isCritical);
                }
            })));
            // One tick gives one reading, compared in MB with the same 1024 MB tolerance as the
            // warning label.
            monitor.get().tick();
            long freeMb = new File(AppPaths.getDataPath()).getFreeSpace() / 1024 / 1024;
            assertTrue(Math.abs(readings.get(0) - freeMb) < 1024, readings.toString());
            // No low-space callback fires despite the raised threshold, because the handler took
            // the reading.
            assertTrue(lowSpace.isEmpty());
        } finally {
            AppVersion.freeSpaceHandler = null;
            VersionInfo.enabled = true;
            // Closes any warning the monitor opened, pass or fail.
            monitor.get().closeWarning();
        }
    }

    /** The text of the dialog's label that contains the given text, or "". */
    static String label(FreeSpaceWarningDialog dialog, String text) {
        // Looks for a label in the content pane whose text contains the given text; labels with
        // null text are skipped.
        JLabel label = LiveConnectionConnTest.find(dialog.getContentPane(), JLabel.class,
                l -> l.getText() != null && l.getText().contains(text));
        return label == null ? "" : label.getText();
    }
}
