package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.SubscribeInfo;
import velox.config.beans.RestartSettings;
import velox.config.beans.RestartTaskSettings;

/**
 * Refreshes and workspace resets of the live window of HeatmapChartTest with two RANDOM
 * instruments: a one-time refresh set in the schedule raises the refresh alert before it is due,
 * whose buttons cancel the task or refresh now; File → Refresh and clear data library; Create New,
 * Refresh → Now, and a workspace saved and opened again; Settings → GPU acceleration on a machine
 * where OpenGL can't be used, which the program turns off again, reloading the charts.
 */
class RefreshScheduleUiTest {

    static final RestartTaskSettings task = new RestartTaskSettings();

    /** Exceptions no thread caught, which Main shows in an error dialog. */
    static final List<Throwable> thrown = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        HeatmapChartTest.buildLiveWindowAndSubscribe();
        // As Main does for a live window.
        RestartScheduler.getInstance().setWorkspace(HeatmapChartTest.window);
        RestartScheduler.getInstance().setSessionManager(HeatmapChartTest.source);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    @BeforeEach
    void clearThrown() {
        thrown.clear();
    }

    @AfterEach
    void removeTask() {
        settings().getRestartTaskSettingsList().remove(task);
        RestartScheduler.getInstance().reset();
    }

    @Test
    void scheduledRefreshRaisesItsAlertAndCancelDisablesIt() throws Exception {
        RefreshAlertDialog alert = scheduleAlert();
        SwingUtilities.invokeAndWait(button(alert, "Cancel refresh")::doClick);

        assertFalse(task.isEnabled());
        assertFalse(alert.isShowing());
    }

