package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FileDialog;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import velox.api.layer1.data.SubscribeInfo;
import velox.config.beans.Subscription;

/**
 * Workspaces: a workspace saved as a .bmw file is reopened with its instruments in tab order; in
 * the live window of HeatmapChartTest, File menu items that reset the workspace.
 */
class WorkspaceUiTest {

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

    @Test
    void savedWorkspaceReopensWithItsInstruments(@TempDir Path dir) {
        SettingsManager settings = SettingsManager.getInstance();
        assertTrue(settings.loadWorkspace(null, null, false));
        List<Subscription> subscriptions = settings.getWorkspaceSettings().getSubscriptions();
        subscriptions.add(subscription("ESZ6@RITHMIC", "ESZ6", "CME"));
        subscriptions.add(subscription("NQZ6@RITHMIC", "NQZ6", "CME"));
        subscriptions.add(subscription("CLZ6@RITHMIC", "CLZ6", "NYMEX"));

        File file = dir.resolve("day.bmw").toFile();
        // CL has no open tab, so it is not kept.
        settings.saveWorkspaceTo(file, List.of("NQZ6@RITHMIC", "ESZ6@RITHMIC"));

        assertTrue(settings.loadWorkspace(null, null, false));
        assertTrue(settings.getWorkspaceSettings().getSubscriptions().isEmpty());

        assertTrue(settings.loadWorkspace(null, file.getPath(), true));
        assertEquals(file.getAbsoluteFile(), settings.getWorkspaceFile().getAbsoluteFile());
        List<Subscription> reopened = settings.getWorkspaceSettings().getSubscriptions();
        assertEquals(List.of("NQZ6@RITHMIC", "ESZ6@RITHMIC"),
                reopened.stream().map(Subscription::getAlias).collect(Collectors.toList()));
        assertEquals(subscription("ESZ6@RITHMIC", "ESZ6", "CME"), reopened.get(1));
    }

    @Test
    void tabWithoutSubscriptionFailsTheSaveAndWritesNothing(@TempDir Path dir) {
        SettingsManager settings = SettingsManager.getInstance();
        settings.loadWorkspace(null, null, false);
        settings.getWorkspaceSettings().getSubscriptions().add(subscription("ESZ6@RITHMIC", "ESZ6", "CME"));
        File file = dir.resolve("broken.bmw").toFile();

        assertThrows(RuntimeException.class, () -> settings.saveWorkspaceTo(file, List.of("ESZ6@RITHMIC", "GCZ6@RITHMIC")));
        assertFalse(file.exists());
        assertEquals(1, settings.getWorkspaceSettings().getSubscriptions().size());
    }

    private static Subscription subscription(String alias, String symbol, String exchange) {
        Subscription subscription = new Subscription();
        subscription.setAlias(alias);
        subscription.setSymbol(symbol);
        subscription.setExchange(exchange);
        subscription.setType("FUT@RITHMIC");
        return subscription;
    }
}
