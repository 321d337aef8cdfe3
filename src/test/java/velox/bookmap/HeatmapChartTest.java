/*
 * Builds one live main window that every test in the class shares. It connects the RANDOM
 * provider, subscribes instrument XYZ and records what is printed to stderr while that chart
 * opens. The tests then poll chart and Swing state through await, which runs each check on the
 * event thread and gives up after 30 seconds. chart() reaches the BookMapChart through the
 * instrument tracker's orderListener. changeFirstCobColumn opens a column's context menu with a
 * synthetic right-button release. The static fields window and source are set once in
 * buildLiveWindowAndSubscribe, so each test relies on that setup having finished.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;

/**
 * Chart jobs in the live main window built as Main builds it, on an instrument of the RANDOM
 * platform fed with trades and depth, drawn by the software painter with GPU acceleration off. The
 * license flags that name the platform are set by the test.
 */
class HeatmapChartTest {

    /**
     * The main window panel, created on the event thread during setup and read by every test
     * afterwards.
     */
    static SubscribePanel window;
    /**
     * The live chart source whose connections, menu items and instruments the tests query; it is
     * set once in setup.
     */
    static MultiplatformLiveChart source;
    /** What was printed to the error stream while the chart tab opened. */
    static final ByteArrayOutputStream openingErrors = new ByteArrayOutputStream();

