package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Settings menu's performance settings in the live main window with a chart fed by the RANDOM
 * platform: the chart refresh rate and the memory allocation, whose heap size goes to the
 * launcher's options file; and the low-memory warning Main starts.
 */
class PerformanceSettingsUiTest {

    static final Path optionsFile = Path.of(AppPaths.configDir, "launcher-options.conf");
    static byte[] originalOptions;
    static boolean configFolderExisted;

    @BeforeAll
    static void buildWindow() throws Exception {
        // The launcher's options file as a launcher leaves it, read when the options are first used.
        // Sizes are on the slider's ticks (768 + n * 512 MiB), which it keeps as they are.
        originalOptions = Files.exists(optionsFile) ? Files.readAllBytes(optionsFile) : null;
        configFolderExisted = Files.isDirectory(optionsFile.getParent());
        Files.createDirectories(optionsFile.getParent());
        Files.write(optionsFile, List.of("gc G1", "xmx 1792"));
        // A launcher that applies the heap size is there, so the menu lists the memory allocation.
        VersionInfo.memoryAllocationAvailable = true;
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void restoreLauncherOptions() throws Exception {
        // The windows stay open until the JVM ends: disposing the main window disposes the memory
        // dialogs it owns once more, and each such dispose saves and may ask for a restart again.
        if (originalOptions != null) {
            Files.write(optionsFile, originalOptions);
        } else {
            Files.deleteIfExists(optionsFile);
        }
        if (!configFolderExisted) {
            try (var entries = Files.list(optionsFile.getParent())) {
                if (entries.findAny().isEmpty()) {
                    Files.delete(optionsFile.getParent());
                }
            }
        }
    }

    @Test
    void refreshRateSetInTheDialogIsStoredAndTimesTheChartsRepaints() throws Exception {
        click("Chart refresh rate");
        ChartsRefreshRateDialog dialog = (ChartsRefreshRateDialog) HelpMenuUiTest.window(w -> w instanceof ChartsRefreshRateDialog);
        JSpinner spinner = LiveConnectionConnTest.find(dialog.getContentPane(), JSpinner.class, s -> true);
        SwingUtilities.invokeAndWait(() -> spinner.setValue(120));

        assertEquals("120", SettingsStore.getSetting("fps.active.speed"));
        assertEquals("200", SettingsStore.getSetting("fps.covered.speed"));
        Timer repaintTimer = repaintTimer();
        HeatmapChartTest.await(() -> repaintTimer.getDelay() == 120);
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void slowRatesAreAlsoTheCoveredRateAndRestoreGoesBackToTheDefaults() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ChartsRefreshRateDialog dialog = new ChartsRefreshRateDialog(HeatmapChartTest.window.getFrame());
            LiveConnectionConnTest.find(dialog.getContentPane(), JSpinner.class, s -> true).setValue(500);
            assertEquals("500", SettingsStore.getSetting("fps.covered.speed"));
            AbstractButton presentation = LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                    b -> "Presentation mode".equals(b.getText()));
            presentation.doClick();
            assertEquals("false", SettingsStore.getSetting("fps.is_presentation_mode"));

            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class, b -> "Restore".equals(b.getText()))
                    .doClick();
            assertEquals("25", SettingsStore.getSetting("fps.active.speed"));
            assertEquals("200", SettingsStore.getSetting("fps.covered.speed"));
            assertEquals("true", SettingsStore.getSetting("fps.is_presentation_mode"));
            dialog.dispose();
        });
    }

    @Test
    void storedRatesAreReadBackAndABadOneKeepsItsValue() {
        SettingsStore.putSetting("fps.active.speed", "40");
        SettingsStore.putSetting("fps.covered.speed", "fast");
        int covered = AppConfig.coveredSpeed;
        try {
            AppConfig.loadSettings();
            assertEquals(40, AppConfig.activeSpeed);
            assertEquals(covered, AppConfig.coveredSpeed);
        } finally {
            SettingsStore.putSetting("fps.active.speed", "25");
            SettingsStore.putSetting("fps.covered.speed", String.valueOf(covered));
            AppConfig.activeSpeed = 25;
        }
    }

    @Test
    void memorySizeChosenIsWrittenToTheLauncherOptionsAndReadBack() throws Exception {
        String inFile = Files.readAllLines(optionsFile).get(1);
        click("Memory allocation");
        MemoryAllocationDialog dialog = (MemoryAllocationDialog) HelpMenuUiTest.window(w -> w instanceof MemoryAllocationDialog);
        JSlider slider = LiveConnectionConnTest.find(dialog.getContentPane(), JSlider.class, s -> true);
        SwingUtilities.invokeAndWait(() -> {
            // The size the launcher's file holds.
            assertEquals(inFile, "xmx " + slider.getValue());
            slider.setValue(3328);
        });
        closeMemoryDialog(dialog, "Please restart");

        // The other options stay, in their order.
        assertEquals(List.of("gc G1", "xmx 3328"), Files.readAllLines(optionsFile));
        assertEquals(3328, LauncherOptions.getXmx());
    }

    @Test
    void highAndLowHeapSizesAreWarnedAbout() throws Exception {
        for (int value : new int[] {6400, 1280}) {
            SwingUtilities.invokeLater(() -> new MemoryAllocationDialog(HeatmapChartTest.window.getFrame()).setVisible(true));
            MemoryAllocationDialog dialog = (MemoryAllocationDialog) HelpMenuUiTest.window(w -> w instanceof MemoryAllocationDialog);
            SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.find(dialog.getContentPane(), JSlider.class, s -> true)
                    .setValue(value));
            closeMemoryDialog(dialog, value > 4096 ? "(>4GiB) is very high" : "(<2GiB) is low");
            assertEquals(value, LauncherOptions.getXmx());
        }
    }

    @Test
    void lowMemoryAfterCollectionWarnsAndOffersTheMemorySettings() throws Exception {
        // As Main starts it.
        LowMemoryMonitor.startLowMemoryMonitoring();
        MemoryPoolMXBean oldGen = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(pool -> pool.getName().equals("G1 Old Gen")).findFirst().get();
        assertEquals((long) (Runtime.getRuntime().maxMemory() * 0.65), oldGen.getCollectionUsageThreshold());

        // Memory runs low: the old generation stays above the threshold after each collection; the
        // first collection that reaches the monitor warns.
        oldGen.setCollectionUsageThreshold(1);
        Predicate<Window> lowMemory = w -> w instanceof Dialog && "Low memory".equals(((Dialog) w).getTitle());
        HeatmapChartTest.await(() -> {
            System.gc();
            return Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && lowMemory.test(w));
        });
        Dialog warning = (Dialog) HelpMenuUiTest.window(lowMemory);
        SwingUtilities.invokeAndWait(LiveConnectionConnTest.find(warning, AbstractButton.class,
                b -> "Change memory settings".equals(b.getText()))::doClick);
        MemoryAllocationDialog dialog = (MemoryAllocationDialog) HelpMenuUiTest.window(w -> w instanceof MemoryAllocationDialog);
        SwingUtilities.invokeLater(dialog::dispose);
        HeatmapChartTest.await(() -> !dialog.isDisplayable());
    }

    /** Closes the memory dialog with its button and the restart notice it shows, which must hold the text. */
    static void closeMemoryDialog(MemoryAllocationDialog dialog, String notice) throws Exception {
        SwingUtilities.invokeLater(LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                b -> "Close".equals(b.getText()))::doClick);
        Window message = HelpMenuUiTest.window(w -> w instanceof Dialog && w.getOwner() == dialog);
        JOptionPane pane = LiveConnectionConnTest.find(message, JOptionPane.class, p -> true);
        assertTrue(String.valueOf(pane.getMessage()).contains(notice), String.valueOf(pane.getMessage()));
        SwingUtilities.invokeAndWait(LiveConnectionConnTest.find(pane, AbstractButton.class, b -> "OK".equals(b.getText()))::doClick);
        HeatmapChartTest.await(() -> !dialog.isDisplayable());
    }

    static void click(String text) {
        javax.swing.JMenuItem item = HelpMenuUiTest.menuItem(HeatmapChartTest.window.getFrame().getJMenuBar(), text);
        SwingUtilities.invokeLater(() -> item.doClick(0));
    }

    /** The swing timer that repaints the chart, as the chart's canvas holds it. */
    static Timer repaintTimer() throws Exception {
        Field hub = BookMapCanvas.class.getDeclaredField("registry");
        hub.setAccessible(true);
        Field timer = ChartsHub.class.getDeclaredField("repaintTimer");
        timer.setAccessible(true);
        return (Timer) timer.get(hub.get(HeatmapChartTest.chart().getPanel()));
    }
}
