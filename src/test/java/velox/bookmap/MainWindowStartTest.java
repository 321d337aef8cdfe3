package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ProviderType;

/**
 * The main window in replay mode and in live mode, built as Main builds it after the launch pad,
 * behind the license gate: the license flags are set by the test.
 */
class MainWindowStartTest {

    @BeforeAll
    static void startServices() {
        // What Main sets up before the gate and the launch pad.
        SettingsStore.initialize();
        LookAndFeelSetup.setNimbusLookAndFeel();
        NativeLoader.initialize();
        FeatureFlags.allowReplay = true;
        FeatureFlags.allowLive = true;
    }

    @Test
    void replayWindowIsBuiltAroundTheReplayDataSource() throws Exception {
        AtomicReference<ReplayPanel> window = new AtomicReference<>();
        AtomicReference<BookmapApi> source = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            LaunchingPadDialog launchDialog = new LaunchingPadDialog();
            VersionInfo.initialized = false;
            VersionInfo.dataRecording = false;
            VersionInfo.ordersRecording = false;
            String recordingName = launchDialog.getSelectedReplayFile();
            launchDialog.dispose();
            LicenseActivation.enableAllDefaults();
            VersionInfo.enabled = false;
            VersionInfo.buildLabel = "replay";
            // restoreWorkspaceFile: a new workspace, as the launch pad did not ask for the previous one
            SettingsManager.getInstance().loadWorkspace(null, null, false);
            source.set(new BookmapReplayProvider(recordingName));
            WindowContentPanel windowPanel = new WindowContentPanel(true);
            window.set(new ReplayPanel(source.get(), windowPanel));
            JOptionPane.setRootFrame(window.get().getFrame());
            window.get().setVisible(true);
            windowPanel.getFrame().setVisible(true);
        });
        try {
            assertTrue(window.get().getFrame().isShowing());
            assertEquals("main-window", window.get().getFrame().getName());
            assertTrue(window.get().getFrame().getJMenuBar() instanceof MainMenuBar);
            assertSame(source.get(), window.get().provider);
            assertTrue(FeatureFlags.ChartOptions.allowVwap);
        } finally {
            SwingUtilities.invokeAndWait(() -> window.get().getFrame().dispose());
        }
    }

    @Test
    void liveWindowIsBuiltOnTheProviderChainAndFirstAsksForAConnection() throws Exception {
        AtomicReference<SubscribePanel> window = new AtomicReference<>();
        AtomicReference<MultiplatformLiveChart> source = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            VersionInfo.initialized = false;
            VersionInfo.enabled = true;
            VersionInfo.buildLabel = "multiplatform";
            SettingsManager.getInstance().loadWorkspace(null, null, false);
            source.set(new MultiplatformLiveChart());
            WindowContentPanel windowPanel = new WindowContentPanel(true);
            window.set(new SubscribePanel(source.get(), windowPanel));
            JOptionPane.setRootFrame(window.get().getFrame());
            window.get().setVisible(true);
            windowPanel.getFrame().setVisible(true);
        });
        try {
            // With no connection configured yet, the connections dialog opens over the window.
            ConnectionsDialog dialog = HeatmapChartTest.awaitWindow(ConnectionsDialog.class, d -> true);
            assertSame(window.get().getFrame(), dialog.getOwner());
            SwingUtilities.invokeAndWait(dialog::dispose);
            assertTrue(window.get().getFrame().isShowing());
            assertTrue(window.get().getFrame().getJMenuBar() instanceof MainMenuBar);
            // The chart's start-up built the provider chain on the multiplatform root, with the
            // broker simulator, as trading is simulated.
            List<Class<?>> chain = chainOf(source.get().getLayer1Provider());
            assertFalse(chain.get(0) == AliasProviderMessage.class);
            assertTrue(chain.contains(BrokerSimRelay.class), chain.toString());
            assertEquals(AliasProviderMessage.class, chain.get(chain.size() - 1));
            // Requests go down the whole chain to the root, which knows no alias.
            assertEquals(ProviderType.UNKNOWN, source.get().getProviderType("ESZ4"));
        } finally {
            SwingUtilities.invokeAndWait(() -> window.get().getFrame().dispose());
        }
    }

    @Test
    void panelSetIntoASlotOfAShownWindowIsLaidOut() throws Exception {
        AtomicReference<WindowContentPanel> windowPanel = new AtomicReference<>();
        JPanel chart = new JPanel();
        SwingUtilities.invokeAndWait(() -> {
            windowPanel.set(new WindowContentPanel(false));
            windowPanel.get().getFrame().setSize(400, 300);
            windowPanel.get().getFrame().setVisible(true);
        });
        try {
            // As a tab opens its chart in the main window once that is showing and laid out.
            new Robot().waitForIdle();
            SwingUtilities.invokeAndWait(() -> windowPanel.get().setCenterPanel(chart));
            new Robot().waitForIdle();
            assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0, chart.getSize().toString());
        } finally {
            SwingUtilities.invokeAndWait(() -> windowPanel.get().getFrame().dispose());
        }
    }

    /**
     * The classes of the provider and the providers it wraps (the first provider field of each
     * layer), outermost first.
     */
    private static List<Class<?>> chainOf(Layer1ApiProvider outer) throws IllegalAccessException {
        List<Class<?>> chain = new ArrayList<>();
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        Object current = outer;
        while (current != null && seen.add(current)) {
            chain.add(current.getClass());
            Object inner = null;
            for (Class<?> c = current.getClass(); c != null && inner == null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())
                            && Layer1ApiProvider.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object value = f.get(current);
                        if (value != null && !seen.contains(value)) {
                            inner = value;
                            break;
                        }
                    }
                }
            }
            current = inner;
        }
        return chain;
    }
}
