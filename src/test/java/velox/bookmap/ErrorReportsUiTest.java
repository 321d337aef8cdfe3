/*
 * Starts the program as its startup does, with user.home pointed at a JUnit temporary folder, then
 * drives the error, problem-report and feedback dialogs and the thread-dump monitor, checking the
 * message each one ends in and the log lines it leaves. Two statics are shared by all tests: log
 * collects every line the sink receives, and window is the main window. logged scans that list by
 * substring, closeMessage waits for a titled message dialog and presses its OK, and menuItem
 * searches the menu bar depth-first. The monitoring test seeds a leftover dump and older logs
 * before starting and closing the monitoring session.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.common.Log;

/**
 * Error reports, problem reports and feedback in the live main window, with a user folder of the
 * test's own and the log files, exception handler and error monitoring Main sets up. The report
 * server can't be reached, so every upload ends in the reporter's failure message.
 */
class ErrorReportsUiTest {

    @TempDir
    static Path home;
    /**
     * A copy-on-write list, because lines arrive from the failing thread and the reporting code
     * while the test thread scans it in logged.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Assigned on the event thread in start; menuItem and the first test read it.
     */
    static SubscribePanel window;

    @BeforeAll
    static void start() throws Exception {
        // Set before the program first reads where the user folder is.
        System.setProperty("user.home", home.toString());
        // As Main starts: log files in the user folder, then the exception handler.
        Log.setListener(new AppLogger.ForwardingLogListener());
        AppLogger.setLevel(Log.LogLevel.INFO);
        // The sink is added before the exception handler is installed, so lines written while
        // handling an uncaught exception reach the list.
        AppLogger.addSink(log::add);
        GlobalExceptionHandler.install();
        SettingsStore.initialize();
        LookAndFeelSetup.setNimbusLookAndFeel();
        NativeLoader.initialize();
        SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(false);
        FeatureFlags.allowLive = true;
        // The live main window as MainWindowStartTest builds it, with no instrument.
        SwingUtilities.invokeAndWait(() -> {
            VersionInfo.initialized = false;
            VersionInfo.enabled = true;
            VersionInfo.buildLabel = "multiplatform";
            SettingsManager.getInstance().loadWorkspace(null, null, false);
            WindowContentPanel windowPanel = new WindowContentPanel(true);
            window = new SubscribePanel(new MultiplatformLiveChart(), windowPanel);
            // Option panes shown with a null parent take this frame as their owner, so the
            // reporter's messages belong to the main window.
            JOptionPane.setRootFrame(window.getFrame());
            window.setVisible(true);
            windowPanel.getFrame().setVisible(true);
        });
        // Closes the connections dialog here, so later waits by window type or title find only
        // dialogs the tests open.
        LiveConnectionConnTest.closeConnectionsDialog();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    @Test
    void uncaughtExceptionOpensTheErrorDialogAndTheProgramGoesOnWhenItsReportFails() throws Exception {
        // Thrown on a thread of its own, so the exception is uncaught and goes to the installed
        // global handler rather than to JUnit.
        new Thread(() -> {
            throw new IllegalStateException("chart state lost");
        }, "failing-task").start();
        ErrorDialog dialog = CloudNotesUiTest.showing(w -> w.getClass() == ErrorDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            dialog.commentTextArea.setText("It happened after a reconnect");
            // doClick toggles the box, so it is clicked only when unselected; clicking a selected
            // box would turn the report off.
            if (!dialog.reportErrorCheckBox.isSelected()) {
                dialog.reportErrorCheckBox.doClick();
            }
            dialog.continueButton.doClick();
        });

        assertEquals("Marketlens failed to send error report. Please contact support@marketlens.example.",
                closeMessage("Fatal error"));
        // Awaited rather than asserted at once, because the failure line is logged after the
        // message dialog is already up.
        HeatmapChartTest.await(() -> logged("Failed to send crash report, code=-1"));
        assertTrue(logged("Description from customer : It happened after a reconnect"));
        // The main frame still showing is what shows the program went on after the error.
        assertTrue(window.getFrame().isShowing());
    }

    @Test
    void problemReportNeedsDetailsAndEndsInTheFailureMessage() throws Exception {
        // Posted with invokeLater so the test thread goes on to wait for the dialog instead of
        // waiting for the click to return.
        SwingUtilities.invokeLater(menuItem("Report a problem")::doClick);
        ProblemReportDialog dialog = CloudNotesUiTest.showing(w -> w instanceof ProblemReportDialog);
        // With an empty comment, Continue only raises "Details required"; the dialog stays open
        // for a second try.
        SwingUtilities.invokeLater(dialog.continueButton::doClick);
        assertEquals("Details required", closeMessage("Details required"));
        assertTrue(dialog.isShowing());

        SwingUtilities.invokeAndWait(() -> dialog.commentTextArea.setText("Orders panel is empty"));
        SwingUtilities.invokeLater(dialog.continueButton::doClick);
        assertEquals("Marketlens failed to send error report. Please contact support@marketlens.example.",
                closeMessage("Fatal error"));
        assertFalse(dialog.isShowing());
        HeatmapChartTest.await(() -> logged("Description from customer : Orders panel is empty"));
    }

