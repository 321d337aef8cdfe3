package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.config.beans.RestartSettings;
import velox.config.beans.RestartTaskSettings;

/**
 * Refreshes of the live window of WorkspaceUiTest: a one-time refresh set in the schedule raises
 * the refresh alert before it is due, whose buttons cancel the task or refresh now; File → Refresh
 * and clear data library.
 */
class RefreshScheduleUiTest {

    static final RestartTaskSettings task = new RestartTaskSettings();

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        WorkspaceUiTest.buildLiveWindow();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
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
    void refreshNowOnTheAlertSubscribesTheInstrumentsAgain() throws Exception {
        WorkspaceUiTest.subscribe("XYZ", "ABC");
        SwingUtilities.invokeAndWait(button(scheduleAlert(), "Refresh now")::doClick);
        WorkspaceUiTest.awaitCharts("XYZ", "ABC");
    }

    @Test
    void refreshAndClearDataLibraryEmptiesItAndTheProgramKeepsWorking(@TempDir Path dir) throws Exception {
        BuildFlags.dataLibraryPath = dir;
        Files.write(dir.resolve("stored.dat"), new byte[] {1});
        WorkspaceUiTest.subscribe("XYZ", "ABC");
        PerformanceSettingsUiTest.click("Refresh and clear data library");
        WorkspaceUiTest.awaitCharts("XYZ", "ABC");

        assertEquals(List.of(), List.of(dir.toFile().list()));
        // The shared pools still take work after the refresh.
        SharedExecutor.getInstance().getExecutor().submit(() -> { }).get();
        SharedScheduledExecutor.getInstance().getScheduler().submit(() -> { }).get();
        assertEquals(List.of(), WorkspaceUiTest.thrown);
    }

    private static RestartSettings settings() {
        return SettingsManager.getInstance().getGeneralSettings().getRestartSettings();
    }

    /** Schedules the one-time task with a 60-second alert and waits for the alert. */
    static RefreshAlertDialog scheduleAlert() throws Exception {
        settings().setAlertBeforeRestart(true);
        settings().setValSpinnerAlertBeforeRestartSeconds(60);
        long now = System.currentTimeMillis();
        task.setId(4242);
        task.setEnabled(true);
        // Due in 30 seconds, so the 60-second alert is already due.
        task.setTime(now + 30_000 - RestartUtils.getUtcMidnightFromMillis(now));
        settings().getRestartTaskSettingsList().add(task);
        RestartScheduler.getInstance().scheduleRestart();
        return HeatmapChartTest.awaitWindow(RefreshAlertDialog.class, alert -> true);
    }

    private static AbstractButton button(RefreshAlertDialog alert, String text) {
        return LiveConnectionConnTest.find(alert, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
