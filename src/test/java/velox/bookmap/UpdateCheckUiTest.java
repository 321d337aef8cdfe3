package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Help, Update, Check for updates in the live main window (HeatmapChartTest's window). The update
 * server can't be reached and its address can't be changed, so each channel's check ends in the
 * check's own error message and then in the "no update" answer.
 */
class UpdateCheckUiTest {

    @BeforeAll
    static void buildWindow() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    @Test
    void unreachableUpdateServerEndsEachChannelsCheckInItsErrorMessage() throws Exception {
        SwingUtilities.invokeLater(ErrorReportsUiTest.menuItem(HeatmapChartTest.window.getFrame().getJMenuBar(),
                "Check for updates ...")::doClick);
        // Each message is closed with its OK as it comes, up to the check's last one.
        List<String> messages = new ArrayList<>();
        String title = null;
        while (!"Version check".equals(title)) {
            title = CloudNotesUiTest.<JDialog>showing(w -> w instanceof JDialog
                    && Arrays.asList("Update error", "Version check").contains(((JDialog) w).getTitle())).getTitle();
            messages.add(ErrorReportsUiTest.closeMessage(title));
        }

        // The channels up to the chosen one are checked in order, fix first.
        assertEquals("FIX version check failed\nInvalid system time?", messages.get(0));
        assertTrue(messages.indexOf("PRODUCTION version check failed\nInvalid system time?") > 0, messages.toString());
        assertEquals("You already have the most recent version available with current update settings",
                messages.get(messages.size() - 1));
        HeatmapChartTest.await(() -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && (w instanceof CheckingDialog || w instanceof AvailableUpdatesDialog)));
    }
}