    @Test
    void feedbackIsSentAsAProblemReportAndEndsInTheFailureMessage() throws Exception {
        SwingUtilities.invokeLater(menuItem("Provide feedback")::doClick);
        FeedbackDialog dialog = CloudNotesUiTest.showing(w -> w instanceof FeedbackDialog);
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(dialog.getContentPane(), JTextArea.class, t -> true).setText("More colours");
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Send".equals(b.getText())).doClick();
        });
        assertEquals("Marketlens failed to send error report. Please contact support@marketlens.example.",
                closeMessage("Fatal error"));
        // Counted as submitted although the upload itself failed.
        assertTrue(dialog.isSubmitted());
    }

    @Test
    void threadDumpsAreWrittenToTheUserFolderAndALeftoverOneIsReportedOnStart() throws Exception {
        // The dump folder lies under the temporary home: the last name of AppPaths.dataDir, then
        // Error Reports and threads.
        Path threads = home.resolve(Path.of(AppPaths.dataDir).getFileName()).resolve("Error Reports").resolve("threads");
        Files.createDirectories(threads);
        // A run that ended without closing its monitoring session left its last dump behind.
        Files.writeString(threads.resolve("termination_0.log"), "ThreadsInfo\nmain stuck\n");
        // Logs of earlier runs, named by their UTC start; the report attaches the latest before this run's.
        for (int day = 1; day <= 9; day++) {
            // The names differ only in the day digit, 1 to 9, so file 9 sorts as the latest log
            // before this run's.
            Files.writeString(Path.of(AppPaths.getDataDir(), "Logs", "log_2020010" + day + "_000000_000-common.txt"),
                    "run of day " + day);
        }

        // Starting reads the leftover dump and the latest earlier log into the log before this
        // run's dump is written.
        assertTrue(ErrorReporter.startMonitoring());
        assertTrue(logged("main stuck"));
        assertTrue(logged("run of day 9") && !logged("run of day 8"));

        // This run's dump takes the freed name and holds its lock until the session is closed.
        Path dump = threads.resolve("termination_0.log");
        // readable gives an empty string on a read failure, so the await simply retries while the
        // dump is missing or still being written.
        HeatmapChartTest.await(() -> Files.exists(dump) && readable(dump).contains("ThreadsInfo")
                && !readable(dump).contains("main stuck"));
        assertTrue(Files.exists(threads.resolve("termination_0.lock")));
        // Closing the session deletes both this run's dump and its lock file.
        ErrorReporter.shutdown();
        assertFalse(Files.exists(dump));
        assertFalse(Files.exists(threads.resolve("termination_0.lock")));
    }

    static String readable(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static boolean logged(String text) {
        // A substring match over any logged line, so callers pass a fragment of the message.
        return log.stream().anyMatch(line -> line.contains(text));
    }

    /** Waits for the message dialog of the given title, presses its OK and returns its message. */
    static String closeMessage(String title) throws Exception {
        JDialog dialog = CloudNotesUiTest.showing(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
        AtomicReference<Object> message = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // Read on the event thread; the message is the option pane's content, not the dialog's
            // title.
            message.set(LiveConnectionConnTest.find(dialog.getContentPane(), JOptionPane.class, p -> true).getMessage());
            // OK is pressed through invokeLater, so this invokeAndWait returns before the dialog's
            // closing is handled.
            SwingUtilities.invokeLater(LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                    b -> "OK".equals(b.getText()))::doClick);
        });
        // String.valueOf turns a non-string message into text, and a null one into "null".
        return String.valueOf(message.get());
    }

    /** The main window's menu item of the given text, in any menu or submenu. */
    static JMenuItem menuItem(String text) {
        return menuItem(window.getFrame().getJMenuBar(), text);
    }

    static JMenuItem menuItem(MenuElement root, String text) {
        for (MenuElement element : root.getSubElements()) {
            Component c = element.getComponent();
            // Only leaf items match: a JMenu has sub-elements, so a submenu of the same text is
            // passed over and searched into instead.
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()) && element.getSubElements().length == 0) {
                return (JMenuItem) c;
            }
            JMenuItem found = menuItem(element, text);
            if (found != null) {
                return found;
            }
        }
        // Null when no leaf item anywhere below root has the text.
        return null;
    }
}
