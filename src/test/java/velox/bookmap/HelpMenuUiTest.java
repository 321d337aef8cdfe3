/*
 * Uses the live window built by LiveConnectionConnTest; each test triggers one main-menu action
 * and checks the window, dialog, file or log line it produces. click finds a menu item by its
 * exact text anywhere in the menu bar, searching into submenus, and clicks it from a queued
 * event-thread task. window then polls the showing windows for a match and reports which were
 * showing if none appears. Log output reaches logLines through the sink added in setup.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.common.Log;

/**
 * The File and Help menus' own windows and actions in the live main window: the log, the user
 * folder, the About dialog, the third-party licences and the heap dump.
 */
class HelpMenuUiTest {

    /**
     * Every line handed to the sink; copy-on-write lets lines be added while a test thread streams
     * over the list.
     */
    static final List<String> logLines = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void buildWindow() throws Exception {
        // As Main sets up logging: every line goes to the program's log writer and its sinks.
        Log.setListener(new AppLogger.ForwardingLogListener());
        AppLogger.addSink(logLines::add);
        // Written before the window and its menus are built. The heap-dump test needs the Create
        // heap dump item to be present in the menu.
        SettingsStore.putSetting("diagnostics_heapdump", "1");
        LiveConnectionConnTest.buildLiveWindow();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    @Test
    void showLogFileShowsTheLogAsItIsWritten() throws Exception {
        click("Show log file");
        // click returns before the item runs, so the frame is found by polling.
        CombinedLogFrame frame = (CombinedLogFrame) window(w -> w instanceof CombinedLogFrame);
        // Logged after the frame is already showing, so the text must arrive in its text area as
        // it is written.
        Log.info("marker line for the log window");
        LiveConnectionConnTest.await(() -> LiveConnectionConnTest.find(frame, JTextArea.class, t -> true).getText()
                .contains("marker line for the log window"));
    }

    @Test
    void logWindowKeepsTheLastThousandLines() throws Exception {
        AtomicReference<CombinedLogFrame> frame = new AtomicReference<>();
        // A frame built directly rather than from the menu, so this test alone owns it and
        // disposes of it.
        SwingUtilities.invokeAndWait(() -> frame.set(new CombinedLogFrame(null)));
        JTextArea area = LiveConnectionConnTest.find(frame.get(), JTextArea.class, t -> true);
        // 1100 lines, 100 more than the window keeps.
        for (int i = 0; i < 1100; i++) {
            Log.info("numbered line " + i);
        }
        LiveConnectionConnTest.await(() -> area.getText().contains("numbered line 1099"));
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(1000, area.getLineCount());
            assertFalse(area.getText().contains(": numbered line 99\n"));
            frame.get().dispose();
        });
    }

    @Test
    void openUserFolderOpensItOrLogsWhyNot() throws Exception {
        // Cleared so only lines logged after this click count.
        logLines.clear();
        click("Open user folder");
        // Passes whether or not the folder can be opened, as long as either outcome is logged.
        LiveConnectionConnTest.await(() -> logLines.stream()
                .anyMatch(l -> l.contains("opened user folder") || l.contains("can't open user folder")));
    }

    @Test
    void aboutShowsNameVersionAndActivationState() throws Exception {
        click("About...");
        Dialog about = (Dialog) window(w -> w instanceof Dialog && ((Dialog) w).getTitle().equals("About - Velox Chart"));
        String text = LiveConnectionConnTest.find(about, JEditorPane.class, p -> true).getText();
        assertTrue(text.contains("Activation Status"), text);
        SwingUtilities.invokeAndWait(
                LiveConnectionConnTest.find(about, AbstractButton.class, b -> "OK".equals(b.getText()))::doClick);
        LiveConnectionConnTest.await(() -> !about.isShowing());
    }

    @Test
    void thirdPartyLibrariesListsTheLicencesAndShowsTheChosenOne() throws Exception {
        click("Third party libraries");
        LicensesDialog dialog = (LicensesDialog) window(w -> w instanceof LicensesDialog);
        JList<?> list = LiveConnectionConnTest.find(dialog, JList.class, l -> true);
        JTextPane text = LiveConnectionConnTest.find(dialog, JTextPane.class, p -> true);
        // Read and changed in one event-thread task, so the selection must update the text pane
        // before setSelectedValue returns.
        SwingUtilities.invokeAndWait(() -> {
            // Listed by name in alphabetical order, the first one shown.
            assertEquals("Apache Commons Collections", list.getModel().getElementAt(0));
            assertTrue(text.getText().contains("Apache License"), text.getText());
            list.setSelectedValue("SLF4J", false);
            assertTrue(text.getText().contains("MIT"), text.getText());
        });
        SwingUtilities.invokeAndWait(
                LiveConnectionConnTest.find(dialog, AbstractButton.class, b -> "Close".equals(b.getText()))::doClick);
        LiveConnectionConnTest.await(() -> !dialog.isShowing());
    }

    @Test
    void everyEditionsLogoIsOneTheAboutDialogCanLoad() throws Exception {
        // Both globals are saved because the loop overwrites them for every combination. The
        // finally block restores them and rebuilds branding from the restored values.
        FeatureFlags.EditionKind edition = FeatureFlags.edition;
        boolean iconColor = BuildFlags.iconColor;
        try {
            for (FeatureFlags.EditionKind kind : FeatureFlags.EditionKind.values()) {
                // Each edition is tried with the colour flag on and off, so twice as many logo
                // paths as editions are checked, and each must load.
                for (boolean colour : new boolean[] {true, false}) {
                    FeatureFlags.edition = kind;
                    BuildFlags.iconColor = colour;
                    String path = BrandingUtils.getLogoPath(false);
                    assertNotNull(IconLoader.loadImage(path), path);
                }
            }
        } finally {
            FeatureFlags.edition = edition;
            BuildFlags.iconColor = iconColor;
            BrandingUtils.initBranding();
        }
    }

    @Test
    void createHeapDumpWritesTheDumpFileAndNamesIt() throws Exception {
        click("Create heap dump");
        Dialog message = (Dialog) window(w -> w instanceof Dialog && "Heap dump created".equals(((Dialog) w).getTitle()));
        String text = LiveConnectionConnTest.find(message, JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("Heap dump saved to file ")).getText();
        // The dump path is everything after the fixed prefix in the label's text.
        Path dump = Path.of(text.substring("Heap dump saved to file ".length()));
        try {
            // The dump must be written directly in the application directory, with an .hprof name
            // and a non-zero size.
            assertEquals(Path.of(AppPaths.getDirectory()), dump.getParent());
            assertTrue(dump.getFileName().toString().endsWith(".hprof"));
            assertTrue(Files.size(dump) > 0);
        } finally {
            // The dump file is deleted and the message closed even when an assertion fails.
            Files.deleteIfExists(dump);
            SwingUtilities.invokeAndWait(message::dispose);
        }
    }

    /** Clicks the main window's menu item of the given text, from a queued task as a modal dialog may open. */
    static void click(String text) throws Exception {
        // Reads the frame LiveConnectionConnTest built in setup; doClick(0) fires at once, without
        // holding the button pressed.
        JMenuItem item = menuItem(LiveConnectionConnTest.window.getFrame().getJMenuBar(), text);
        SwingUtilities.invokeLater(() -> item.doClick(0));
    }

    static JMenuItem menuItem(JMenuBar bar, String text) {
        JMenuItem item = menuItem(bar.getSubElements(), text);
        // Fails with the missing text as its message.
        assertNotNull(item, text);
        return item;
    }

    private static JMenuItem menuItem(MenuElement[] elements, String text) {
        // Searches depth first: a JMenu's popup is searched before its later siblings, so the
        // first match in menu order wins. A JMenu itself is never returned, and only exact text
        // equality matches.
        for (MenuElement element : elements) {
            Component c = element.getComponent();
            if (c instanceof JMenu) {
                JMenuItem found = menuItem(((JMenu) c).getPopupMenu().getSubElements(), text);
                if (found != null) {
                    return found;
                }
            } else if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /** The showing window that matches, waited for; on time-out the showing windows are named. */
    static Window window(Predicate<Window> match) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        AtomicReference<String> showing = new AtomicReference<>();
        try {
            LiveConnectionConnTest.await(() -> {
                // Rebuilt on each poll, so after a timeout it lists what was showing at the last
                // check.
                StringBuilder names = new StringBuilder();
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        names.append(w.getClass().getSimpleName()).append(w instanceof Dialog ? " " + ((Dialog) w).getTitle() : "")
                                .append("; ");
                        if (match.test(w)) {
                            found.set(w);
                        }
                    }
                }
                showing.set(names.toString());
                return found.get() != null;
            });
        } catch (AssertionError e) {
            // Rethrown with the names of the showing windows, keeping the timeout error as the
            // cause.
            throw new AssertionError("window not shown; showing: " + showing.get(), e);
        }
        return found.get();
    }
}