    @Test
    void taskDeletedBeforeItsAlertIsDueRaisesNoAlertAndLaterAlertsStillCome() throws Exception {
        // Due in 61 seconds, so the 60-second alert comes in about a second: by then it is deleted.
        scheduleTask(61_000);
        settings().getRestartTaskSettingsList().remove(task);
        Thread.sleep(2_000);

        assertFalse(thrown.stream().anyMatch(e -> Arrays.toString(e.getStackTrace()).contains("RefreshAlertDialog")));
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof RefreshAlertDialog && w.isShowing()));
        SwingUtilities.invokeAndWait(button(scheduleAlert(), "Cancel refresh")::doClick);
    }

    @Test
    void refreshNowOnTheAlertSubscribesTheInstrumentsAgain() throws Exception {
        subscribe("XYZ", "ABC");
        SwingUtilities.invokeAndWait(button(scheduleAlert(), "Refresh now")::doClick);
        awaitCharts("XYZ", "ABC");
    }

    @Test
    void refreshAndClearDataLibraryEmptiesItAndTheProgramKeepsWorking(@TempDir Path dir) throws Exception {
        BuildFlags.dataLibraryPath = dir;
        Files.write(dir.resolve("stored.dat"), new byte[] {1});
        subscribe("XYZ", "ABC");
        PerformanceSettingsUiTest.click("Refresh and clear data library");
        awaitCharts("XYZ", "ABC");

        assertEquals(List.of(), List.of(dir.toFile().list()));
        // The shared pools still take work after the refresh.
        SharedExecutor.getInstance().getExecutor().submit(() -> { }).get();
        SharedScheduledExecutor.getInstance().getScheduler().submit(() -> { }).get();
        assertEquals(List.of(), thrown);
    }

    @Test
    void createNewAndRefreshNowWorkFiveTimesInARow() throws Exception {
        for (int i = 0; i < 5; i++) {
            subscribe("XYZ", "ABC");
            answer("Create New Workspace", "New workspace");
            HeatmapChartTest.await(() -> HeatmapChartTest.window.chartActions().getTabNames().isEmpty()
                    && HeatmapChartTest.source.getInstruments().isEmpty());
            // The new workspace lists no connection. Reconnected, its data clock ticks on a while.
            HeatmapChartTest.connectRandom();
            long later = HeatmapChartTest.source.getCurrentTime() + TimeUnit.MILLISECONDS.toNanos(300);
            HeatmapChartTest.await(() -> HeatmapChartTest.source.getCurrentTime() > later);
            subscribe("XYZ", "ABC");
            answer("Now", "Refresh confirmation");
            awaitCharts("XYZ", "ABC");
        }
        assertEquals(List.of(), thrown);
    }

    @Test
    void workspaceSavedWithTwoInstrumentsOpensAgainWithBoth(@TempDir Path dir) throws Exception {
        subscribe("XYZ", "ABC");
        chooseFile("Save Workspace As...", dir, "two");
        HeatmapChartTest.await(() -> dir.resolve("two.bmw").toFile().isFile());
        answer("Create New Workspace", "New workspace");
        HeatmapChartTest.await(() -> HeatmapChartTest.source.getInstruments().isEmpty());

        chooseFile("Open Workspace", dir, "two.bmw");
        awaitCharts("XYZ", "ABC");
    }

    @Test
    void gpuAccelerationThatCannotStartIsTurnedOffAndTheChartsAreDrawnBySoftware(@TempDir Path dir) throws Exception {
        subscribe("XYZ", "ABC");
        chooseFile("Save Workspace As...", dir, "two");
        HeatmapChartTest.await(() -> dir.resolve("two.bmw").toFile().isFile());
        try {
            PerformanceSettingsUiTest.click("GPU acceleration");
            JDialog issue = HeatmapChartTest.awaitWindow(JDialog.class, d -> "GPU acceleration issue".equals(d.getTitle()));
            SwingUtilities.invokeLater(LiveConnectionConnTest.find(issue.getContentPane(), AbstractButton.class,
                    b -> "OK".equals(b.getText()))::doClick);
            awaitCharts("XYZ", "ABC");
            awaitDrawnBySoftware("XYZ");
            // A click on the other tab shows its chart.
            SwingUtilities.invokeAndWait(() -> {
                InstrumentPanel tab = LiveConnectionConnTest.find(HeatmapChartTest.window.getFrame(), InstrumentPanel.class,
                        p -> "ABC".equals(p.getSymbol()));
                tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            });
            awaitDrawnBySoftware("ABC");
            // Settings, opened again, shows the item unticked.
            JMenu menu = LiveConnectionConnTest.find(HeatmapChartTest.window.getFrame().getJMenuBar(), JMenu.class,
                    m -> "Settings".equals(m.getText()));
            SwingUtilities.invokeAndWait(() -> menu.setSelected(true));
            assertFalse(HelpMenuUiTest.menuItem(HeatmapChartTest.window.getFrame().getJMenuBar(), "GPU acceleration").isSelected());
            SwingUtilities.invokeAndWait(() -> menu.setSelected(false));
            assertEquals(dir.resolve("two.bmw").toFile(), SettingsManager.getInstance().getWorkspaceFile());
            assertEquals(List.of(), thrown);
        } finally {
            // Off for the class's other tests, should the program have left it on.
            BookMapCanvas.setGpuAccelerationDisabled(true);
        }
    }

    /** Waits for the instrument's chart to be drawn by the software painter. */
    private static void awaitDrawnBySoftware(String symbol) throws Exception {
        HeatmapChartTest.await(() -> {
            Object chart = HeatmapChartTest.source.getInstrument(symbol).orderListener;
            return chart instanceof BookMapChart && ((BookMapChart) chart).getPanel().isPainted()
                    && ((BookMapChart) chart).getPanel().getPainterApi() instanceof AltLayerFactory;
        });
    }

    private static RestartSettings settings() {
        return SettingsManager.getInstance().getGeneralSettings().getRestartSettings();
    }

    /** Schedules the one-time task with a 60-second alert and waits for the alert. */
    static RefreshAlertDialog scheduleAlert() throws Exception {
        // Due in 30 seconds, so the 60-second alert is already due.
        scheduleTask(30_000);
        return HeatmapChartTest.awaitWindow(RefreshAlertDialog.class, alert -> true);
    }

    /** Schedules the one-time task, due in the given milliseconds, with a 60-second alert. */
    static void scheduleTask(long dueInMillis) {
        settings().setAlertBeforeRestart(true);
        settings().setValSpinnerAlertBeforeRestartSeconds(60);
        long now = System.currentTimeMillis();
        task.setId(4242);
        task.setEnabled(true);
        task.setTime(now + dueInMillis - RestartUtils.getUtcMidnightFromMillis(now));
        settings().getRestartTaskSettingsList().add(task);
        RestartScheduler.getInstance().scheduleRestart();
    }

    private static AbstractButton button(RefreshAlertDialog alert, String text) {
        return LiveConnectionConnTest.find(alert, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks the File menu item and picks the file in the file dialog it opens. */
    static void chooseFile(String item, Path dir, String file) throws Exception {
        PerformanceSettingsUiTest.click(item);
        FileDialog dialog = HeatmapChartTest.awaitWindow(FileDialog.class, d -> true);
        dialog.setDirectory(dir.toString());
        dialog.setFile(file);
        dialog.setVisible(false);
    }

    /** Subscribes the RANDOM instruments and waits for their tabs. */
    static void subscribe(String... symbols) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (String symbol : symbols) {
                HeatmapChartTest.source.subscribe(new SubscribeInfo(symbol, "", "FUT@RANDOM"));
            }
        });
        awaitCharts(symbols);
    }

    /** Waits for a tab of each instrument and for trades on its chart. */
    static void awaitCharts(String... symbols) throws Exception {
        HeatmapChartTest.await(() -> HeatmapChartTest.window.chartActions().getTabNames().containsAll(List.of(symbols))
                && List.of(symbols).stream().allMatch(s -> HeatmapChartTest.source.getInstrument(s) != null
                        && HeatmapChartTest.source.getInstrument(s).pnlData.lastVolume > 0));
    }

    /** Clicks the File menu item and answers Yes to the confirmation of the given title. */
    static void answer(String item, String title) throws Exception {
        PerformanceSettingsUiTest.click(item);
        JDialog dialog = HeatmapChartTest.awaitWindow(JDialog.class, d -> title.equals(d.getTitle()));
        SwingUtilities.invokeLater(LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                b -> "Yes".equals(b.getText()))::doClick);
    }
}
