package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter.StrategyUpdateGeneratorEventType;

/**
 * A feed recorded by the program is opened in the replay main window built as Main builds it,
 * played into the instrument's chart, seeked through the replay controls and exported.
 */
class ReplayWindowReplayTest {

    static final long SECOND = 1_000_000_000L;
    /**
     * The wall-clock time a live session records at, as the data feed's clock gives it: a whole
     * second, so the replay's time ticks fall on whole seconds of the recording.
     */
    static final long T0 = TimeUnit.SECONDS.toNanos(System.currentTimeMillis() / 1000);

    @BeforeAll
    static void startServices() {
        SettingsStore.initialize();
        LookAndFeelSetup.setNimbusLookAndFeel();
        NativeLoader.initialize();
        SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(false);
        FeatureFlags.allowReplay = true;
    }

    static void waitFor(BooleanSupplier condition, Supplier<String> state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), state);
    }

    /**
     * Records a small live session at wall-clock times: the instrument's type names its platform,
     * as subscribed instruments' types do, and a trade and depth go on past the first 1.5 s the
     * chain gathers into a book.
     */
    static void record(File bmf) throws Exception {
        record(bmf, null);
    }

    /** With an orders file, an order working from the trade on is recorded into it. */
    static void record(File bmf, File bmo) throws Exception {
        FeedRecordingReplayTest.Feed feed = new FeedRecordingReplayTest.Feed();
        FeedRecorder recorder = new FeedRecorder(feed, true, bmo != null);
        RecordingInfo feedInfo = new RecordingInfo();
        RecordingInfo ordersInfo = new RecordingInfo();
        // As LiveChart.switchFeedFiles starts a live recording: at the feed's current time.
        feed.time = T0;
        recorder.startFile(null, bmf, null, feedInfo, bmo, null, ordersInfo);
        feedInfo.setOwner("instance-1");
        feed.time = T0 + SECOND;
        feed.instrument("ES@CME", new InstrumentInfo("ES", "CME", "FUT@DXFEED", 0.25, 50, "E-mini", true));
        feed.time = T0 + 2 * SECOND;
        feed.depth("ES@CME", true, 16000, 7);
        feed.depth("ES@CME", false, 16004, 5);
        // The first data after those 1.5 s is a trade.
        feed.time = T0 + 5 * SECOND;
        feed.trade("ES@CME", 16001, 2, new TradeInfo(false, true, true, true, null, null));
        feed.mboSend("ES@CME", "m1", false, 16002, 3);
        feed.order(FeedRecordingReplayTest.order("o1", OrderStatus.WORKING));
        feed.time = T0 + 5 * SECOND + SECOND / 2;
        feed.depth("ES@CME", false, 16004, 6);
        // Past the close of the candle that depth began.
        feed.time = T0 + 7 * SECOND;
        feed.depth("ES@CME", true, 15999, 1);
        recorder.startFile(T0 + 8 * SECOND, null, feedInfo, null, null, ordersInfo, null);
    }

    /** The replay main window, as Main builds it after the launch pad behind the gate. */
    static ReplayPanel openWindow(AtomicReference<BookmapReplayProvider> source) throws Exception {
        AtomicReference<ReplayPanel> window = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            LicenseActivation.enableAllDefaults();
            VersionInfo.initialized = false;
            VersionInfo.enabled = false;
            VersionInfo.buildLabel = "replay";
            SettingsStore.loadWorkspace(SettingsStore.getSetting("replay_workspace_file"));
            source.set(new BookmapReplayProvider("Recorded by Bookmap"));
            WindowContentPanel windowPanel = new WindowContentPanel(true);
            window.set(new ReplayPanel(source.get(), windowPanel));
            JOptionPane.setRootFrame(window.get().getFrame());
            window.get().setVisible(true);
            windowPanel.getFrame().setVisible(true);
        });
        return window.get();
    }

    @Test
    void recordedFeedPlaysIntoTheChartSeeksAndExports(@TempDir Path dir) throws Exception {
        File bmf = dir.resolve("feed.bmf").toFile();
        record(bmf);
        AppVersion.feedsDirectoryPath = dir.resolve("feeds");

        AtomicReference<BookmapReplayProvider> source = new AtomicReference<>();
        ReplayPanel panel = openWindow(source);
        AtomicReference<ReplayPanel> window = new AtomicReference<>(panel);
        BookmapReplayProvider replay = source.get();
        // Main shows every exception no thread caught in an error dialog; here they are collected.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // File -> Open data file ends in openFiles with the chosen file.
            SwingUtilities.invokeAndWait(() -> replay.openFiles(new File[] {bmf}));
            assertTrue(replay.isStarted());
            waitFor(() -> replay.instruments.containsKey("ES@CME"), () -> replay.instruments.keySet().toString());
            InstrumentTracker es = replay.instruments.get("ES@CME");
            Supplier<String> state = () -> replay.getCurrentTime() + " bid " + es.pnlData.bidPrice + "x"
                    + es.pnlData.bidVolume + " ask " + es.pnlData.askVolume + " last " + es.pnlData.lastVolume;
            // Played to the end: the chart's book holds the recorded levels and it saw the trade.
            waitFor(() -> es.pnlData.askVolume == 6 && replay.getCurrentTime() >= T0 + 7 * SECOND, state);
            assertEquals(List.of(), thrown);
            assertEquals(16000.0, es.pnlData.bidPrice, state.get());
            assertEquals(7, es.pnlData.bidVolume, state.get());
            assertEquals(2, es.pnlData.lastVolume, state.get());

            // The time slider's seek, as the replay controls pass it to the provider: before the
            // book was out the chart's book is empty; after it the book is back and the replay
            // plays on, past the order it had sent before.
            window.get().seekTo(T0 + 3 * SECOND);
            waitFor(() -> es.pnlData.bidVolume == 0 && es.pnlData.askVolume == 0, state);
            window.get().seekTo(T0 + 5 * SECOND + 1);
            waitFor(() -> es.pnlData.bidVolume == 7 && es.pnlData.askVolume == 5, state);
            waitFor(() -> es.pnlData.askVolume == 6, state);

            // The stop button goes back to the start and holds; play, sped up, plays it all again
            // into the instrument's chart, which the start had taken away.
            SwingUtilities.invokeAndWait(() -> window.get().onStepBack());
            waitFor(() -> replay.isPaused() && !replay.instruments.containsKey("ES@CME"), state);
            SwingUtilities.invokeAndWait(() -> {
                window.get().onSpeedUp();
                window.get().onSpeedUp();
                window.get().onPlayPause();
            });
            waitFor(() -> !replay.isPaused() && replay.instruments.containsKey("ES@CME")
                    && replay.instruments.get("ES@CME").pnlData.askVolume == 6, state);

            // File -> Export -> Export feed: the dialog's export of the whole file, to the file its
            // save dialog would name.
            waitFor(() -> replay.feedTree.isFullyLoaded(), state);
            File export = dir.resolve("export.bmf").toFile();
            exportFeed(replay, new FeedExportDialog.ExportSettings(FeedExportDialog.TimeMode.FILE, 0,
                    FeedExportDialog.TimeMode.FILE, 0, null, false), export, state);
            List<String> read = ReplayFile.read(export, null).records.stream()
                    .map(r -> r.type + "@" + (r.time - T0) / SECOND).collect(Collectors.toList());
            assertTrue(read.containsAll(List.of("INSTRUMENT@4", "DEPTH@4", "TRADE@5", "MBO_SEND@5", "DEPTH@5", "DEPTH@7")), read.toString());
            // Held by the stop button, an export of the file ends at its last record and one to a
            // custom end at that end, not at the replay's position.
            SwingUtilities.invokeAndWait(() -> window.get().onStepBack());
            waitFor(() -> replay.isPaused() && replay.feedTree.isFullyLoaded(), state);
            exportFeed(replay, new FeedExportDialog.ExportSettings(FeedExportDialog.TimeMode.FILE, 0,
                    FeedExportDialog.TimeMode.FILE, 0, null, false), export, state);
            assertEquals(T0 + 7 * SECOND, ReplayFile.read(export, null).endTime, state.get());
            File custom = dir.resolve("custom.bmf").toFile();
            exportFeed(replay, new FeedExportDialog.ExportSettings(FeedExportDialog.TimeMode.FILE, 0,
                    FeedExportDialog.TimeMode.CUSTOM, TimeUnit.NANOSECONDS.toMillis(T0 + 6 * SECOND), null, false), custom, state);
            assertEquals(T0 + 6 * SECOND, ReplayFile.read(custom, null).endTime);

            // A custom end chosen in the dialog is the end the export resolves, whatever the start.
            Method end = LiveChart.class.getDeclaredMethod("resolveExportEnd", FeedExportDialog.ExportSettings.class);
            end.setAccessible(true);
            assertEquals(T0 + 3 * SECOND, end.invoke(replay, new FeedExportDialog.ExportSettings(FeedExportDialog.TimeMode.FILE, 0,
                    FeedExportDialog.TimeMode.CUSTOM, TimeUnit.NANOSECONDS.toMillis(T0 + 3 * SECOND), null, false)));
        } finally {
            SwingUtilities.invokeAndWait(() -> window.get().getFrame().dispose());
        }
    }

    /** File -> Export -> Export feed: the dialog's export with these settings, to the file its save dialog would name. */
    static void exportFeed(BookmapReplayProvider replay, FeedExportDialog.ExportSettings settings, File file,
            Supplier<String> state) throws Exception {
        SwingUtilities.invokeLater(() -> replay.showMessage(false, null));
        AtomicReference<FeedExportDialog> dialog = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof FeedExportDialog && w.isShowing()) dialog.set((FeedExportDialog) w);
            }
            return dialog.get() != null;
        }, state);
        Field callbacks = FeedExportDialog.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        AtomicBoolean closed = new AtomicBoolean();
        FeedExportDialog.ExportCallbacks export = (FeedExportDialog.ExportCallbacks) callbacks.get(dialog.get());
        // On the Swing thread, as the dialog's Export button calls it.
        SwingUtilities.invokeLater(() -> export.export(settings,
                new FeedExportDialog.ExportListener() {
                    @Override
                    public void close() {
                        closed.set(true);
                        SwingUtilities.invokeLater(() -> dialog.get().dispose());
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                }, file.getPath()));
        waitFor(closed::get, state);
    }

    /**
     * Two instruments recorded for 40 s. While the replay still loads, a chart's catch-up holds
     * the data from below: the loader holds with it, so the tree keeps every event at its own time
     * and before the loader's end, and an export to a custom end writes each trade of its range
     * (apart from each instrument's first 1.5 s, which its depth gathering drops), also after a
     * catch-up that read the tree meanwhile.
     */
    @Test
    void aFeedHeldWhileItLoadsExportsEveryTradeToACustomEnd(@TempDir Path dir) throws Exception {
        File bmf = dir.resolve("feed.bmf").toFile();
        FeedRecordingReplayTest.Feed feed = new FeedRecordingReplayTest.Feed();
        FeedRecorder recorder = new FeedRecorder(feed, true, false);
        RecordingInfo info = new RecordingInfo();
        feed.time = T0;
        recorder.startFile(null, bmf, null, info, null, null, null);
        info.setOwner("instance-1");
        List<String> aliases = List.of("ES@CME", "NQ@CME");
        aliases.forEach(a -> feed.instrument(a, new InstrumentInfo(a.substring(0, 2), "CME", "FUT@DXFEED", 0.25, 50, a, true)));
        List<String> expected = new ArrayList<>();
        for (feed.time = T0 + SECOND; feed.time < T0 + 41 * SECOND; feed.time += SECOND / 20) {
            for (String alias : aliases) {
                feed.depth(alias, true, 16000, (int) (feed.time / (SECOND / 20) % 7) + 1);
                feed.trade(alias, 16001, 1, new TradeInfo(false, true, true, true, null, null));
                if (feed.time >= T0 + 2 * SECOND + SECOND / 2 && feed.time <= T0 + 20 * SECOND) {
                    expected.add(alias + "@" + (feed.time - T0));
                }
            }
        }
        recorder.startFile(feed.time, null, info, null, null, null, null);
        AppVersion.feedsDirectoryPath = dir.resolve("feeds");
        AtomicReference<BookmapReplayProvider> source = new AtomicReference<>();
        ReplayPanel window = openWindow(source);
        BookmapReplayProvider replay = source.get();
        Field blocked = ReplayDataProvider.class.getDeclaredField("blocked");
        blocked.setAccessible(true);
        BooleanSupplier held = () -> {
            try {
                return (boolean) blocked.get(replay.loadController);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        try {
            // Critically low space holds the replay's loading (the window's monitor pauses its
            // loader) until the opened chart's indicators catch up, which holds the data flow; it
            // is opened again until the loader was held before its end. Space is freed meanwhile.
            int opens = 0;
            do {
                assertTrue(opens++ < 5, "the loader ended before it was held");
                SwingUtilities.invokeAndWait(() -> {
                    replay.openFiles(new File[] {bmf});
                    replay.ordersLoader.pause();
                });
                waitFor(held, () -> "catch-up");
            } while (replay.feedTree.isFullyLoaded());
            replay.ordersLoader.resume();
            waitFor(() -> replay.feedTree.isFullyLoaded(), () -> "loading");
            File export = dir.resolve("export.bmf").toFile();
            FeedExportDialog.ExportSettings toCustomEnd = new FeedExportDialog.ExportSettings(FeedExportDialog.TimeMode.FILE, 0,
                    FeedExportDialog.TimeMode.CUSTOM, TimeUnit.NANOSECONDS.toMillis(T0 + 20 * SECOND), null, false);
            exportFeed(replay, toCustomEnd, export, () -> "export");
            assertEquals(expected, trades(export));

            // An add-on's generator of depth that takes history: its catch-up reads the tree and
            // holds in its first depth. An export meanwhile is refused until the catch-up is done,
            // and then writes every trade of its range again.
            CountDownLatch reading = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            StrategyUpdateGenerator generator = (StrategyUpdateGenerator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {StrategyUpdateGeneratorFilter.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onDepth") && reading.getCount() > 0) {
                            reading.countDown();
                            release.await();
                        }
                        return method.getName().equals("getGeneratorUpdateTypes") ? Set.of(StrategyUpdateGeneratorEventType.DEPTH_MBP)
                                : method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
                    });
            replay.provider.sendUserMessage(new Layer1ApiUserMessageAddStrategyUpdateGenerator(getClass(), "depth", true, true, generator));
            assertTrue(reading.await(15, TimeUnit.SECONDS));
            File during = dir.resolve("during.bmf").toFile();
            exportFeed(replay, toCustomEnd, during, () -> "export during the catch-up");
            assertFalse(during.exists(), during.exists() ? "exported during the catch-up: " + trades(during) : "");
            waitFor(() -> closeDialog("Can't export feed"), () -> "refusal");
            release.countDown();
            waitFor(() -> !closeDialog("Loading events..."), () -> "catch-up");
            exportFeed(replay, toCustomEnd, export, () -> "export after the catch-up");
            assertEquals(expected, trades(export));
        } finally {
            SwingUtilities.invokeAndWait(() -> window.getFrame().dispose());
        }
    }

    /** The trades of an exported file; an export that met no market event before its end wrote nothing. */
    static List<String> trades(File file) throws Exception {
        return file.length() == 0 ? List.of() : ReplayFile.read(file, null).records.stream().filter(r -> r.type == RecordType.TRADE)
                .map(r -> r.alias + "@" + (r.time - T0)).collect(Collectors.toList());
    }

    /** Whether a dialog with the title shows; one that is a message is closed. */
    static boolean closeDialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                if (((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    SwingUtilities.invokeLater(w::dispose);
                }
                return true;
            }
        }
        return false;
    }

    /** File -> Open data file, played past the recorded trade to the last depth. */
    static void play(BookmapReplayProvider replay, File file, Supplier<String> state) throws Exception {
        SwingUtilities.invokeAndWait(() -> replay.openFiles(new File[] {file}));
        waitFor(() -> replay.instruments.containsKey("ES@CME") && replay.instruments.get("ES@CME").pnlData.askVolume == 6
                && replay.getCurrentTime() > T0 + 5 * SECOND, state);
    }

    @Test
    void recordedOrdersReplayWhileTheSettingIsTickedAndAnOrdersFileImports(@TempDir Path dir) throws Exception {
        File bmf = dir.resolve("feed.bmf").toFile();
        File bmo = dir.resolve("feed.bmo").toFile();
        record(bmf, bmo);
        File orders = dir.resolve("orders.bmo").toFile();
        Files.copy(bmo.toPath(), orders.toPath());
        AppVersion.feedsDirectoryPath = dir.resolve("feeds");
        AtomicReference<BookmapReplayProvider> source = new AtomicReference<>();
        ReplayPanel window = openWindow(source);
        BookmapReplayProvider replay = source.get();
        JMenuItem replayOrders = HelpMenuUiTest.menuItem(window.getFrame().getJMenuBar(), "Replay recorded orders");
        Supplier<InstrumentTracker> es = () -> replay.instruments.get("ES@CME");
        Supplier<String> state = () -> replay.instruments.keySet() + " " + replayOrders.isSelected()
                + (es.get() == null ? "" : " ask " + es.get().pnlData.askVolume + " orders " + es.get().ordersById.values());
        try {
            // Ticked, the feed's recorded orders reach its chart.
            assertTrue(replayOrders.isSelected());
            play(replay, bmf, state);
            waitFor(() -> es.get().ordersById.size() == 1, state);

            // Unticked, the same feed replays without them.
            SwingUtilities.invokeAndWait(replayOrders::doClick);
            play(replay, bmf, state);
            Thread.sleep(1000);
            assertTrue(es.get().ordersById.isEmpty(), state.get());

            // Ticked again, a feed with no orders beside it: File -> Import orders file -> Load, in
            // the mode the replay's import dialog starts in, as its load thread runs it. An orders
            // file imports and its order appears; a file that is no orders file ends in the
            // reader's error.
            SwingUtilities.invokeAndWait(replayOrders::doClick);
            File plain = dir.resolve("plain.bmf").toFile();
            Files.copy(bmf.toPath(), plain.toPath());
            play(replay, plain, state);
            Method load = LiveChart.class.getDeclaredMethod("loadOrdersFile", File.class, LoadOrdersDialog.LoadMode.class,
                    boolean.class, Thread.class);
            load.setAccessible(true);
            List<Throwable> failures = new ArrayList<>();
            for (File file : List.of(orders, Files.writeString(dir.resolve("junk.bmo"), "not orders").toFile())) {
                Thread[] thread = new Thread[1];
                thread[0] = new Thread(() -> {
                    try {
                        load.invoke(replay, file, LoadOrdersDialog.LoadMode.LOAD, false, thread[0]);
                    } catch (ReflectiveOperationException e) {
                        failures.add(e.getCause());
                    }
                });
                thread[0].start();
                thread[0].join(15_000);
                assertFalse(thread[0].isAlive(), file.getName());
                if (file == orders) {
                    waitFor(() -> es.get().ordersById.size() == 1, () -> state.get() + failures);
                }
            }
            assertEquals(1, failures.size(), failures.toString());
            assertTrue(failures.get(0).getCause() instanceof ReplayLoadException, failures.toString());
        } finally {
            if (!replayOrders.isSelected()) {
                SwingUtilities.invokeAndWait(replayOrders::doClick);
            }
            SwingUtilities.invokeAndWait(() -> window.getFrame().dispose());
        }
    }

    /** Closing the box that asks whether the running recording may stop answers No: nothing is exported. */
    @Test
    void closingTheStopRecordingQuestionExportsNothing() throws Exception {
        AtomicBoolean exported = new AtomicBoolean();
        FeedExportDialog.ExportCallbacks recording = (FeedExportDialog.ExportCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {FeedExportDialog.ExportCallbacks.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "export": exported.set(true); return null;
                        case "isRecording": return true;
                        case "getExportName": return "feed";
                        case "getInstrumentNames": return List.of("ES@CME");
                        case "getSelectedInstruments": return Set.of();
                        default: return m.getReturnType() == long.class ? T0 : null;
                    }
                });
        AtomicReference<FeedExportDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> dialog.set(new FeedExportDialog(null, recording, false)));
        SwingUtilities.invokeLater(() -> LiveConnectionConnTest.find(dialog.get().getContentPane(), JButton.class,
                b -> "Export".equals(b.getText())).doClick());
        JDialog question = HeatmapChartTest.awaitWindow(JDialog.class, d -> "The recording will be stopped".equals(d.getTitle()));
        SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
        assertFalse(exported.get());
    }
}
