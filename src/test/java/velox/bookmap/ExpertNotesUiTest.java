/*
 * Drives a replay window end to end. It records a feed, opens it in the replay provider and waits
 * for the chart to paint. It then switches a column to expert notes through its menu and checks
 * that the notes column shows a single loading row. A log listener gathers warning messages, so
 * the test can wait for the symbol-mapping failure before touching the menu. Last, the column's
 * options dialog is opened from the same menu, one checkbox is toggled, the dialog is closed, and
 * the setting must have flipped.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.common.Log;

/**
 * Expert notes in the replay main window: their server can't be reached, so the download fails
 * through the notes' own retry path while the column waits for the notes and its options dialog
 * still works.
 */
class ExpertNotesUiTest {

    @Test
    void unreachableNotesServerIsLoggedAndTheColumnKeepsWaiting(@TempDir Path dir) throws Exception {
        // A copy-on-write list, because the log listener may add to it while the await calls read
        // it from another thread.
        List<String> warnings = new CopyOnWriteArrayList<>();
        // Only WARN messages are kept; the level, tag and throwable arguments are otherwise
        // ignored.
        Log.setListener((level, tag, msg, t) -> {
            if (level == Log.LogLevel.WARN) {
                warnings.add(msg);
            }
        });
        ReplayWindowReplayTest.startServices();
        File bmf = dir.resolve("feed.bmf").toFile();
        ReplayWindowReplayTest.record(bmf);
        // Sets the static feeds directory under the temporary folder before the window opens.
        AppVersion.feedsDirectoryPath = dir.resolve("feeds");
        AtomicReference<BookmapReplayProvider> source = new AtomicReference<>();
        // openWindow is handed the empty reference, and source is read right after it returns, so
        // the provider must be set by then.
        AtomicReference<ReplayPanel> window = new AtomicReference<>(ReplayWindowReplayTest.openWindow(source));
        try {
            BookmapReplayProvider replay = source.get();
            // invokeAndWait blocks until openFiles returns on the event thread; the chart shows up
            // later, which the next call polls for.
            SwingUtilities.invokeAndWait(() -> replay.openFiles(new File[] {bmf}));
            // The && chain short-circuits, so the get and the cast run only once the instrument
            // exists and its listener is a chart.
            HeatmapChartTest.await(() -> replay.instruments.containsKey("ES@CME")
                    && replay.instruments.get("ES@CME").orderListener instanceof BookMapChart
                    && ((BookMapChart) replay.instruments.get("ES@CME").orderListener).getPanel().isPainted());
            BookMapChart chart = (BookMapChart) replay.instruments.get("ES@CME").orderListener;

            // The symbol mapping is fetched first; its failure is logged and a retry is scheduled.
            HeatmapChartTest.await(() -> warnings.contains("JS symbols mapping update error"));

            // columnMenuItem stores the column it found in this reference, which is read after the
            // click.
            AtomicReference<SettingsColumn> column = new AtomicReference<>();
            AbstractButton expert = CloudNotesUiTest.columnMenuItem(window.get().getFrame(), chart, ColumnType.COB, column,
                    "Notes", "Pat Lindqvist's Notes");
            SwingUtilities.invokeAndWait(expert::doClick);
            // The click turns the column into the JS type, compared by its name string.
            assertEquals(ColumnType.JS.name(), column.get().getSettings().getType());
            // Integer.MAX_VALUE - 1 is 2147483646, so the one expected row is "2147483646
            // Loading...".
            HeatmapChartTest.await(() -> CloudNotesUiTest.notes(window.get().getFrame(), chart, ColumnType.JS, column.get())
                    .equals(List.of((Integer.MAX_VALUE - 1) + " Loading...")));

            // The column's options dialog writes each ticked option into the column's settings.
            boolean showVar = column.get().getSettings().getJsColumnSettings().isShowVar();
            AbstractButton configure = CloudNotesUiTest.columnMenuItem(window.get().getFrame(), chart, ColumnType.JS, column,
                    null, "Configure notes ...");
            // invokeLater, so the test thread can go on to look for the dialog while the click is
            // opening it.
            SwingUtilities.invokeLater(configure::doClick);
            JDialog dialog = CloudNotesUiTest.showing(w -> w instanceof ConfigureNotesDialog);
            SwingUtilities.invokeAndWait(() -> {
                // Both clicks run in one event-thread task: the option is toggled first, then the
                // dialog is closed.
                LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Show VAR".equals(b.getText())).doClick();
                LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Close".equals(b.getText())).doClick();
            });
            // The check is against the value read before the dialog opened, so it holds whatever
            // the option started as.
            assertEquals(!showVar, column.get().getSettings().getJsColumnSettings().isShowVar());
            assertFalse(dialog.isShowing());
        } finally {
            HeatmapChartTest.closeWindows();
        }
    }
}
