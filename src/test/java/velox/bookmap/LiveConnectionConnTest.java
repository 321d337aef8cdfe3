/*
 * Builds one live window before all tests and keeps it, with its chart source, in static fields
 * that every test here and the live fault test reuse, so a connection or subscription made by one
 * test can still exist in the next. Connections go through configureAndConnect, which stores a
 * connection through the connections dialog and then refreshes the matching connections-menu item
 * on the event thread. Tests then poll with await, which reads Swing and chart state on the event
 * thread, and find components by name or type with find. Login failures are waited for and closed
 * through awaitLoginFailure.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

/**
 * Connections from the live main window built as Main builds it: configured in the connections
 * dialog, connected from the connections menu, an instrument subscribed, its chart fed and moved to
 * a window of its own, unsubscribed; and a platform outside the program failing its login. The
 * license flags that name the platforms are set by the test.
 */
class LiveConnectionConnTest {

    /**
     * Shared main window; the tests look up its tabs and chart panels under windowHost.
     */
    static SubscribePanel window;
    /**
     * Shared live data source whose connection statuses, instruments and menu item states the
     * tests read and drive.
     */
    static MultiplatformLiveChart source;

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        // The settings store is initialized before SettingsManager is used below, and the general
        // settings are changed before the window at 136 is built.
        SettingsStore.initialize();
        LookAndFeelSetup.setNimbusLookAndFeel();
        NativeLoader.initialize();
        SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(false);
        SettingsManager.getInstance().getGeneralSettings().setDialogsModalityDisabled(true);
        // Only RANDOM and RITHMIC are licensed here; DXDEMO and CQG are added by the agreement
        // test itself.
        FeatureFlags.allowLive = true;
        FeatureFlags.providerOptions.put(ProviderType.RANDOM, new FeatureFlags.ProviderOptions());
        FeatureFlags.providerOptions.put(ProviderType.RITHMIC, new FeatureFlags.ProviderOptions());
        // The window is created and shown on the event thread; invokeAndWait returns only once
        // both frames have been made visible.
        SwingUtilities.invokeAndWait(() -> {
            VersionInfo.enabled = true;
            VersionInfo.buildLabel = "multiplatform";
            // A new workspace, as Main starts one when no previous workspace is chosen.
            SettingsManager.getInstance().loadWorkspace(null, null, false);
            source = new MultiplatformLiveChart();
            WindowContentPanel windowPanel = new WindowContentPanel(true);
            window = new SubscribePanel(source, windowPanel);
            // Option-pane dialogs opened without a parent are then owned by the main frame.
            JOptionPane.setRootFrame(window.getFrame());
            window.setVisible(true);
            windowPanel.getFrame().setVisible(true);
        });
        closeConnectionsDialog();
    }

    /** Closes, unchanged, the connections dialog the live window opens while no connection is configured. */
    static void closeConnectionsDialog() throws Exception {
        // Waits for the first ConnectionsDialog of any content, since a new workspace has no
        // connection configured.
        ConnectionsDialog dialog = HeatmapChartTest.awaitWindow(ConnectionsDialog.class, d -> true);
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /**
     * Polls for up to 20 seconds with 50 ms pauses, running the condition on the event thread; an
     * exception from the condition propagates out of invokeAndWait and ends the wait instead of
     * being retried.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < end) {
            AtomicReference<Boolean> met = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
            if (met.get()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * Depth-first search in component order returning the first component of the type that the
     * predicate accepts, or null; callers that chain a method call on the result fail with a
     * NullPointerException when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds a connection of the given platform in the connections dialog, with the user name typed
     * when given, and connects it from the connections menu's items.
     */
    static void configureAndConnect(ProviderType type, String username) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The dialog is driven without being shown; its add button and platform combo box are
            // found by component name.
            ConnectionsDialog dialog = new ConnectionsDialog(source, window.getFrame(), false, false);
            find(dialog.getContentPane(), AbstractButton.class, b -> "add-connection-button".equals(b.getName())).doClick();
            JComboBox<?> platform = find(dialog.getContentPane(), JComboBox.class, c -> "platform-combo-box".equals(c.getName()));
            // Only sets the platform when it differs from the one the add button preselected.
            if (platform.getSelectedItem() != type) {
                platform.setSelectedItem(type);
            }
            if (username != null) {
                find(dialog.getContentPane(), IconTextFieldPanel.class, f -> "username-text-field".equals(f.getName())).setText(username);
            }
            // Disposing leaves the configured connection in the general settings, where the next
            // line reads it under the platform's string name.
            dialog.dispose();
        });
        TradingPlatformConnection connection = SettingsManager.getInstance().getGeneralSettings()
                .getTradingPlatformConnectionSettings().getTradingPlatformConnections().get(type.toString());
        assertEquals(type, connection.getProviderType());
        // Queued rather than waited for, so this thread stays free to handle the agreement and
        // error windows that connecting can open; get() throws if no menu item carries the
        // platform's label.
        SwingUtilities.invokeLater(() -> source.getItemStates().stream()
                .filter(item -> item.getLabel().equals(type.toString())).findFirst().get().refreshState());
    }

    @Test
    void randomConnectionGivesALiveChartThatMovesToItsOwnWindow() throws Exception {
        configureAndConnect(ProviderType.RANDOM, null);
        await(() -> source.getConnectionStatuses().containsKey(ProviderType.RANDOM)
                && source.getConnectionStatuses().get(ProviderType.RANDOM).state == MultiplatformLiveChart.ConnectionState.CONNECTED);

        // What the subscribe dialog's OK sends.
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("ESZ6", "", "FUT@RANDOM")));
        // Waits for the tab, the instrument, a first traded volume and a chart listener before
        // checking where the chart is shown.
        await(() -> window.chartsManager.hasTab("ESZ6") && source.getInstrument("ESZ6") != null
                && source.getInstrument("ESZ6").pnlData.lastVolume > 0
                && source.getInstrument("ESZ6").getListener() != null);
        assertTrue(source.getInstrument("ESZ6").getListener().isInMainWindow());

        // A double click on the tab moves its chart to a window of its own.
        await(() -> find(window.windowHost, InstrumentPanel.class, p -> "ESZ6".equals(p.getSymbol())).hasData());
        SwingUtilities.invokeAndWait(() -> window.chartsManager.onDoubleClick(
                find(window.windowHost, InstrumentPanel.class, p -> "ESZ6".equals(p.getSymbol()))));
        await(() -> source.getInstrument("ESZ6").getListener() != null
                && !source.getInstrument("ESZ6").getListener().isInMainWindow()
                && source.getInstrument("ESZ6").getListener().getFrame().isShowing());
        assertNotSame(window.getFrame(), source.getInstrument("ESZ6").getListener().getFrame());
        // A rising volume after the move shows data still reaches the chart in its own window.
        int volume = source.getInstrument("ESZ6").pnlData.lastVolume;
        await(() -> source.getInstrument("ESZ6").pnlData.lastVolume > volume);

        // Closing the instrument from the window unsubscribes it.
        SwingUtilities.invokeAndWait(() -> window.setTabOpen("ESZ6", true));
        await(() -> source.getInstrument("ESZ6") == null && !window.chartsManager.hasTab("ESZ6"));
        // Unsubscribing also removes the alias from the workspace subscriptions.
        assertFalse(SettingsManager.getInstance().getWorkspaceSettings().getSubscriptions().stream()
                .anyMatch(s -> "ESZ6".equals(s.getAlias())));
    }

    @Test
    void tabDraggedWithTheMousePastItsNeighbourIsReordered() throws Exception {
        // The shared source may already hold the RANDOM connection from another test, and tests
        // can run in any order.
        if (!source.getConnectionStatuses().containsKey(ProviderType.RANDOM)) {
            configureAndConnect(ProviderType.RANDOM, null);
        }
        for (String symbol : new String[] { "AAA", "BBB" }) {
            await(() -> source.getConnectionStatuses().get(ProviderType.RANDOM).state == MultiplatformLiveChart.ConnectionState.CONNECTED);
            SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo(symbol, "", "FUT@RANDOM")));
            // Each tab must be showing, as getLocationOnScreen below throws for a component not on
            // screen.
            await(() -> window.chartsManager.hasTab(symbol) && tab(symbol).hasData() && tab(symbol).isShowing());
        }
        TabBarPanel bar = find(window.windowHost, TabBarPanel.class, b -> true);
        assertTrue(bar.indexOfTab(tab("AAA")) < bar.indexOfTab(tab("BBB")));

        // A real mouse drag of AAA's tab, step by step, to past the middle of BBB's.
        AtomicReference<Point> from = new AtomicReference<>();
        AtomicReference<Point> to = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            from.set(tab("AAA").getLocationOnScreen());
            from.get().translate(tab("AAA").getWidth() / 2, tab("AAA").getHeight() / 2);
            to.set(tab("BBB").getLocationOnScreen());
            to.get().translate(tab("BBB").getWidth() * 3 / 4, tab("BBB").getHeight() / 2);
        });
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        robot.mouseMove(from.get().x, from.get().y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Moves horizontally in 5-pixel steps with a 20 ms delay after each event; 350 to 475 is
        // 26 moves.
        for (int x = from.get().x; x <= to.get().x; x += 5) {
            robot.mouseMove(x, from.get().y);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The reorder happens after the release, so it is polled for.
        await(() -> bar.indexOfTab(tab("AAA")) > bar.indexOfTab(tab("BBB")));
    }

    /**
     * Returns null when no chart panel has the symbol.
     */
    static InstrumentPanel tab(String symbol) {
        return find(window.windowHost, InstrumentPanel.class, p -> symbol.equals(p.getSymbol()));
    }

    @Test
    void failingLoginIsShownAndTheConnectionDropped() throws Exception {
        // RITHMIC gets a typed user name, which RANDOM does not.
        configureAndConnect(ProviderType.RITHMIC, "trader");
        awaitLoginFailure(ProviderType.RITHMIC);
        // A failed login leaves no lock on the connection name.
        assertFalse(source.getLockedConnectionNames().contains(ProviderType.RITHMIC.toString()));
    }

    @Test
    void dxFeedDemoAndCqgShowTheirAgreementsAndOnceAcceptedFailTheirLogin() throws Exception {
        // Both platforms become licensed only here, with their own option objects.
        FeatureFlags.providerOptions.put(ProviderType.DXDEMO, new FeatureFlags.DxFeedOptions(true, false, 10));
        FeatureFlags.providerOptions.put(ProviderType.CQG, new FeatureFlags.ProviderOptions());
        for (ProviderType type : new ProviderType[] {ProviderType.DXDEMO, ProviderType.CQG}) {
            configureAndConnect(type, type == ProviderType.CQG ? "trader" : null);
            // dxFeed asks for its own, the NASDAQ and the NYSE agreement in turn; CQG for its own.
            for (int i = type == ProviderType.CQG ? 2 : 0; i < 3; i++) {
                // Each agreement window appears only after the previous one was accepted.
                AgreementDialog agreement = HeatmapChartTest.awaitWindow(AgreementDialog.class, d -> true);
                AbstractButton accept = find(agreement.getContentPane(), AbstractButton.class, b -> "accept-button".equals(b.getName()));
                // Enabled once the whole text has been in view.
                await(accept::isEnabled);
                SwingUtilities.invokeAndWait(accept::doClick);
            }
            awaitLoginFailure(type);
        }
    }

    /** Waits for the platform's login failure as the code reports it, closes it and sees the connection dropped. */
    static void awaitLoginFailure(ProviderType type) throws Exception {
        // Matches any window whose text area names the platform's connection issue and carries the
        // fatal error text, since the message's window type is not fixed here.
        Window message = HeatmapChartTest.awaitWindow(Window.class, w -> {
            JTextArea text = find(w, JTextArea.class, t -> t.getText().contains(type + " connection issue"));
            return text != null && text.getText().contains("Fatal error. Connection was terminated.");
        });
        // The message is closed through its button labelled OK.
        SwingUtilities.invokeAndWait(find(message, AbstractButton.class, b -> "OK".equals(b.getText()))::doClick);
        // Once the failure is acknowledged the platform has no connection status left.
        assertFalse(source.getConnectionStatuses().containsKey(type));
    }
}