    @BeforeAll
    static void buildLiveWindowAndSubscribe() throws Exception {
        // Settings, look and feel and native libraries are initialised before any window exists.
        // The flags that follow make the RANDOM provider available and turn on the time-and-sales
        // strategy field.
        SettingsStore.initialize();
        LookAndFeelSetup.setNimbusLookAndFeel();
        NativeLoader.initialize();
        SettingsManager.getInstance().getGeneralSettings().setDialogsModalityDisabled(true);
        FeatureFlags.allowLive = true;
        FeatureFlags.providerOptions.put(ProviderType.RANDOM, new FeatureFlags.ProviderOptions());
        FeatureFlags.ChartOptions.strategyFields = Map.of("TimeAndSaleWindow", true);
        // Workspace loading and window construction run on the event thread, after the VersionInfo
        // fields they may read have been set.
        SwingUtilities.invokeAndWait(() -> {
            VersionInfo.initialized = false;
            VersionInfo.enabled = true;
            VersionInfo.buildLabel = "multiplatform";
            SettingsManager.getInstance().loadWorkspace(null, null, false);
            source = new MultiplatformLiveChart();
            WindowContentPanel windowPanel = new WindowContentPanel(true);
            window = new SubscribePanel(source, windowPanel);
            // Makes the main frame the default parent of JOptionPane dialogs opened without one.
            JOptionPane.setRootFrame(window.getFrame());
            window.setVisible(true);
            windowPanel.getFrame().setVisible(true);
        });
        LiveConnectionConnTest.closeConnectionsDialog();
        SwingUtilities.invokeAndWait(() -> {
            // The connections dialog's add button, then the connections menu's item.
            ConnectionsDialog dialog = new ConnectionsDialog(source, window.getFrame(), false, false);
            LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                    b -> "add-connection-button".equals(b.getName())).doClick();
            // The dialog is built only so its add button can be clicked, and it is disposed at
            // once.
            dialog.dispose();
        });
        connectRandom();
        PrintStream err = System.err;
        // Stderr is redirected only around the subscription, so openingErrors holds just the
        // output from opening the chart tab; autoflush puts each println into the buffer
        // immediately.
        System.setErr(new PrintStream(openingErrors, true));
        try {
            SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("XYZ", "", "FUT@RANDOM")));
            // Setup returns only once the chart exists with a model and XYZ has seen a trade
            // (lastVolume above zero), so every test starts with data flowing.
            await(() -> chart() != null && chart().getModel() != null && source.getInstrument("XYZ").pnlData.lastVolume > 0);
        } finally {
            // Restores the real stream even when the wait times out, then echoes the captured text
            // so it still appears in the test output.
            System.setErr(err);
            err.print(openingErrors);
        }
    }

    /** Clicks the connections menu's RANDOM item and waits for the connection. */
    static void connectRandom() throws Exception {
        // Calling refreshState on the menu item labelled with the RANDOM provider's name is how
        // the click is made; get() throws if no such item exists.
        SwingUtilities.invokeAndWait(() -> source.getItemStates().stream()
                .filter(item -> item.getLabel().equals(ProviderType.RANDOM.toString())).findFirst().get().refreshState());
        // containsKey is checked first because get gives null before any status exists for RANDOM,
        // and reading .state on that would throw.
        await(() -> source.getConnectionStatuses().containsKey(ProviderType.RANDOM)
                && source.getConnectionStatuses().get(ProviderType.RANDOM).state == MultiplatformLiveChart.ConnectionState.CONNECTED);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        // Not waited for, so a frozen event thread cannot hang the run.
        SwingUtilities.invokeLater(() -> {
            // Disposes every window the JVM still holds, including dialogs the tests opened.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Waits for a showing window of the type that matches, and returns it. */
    static <T extends Window> T awaitWindow(Class<T> type, Predicate<T> match) throws Exception {
        // Carries the match out of the event-thread check to the calling thread.
        AtomicReference<T> found = new AtomicReference<>();
        HeatmapChartTest.await(() -> {
            for (Window w : Window.getWindows()) {
                // When several windows match, the last one in getWindows order is kept.
                if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) {
                    found.set(type.cast(w));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms until 30 seconds have passed and then throws AssertionError.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            // Bounded, so a frozen event thread fails the test instead of hanging it.
            FutureTask<Boolean> met = new FutureTask<>(condition::getAsBoolean);
            SwingUtilities.invokeLater(met);
            // get throws TimeoutException if the event thread does not run the check within 30
            // seconds, and ExecutionException if the condition itself throws.
            if (met.get(30, TimeUnit.SECONDS)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    static BookMapChart chart() {
        // Returns null until XYZ is tracked and its orderListener is a BookMapChart, which is why
        // the setup wait checks chart() for null first.
        InstrumentTracker instrument = source.getInstrument("XYZ");
        return instrument != null && instrument.orderListener instanceof BookMapChart
                ? (BookMapChart) instrument.orderListener : null;
    }

    @Test
    void chartFedWithTradesAndDepthDrawsItsData() throws Exception {
        // A paint alone is not enough: the framebuffer must also hold a pixel that is neither
        // transparent nor black. Only after that is the captured opening output searched for
        // "Exception".
        await(() -> chart().getPanel().isPainted() && coloured(chart().getPanel().getFramebufferImage()) > 0);
        assertFalse(openingErrors.toString().contains("Exception"), openingErrors.toString());
    }

    @Test
    void firstChartOfTheMainWindowFollowsItsInstrument() throws Exception {
        // Its heatmap moves on with time and its price axis spans the instrument's best bid.
        await(() -> {
            BookSampler model = chart().getModel();
            double bid = source.getInstrument("XYZ").pnlData.bidPrice;
            // currentIndex above zero shows the heatmap has advanced. The bid must lie in the
            // window the model spans: with referenceIndex 1000 and depthLevels 200, a bid of 950
            // passes and 800 fails.
            return model != null && model.currentIndex > 0 && bid <= model.referenceIndex && bid > model.referenceIndex - model.depthLevels;
        });
    }

    @Test
    void columnTypeIsChangedFromTheColumnsContextMenu() throws Exception {
        // The Volume item turns the first COB column into a CVP column.
        assertEquals(ColumnType.CVP.name(), changeFirstCobColumn("Volume").getSettings().getType());
    }

    @Test
    void timeAndSalesColumnListsTradesAndExportsThemAsCsv(@TempDir Path dir) throws Exception {
        SettingsColumn column = changeFirstCobColumn("Time and sales");
        assertEquals(ColumnType.TNS.name(), column.getSettings().getType());
        AtomicReference<TimeAndSalesPanel> panel = new AtomicReference<>();
        // Polls until the panel is in the frame and its table has a row, keeping the panel found
        // so the export below uses the same one.
        await(() -> {
            panel.set(LiveConnectionConnTest.find(window.getFrame(), TimeAndSalesPanel.class, p -> true));
            return panel.get() != null && LiveConnectionConnTest.find(panel.get(), JTable.class, t -> true).getRowCount() > 0;
        });

        // The export button's file dialog, given a name as a person types it.
        SwingUtilities.invokeLater(panel.get()::exportCsv);
        AtomicReference<FileDialog> dialog = new AtomicReference<>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isShowing()) {
                    dialog.set((FileDialog) w);
                }
            }
            return dialog.get() != null;
        });
        // A directory and a bare file name are set and the dialog is hidden, which ends its modal
        // show with that choice. The test then expects the export to write trades.csv.
        dialog.get().setDirectory(dir.toString());
        dialog.get().setFile("trades");
        dialog.get().setVisible(false);
        Path csv = dir.resolve("trades.csv");
        // The export writes after the dialog returns, so the file is polled until it has content;
        // a read that fails mid-write counts as not ready.
        await(() -> {
            try {
                return Files.exists(csv) && !Files.readAllLines(csv).isEmpty();
            } catch (IOException e) {
                return false;
            }
        });
        // The first row needs a time with colons throughout and three-digit milliseconds, B or S,
        // a field without commas, then a whole number, for example 09:30:01:042,B,101.25,3.
        assertTrue(Files.readAllLines(csv).get(0).matches("\\d\\d:\\d\\d:\\d\\d:\\d{3},[BS],[^,]+,\\d+"),
                Files.readAllLines(csv).get(0));
    }

    /** The heatmap's wide blur (sigma 5 or more) gives the same values wherever its range starts. */
    @Test
    void wideBlurGivesTheSameValuesWhereverItsRangeStarts() {
        GaussianBlur blur = new GaussianBlur(5);
        // Three spikes among twelve values; the shifted array holds the same values starting at
        // index 3, after three zeros.
        int[] atZero = {0, 0, 80, 0, 0, 40, 0, 0, 0, 0, 120, 0};
        int[] shifted = new int[3 + atZero.length];
        System.arraycopy(atZero, 0, shifted, 3, atZero.length);
        // Both calls get the same end-of-range and flag arguments, so only where the range starts
        // differs. The blurred results are then compared position by position.
        blur.blur(atZero, 0, atZero.length, false, false);
        blur.blur(shifted, 3, shifted.length, false, false);
        assertArrayEquals(atZero, Arrays.copyOfRange(shifted, 3, shifted.length));
    }

    /** Right-clicks the first current-order-book column and picks the menu item of the given text. */
    static SettingsColumn changeFirstCobColumn(String item) throws Exception {
        // Set inside the event-thread task and read after invokeAndWait returns.
        AtomicReference<SettingsColumn> column = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            BookmapGlPanel view = LiveConnectionConnTest.find(window.getFrame(), BookmapGlPanel.class, p -> true);
            int x = 0;
            int index = 0;
            // Walks the columns left to right, adding up widths until the first COB column, so x
            // ends at that column's left edge. getType gives a name that valueOf turns into a
            // ColumnType.
            while (ColumnType.valueOf(view.getColumnAtIndex(index).getSettings().getType()) != ColumnType.COB) {
                x += view.getColumnAtIndex(index++).getWidth();
            }
            column.set(view.getColumnAtIndex(index));
            // A right click released over the column opens its context menu.
            Canvas canvas = chart().getPanel();
            // A button-3 release flagged as a popup trigger, at the column's horizontal centre and
            // 10 pixels down.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, x + column.get().getWidth() / 2, 10, 1, true, MouseEvent.BUTTON3));
            // The opened popup is read as the first element of MenuSelectionManager's selected
            // path; the cast fails if no menu opened.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            LiveConnectionConnTest.find(menu, AbstractButton.class, b -> item.equals(b.getText())).doClick();
            // Hidden again so the menu does not stay open for the next test.
            menu.setVisible(false);
        });
        return column.get();
    }

    /** Pixels that are neither fully transparent nor the canvas background's black. */
    static int coloured(BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // The top 8 bits are alpha and the low 24 are the colour. Opaque black 0xFF000000
                // and any pixel with alpha 0 are skipped, while 0xFF102030 is counted.
                if ((rgb >>> 24) != 0 && (rgb & 0xFFFFFF) != 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
