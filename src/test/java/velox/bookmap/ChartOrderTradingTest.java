package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.config.beans.OrderConfirmations;
import velox.config.beans.TradingSettings;

/**
 * Trading from the chart of the live window built as Main builds it (the license flags are set by
 * the test), with the built-in broker simulator behind it: orders placed by clicks, dragged to a
 * new price, resized, cancelled; OCO pairs and brackets; the toolbar's cancel and close buttons.
 * The RANDOM platform's prices walk, so every price is taken relative to the last trade.
 */
class ChartOrderTradingTest {

    static MultiplatformLiveChart source;
    static InstrumentTracker instrument;
    static BookmapGlPanel glPanel;
    static BookMapChart chart;
    static PanelTypes tradePanel;

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        openTradingChart(ProviderType.RANDOM);
    }

    /** The live window with a CLZ6 chart of the platform, whose trade control panel turns chart trading on. */
    static void openTradingChart(ProviderType platform) throws Exception {
        LiveConnectionConnTest.buildLiveWindow();
        LiveConnectionConnTest.configureAndConnect(platform, null);
        source = LiveConnectionConnTest.source;
        LiveConnectionConnTest.await(() -> source.getConnectionStatuses().containsKey(platform)
                && source.getConnectionStatuses().get(platform).state == MultiplatformLiveChart.ConnectionState.CONNECTED);
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("CLZ6", "", "FUT@" + platform.getProgrammaticName())));
        LiveConnectionConnTest.await(() -> source.getInstrument("CLZ6") != null
                && source.getInstrument("CLZ6").pnlData.lastVolume > 0
                && source.getInstrument("CLZ6").getListener() != null);
        instrument = source.getInstrument("CLZ6");
        glPanel = LiveConnectionConnTest.find(instrument.getListener(), BookmapGlPanel.class, p -> true);
        chart = glPanel.getGlPainter();
        for (OrderConfirmations confirmation : new OrderConfirmations[] { OrderConfirmations.LMT, OrderConfirmations.OCO,
                OrderConfirmations.BRACKET }) {
            SettingsManager.getInstance().getGeneralSettings().getTradingSettings().disableOrderConfirmation(confirmation);
        }

        // The toolbar's TCP toggle opens the trade control panel, whose mode box turns chart
        // trading on.
        LiveConnectionConnTest.await(() -> chart.chartReady && toolbarButton("SHOW_TCP") != null);
        SwingUtilities.invokeAndWait(() -> {
            toolbarButton("SHOW_TCP").doClick();
            tradePanel = LiveConnectionConnTest.find(glPanel, PanelTypes.class, p -> true);
            LiveConnectionConnTest.find(tradePanel, JComboBox.class, c -> c.getItemAt(0) == TradingSettings.TradingMode.OFF)
                    .setSelectedItem(TradingSettings.TradingMode.CHART);
        });
        LiveConnectionConnTest.await(() -> chart.isTradingEnabled(true, false) && chart.getHeatmapHeight() > 10);

        // The wheel over the price axis shows more price rows.
        SwingUtilities.invokeAndWait(() -> {
            int x = 0;
            int index = 0;
            while (ColumnType.valueOf(glPanel.getColumnAtIndex(index).getSettings().getType()) != ColumnType.HEATMAP) {
                x += glPanel.getColumnAtIndex(index++).getWidth();
            }
            wheel(x + glPanel.getColumnAtIndex(index).getWidth() - 5, 25);
        });
        LiveConnectionConnTest.await(() -> rowY(ticksFromLast(-16)) > 0 && rowY(ticksFromLast(16)) > 0);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    static void wheel(int x, int rotation) {
        Canvas canvas = chart.getPanel();
        canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x,
                chart.getHeatmapHeight() / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
    }

    static int heatmapLeft() {
        int x = 0;
        while (!chart.isInsideChart(new Point(x, 0))) {
            x++;
        }
        return x;
    }

    /** The chart toolbar's shown button of the action. */
    static AbstractButton toolbarButton(String action) {
        return LiveConnectionConnTest.find(instrument.getListener().getFrame().getContentPane(), AbstractButton.class,
                b -> action.equals(b.getActionCommand()) && b.isShowing());
    }

    static List<Order> working(InstrumentTracker instrument) {
        List<Order> orders = new ArrayList<>();
        instrument.ordersById.values().stream().filter(Order::isActive).forEach(orders::add);
        return orders;
    }

    /** Waits for the given number of working orders of a side that were not there before. */
    static List<Order> awaitNew(Set<Integer> before, Order.Side side, int count) throws Exception {
        AtomicReference<List<Order>> found = new AtomicReference<>();
        LiveConnectionConnTest.await(() -> {
            found.set(working(instrument).stream().filter(o -> !before.contains(o.getOrderId()) && o.getSide() == side)
                    .collect(Collectors.toList()));
            return found.get().size() == count;
        });
        return found.get();
    }

    static Set<Integer> orderIds() {
        return Set.copyOf(instrument.ordersById.keySet());
    }

    /** The last trade's price moved by the given number of ticks. */
    static double ticksFromLast(int ticks) {
        return instrument.pnlData.lastPrice + ticks * instrument.tickSize;
    }

    /** The y of the heatmap row of the price, or -1 while the heatmap does not show it. */
    static int rowY(double price) {
        for (int y = 1; y < chart.getHeatmapHeight() - 1; y++) {
            if (Math.abs(chart.getPriceAt(new Point(10, y)) - price) < 1e-9) {
                return y;
            }
        }
        return -1;
    }

    /** A trading click of the button at the row the given ticks from the last trade. */
    static void tradingClick(int button, int ticksFromLast) throws Exception {
        LiveConnectionConnTest.await(() -> {
            Point point = new Point(10, rowY(ticksFromLast(ticksFromLast)));
            if (point.y < 0) {
                return false;
            }
            MouseEvent click = new MouseEvent(glPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.getMaskForButton(button), point.x, point.y, 1, false, button);
            chart.sendOrderClick(new ArrayList<>(), click, null, ColumnType.HEATMAP, point, null, null);
            return true;
        });
    }

    /** A middle click on the order cancels it. */
    static void cancel(Order order) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MouseEvent click = new MouseEvent(glPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON2_DOWN_MASK, 10, 1, 1, false, MouseEvent.BUTTON2);
            chart.sendOrderClick(List.of(order), click, null, ColumnType.HEATMAP, new Point(10, 1), null, null);
        });
    }

    /**
     * Mouse events on the chart's canvas in the heatmap left of the current time, each
     * {id, modifiers, button} at the row of the price of the same index, once all rows are shown.
     */
    static void mouse(int[][] events, double... prices) throws Exception {
        LiveConnectionConnTest.await(() -> {
            for (double price : prices) {
                if (rowY(price) < 0) {
                    return false;
                }
            }
            Canvas canvas = chart.getPanel();
            for (int i = 0; i < events.length; i++) {
                canvas.dispatchEvent(new MouseEvent(canvas, events[i][0], System.currentTimeMillis(), events[i][1],
                        heatmapLeft() + 10, rowY(prices[i]), 1, false, events[i][2]));
            }
            return true;
        });
    }

    @Test
    void tcpToggleShowsTheTradeControlPanelOfTheSimulatedTradingFeed() throws Exception {
        LiveConnectionConnTest.await(() -> tradePanel.isShowing() && tradePanel.getWidth() > 0);
        assertTrue(source.isProviderEnabled(instrument.account));
    }

    @Test
    void subscribedInstrumentsPairUpAndAClickOnTheHostChartTradesTheTarget() throws Exception {
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("ESZ6", "", "FUT@RANDOM")));
        // Its tab moved to a window of its own by a double click.
        Supplier<InstrumentPanel> tab = () -> LiveConnectionConnTest.find(LiveConnectionConnTest.window.windowHost,
                InstrumentPanel.class, p -> "ESZ6".equals(p.getSymbol()));
        LiveConnectionConnTest.await(() -> tab.get() != null && tab.get().hasData());
        SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.window.chartsManager.onDoubleClick(tab.get()));
        LiveConnectionConnTest.await(() -> source.getInstrument("ESZ6").getListener() != null
                && source.getInstrument("ESZ6").getListener().getTradePanel() != null);
        InstrumentTracker host = source.getInstrument("ESZ6");
        SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.find(host.getListener().getTradePanel(), AbstractButton.class,
                b -> "SHOW_TCP".equals(b.getActionCommand())).doClick());
        // File → List cross instrument trading pairs lists the pair.
        SwingUtilities.invokeAndWait(() -> ErrorReportsUiTest.menuItem(LiveConnectionConnTest.window.getFrame().getJMenuBar(),
                "List cross instrument trading pairs").doClick());
        CrossInstrumentPairsDialog pairs = HeatmapChartTest.awaitWindow(CrossInstrumentPairsDialog.class, d -> true);
        // The platform's tab need not be the one shown: the dialog's platform set is a hash set.
        LiveConnectionConnTest.await(() -> LiveConnectionConnTest.find(pairs.getContentPane(), JTable.class,
                t -> IntStream.range(0, t.getRowCount())
                        .anyMatch(row -> "ESZ6".equals(t.getValueAt(row, 0)) && "CLZ6".equals(t.getValueAt(row, 1)))) != null);
        SwingUtilities.invokeAndWait(pairs::dispose);

        // Cross trading on, with CLZ6 as the target of the ESZ6 chart's trade control panel.
        PanelTypes hostPanel = LiveConnectionConnTest.find(host.getListener(), PanelTypes.class, p -> true);
        AbstractButton cross = LiveConnectionConnTest.find(hostPanel, AbstractButton.class, b -> "Cross trading".equals(b.getText()));
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(hostPanel, JComboBox.class, c -> c.getItemAt(0) == TradingSettings.TradingMode.OFF)
                    .setSelectedItem(TradingSettings.TradingMode.CHART);
            cross.doClick();
            LiveConnectionConnTest.find(hostPanel, JComboBox.class, c -> "CLZ6".equals(c.getItemAt(1))).setSelectedItem("CLZ6");
        });
        LiveConnectionConnTest.await(() -> "CLZ6".equals(CrossTradeManager.getInstance().getLinkedSymbol(host)));
        Set<Integer> before = orderIds();
        BookMapChart hostChart = LiveConnectionConnTest.find(host.getListener(), BookmapGlPanel.class, p -> true).getGlPainter();
        HeatmapChartTest.await(() -> hostChart.getModel() != null);
        SwingUtilities.invokeAndWait(() -> {
            MouseEvent click = new MouseEvent(hostChart.getPanel(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 10, 1, 1, false, MouseEvent.BUTTON1);
            hostChart.sendOrderClick(new ArrayList<>(), click, null, ColumnType.HEATMAP, new Point(10, 1), null, null);
        });
        // A buy at the ESZ6 price rests far below the CLZ6 market.
        Order order = awaitNew(before, Order.Side.BUY, 1).get(0);
        assertTrue(host.ordersById.isEmpty());
        cancel(order);

        // Switched off, the pair closes with a notice.
        SwingUtilities.invokeAndWait(cross::doClick);
        HeatmapChartTest.awaitWindow(JDialog.class, d -> LiveConnectionConnTest.find(d, JOptionPane.class,
                o -> String.valueOf(o.getMessage()).endsWith("closed!")) != null).dispose();
    }

    @Test
    void chartClickPlacesALimitOrderInTheSimulatorAndAMiddleClickCancelsIt() throws Exception {
        Set<Integer> before = orderIds();
        // A left click at the lowest price row of the heatmap: a buy limit below the market.
        AtomicReference<Double> price = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            Point low = new Point(10, 1);
            for (int y = 1; y < chart.getHeatmapHeight() - 1; y++) {
                if (chart.getPriceAt(new Point(10, y)) < chart.getPriceAt(low)) {
                    low = new Point(10, y);
                }
            }
            price.set(chart.getPriceAt(low));
            MouseEvent click = new MouseEvent(glPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, low.x, low.y, 1, false, MouseEvent.BUTTON1);
            chart.sendOrderClick(new ArrayList<>(), click, null, ColumnType.HEATMAP, low, null, null);
        });
        Order order = awaitNew(before, Order.Side.BUY, 1).get(0);
        assertEquals(price.get(), order.getEffectivePrice(), 1e-6);

        // A middle click on the order cancels it at the simulator.
        cancel(order);
        LiveConnectionConnTest.await(() -> !order.isActive()
                && instrument.ordersById.get(order.getOrderId()).getStatus() == OrderStatus.CANCELLED
                && !source.isLevelActive(order.getOrderId()));
    }

    @Test
    void middleClickAndCancelAllDoNotHoldTheChartLockWhileTheyWaitForTheSimulator() throws Exception {
        assertCancelsWithoutTheChartLock("handleOrderClick", ChartOrderTradingTest::cancel);
        assertCancelsWithoutTheChartLock("setAutoTrading", order -> source.setAutoTrading(instrument.symbol, true, true));
    }

    interface OrderAction {
        void run(Order order) throws Exception;
    }

    static void assertCancelsWithoutTheChartLock(String method, OrderAction cancelling) throws Exception {
        Set<Integer> before = orderIds();
        tradingClick(MouseEvent.BUTTON1, -16);
        Order order = awaitNew(before, Order.Side.BUY, 1).get(0);
        // The simulator's monitor is held, as while it reports a fill to the chart, until the
        // cancelling thread waits for it. Holding the chart lock then, it would deadlock with the
        // report.
        ThreadInfo handler = null;
        synchronized (source.bracketTracker) {
            new Thread(() -> assertDoesNotThrow(() -> cancelling.run(order))).start();
            for (long end = System.nanoTime() + 10_000_000_000L; handler == null && System.nanoTime() < end;) {
                handler = Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
                        .filter(t -> t.getLockOwnerId() == Thread.currentThread().getId() && Arrays.stream(t.getStackTrace())
                                .anyMatch(f -> f.getMethodName().equals(method)))
                        .findFirst().orElse(null);
            }
        }
        assertTrue(handler != null && Arrays.stream(handler.getLockedMonitors())
                .noneMatch(m -> m.getIdentityHashCode() == System.identityHashCode(source.lock)), method);
        LiveConnectionConnTest.await(() -> !order.isActive());
    }

    @Test
    void draggingAnOrderMovesItAndAClickOnItChangesItsSize() throws Exception {
        Set<Integer> before = orderIds();
        tradingClick(MouseEvent.BUTTON1, -16);
        Order order = awaitNew(before, Order.Side.BUY, 1).get(0);
        // The wheel over the heatmap zooms time in: the past is drawn left of the current time,
        // where the chart takes presses on orders as drags.
        SwingUtilities.invokeAndWait(() -> wheel(heatmapLeft() + 10, -13));
        LiveConnectionConnTest.await(() -> chart.getCurrentTimeColumn() > 50);

        // Pressed on the order, dragged three rows up and released there.
        double price = order.getEffectivePrice();
        double target = price + 3 * instrument.tickSize;
        mouse(new int[][] { { MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON },
                { MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1 },
                { MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON },
                { MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1 } }, price, price, target, target);
        LiveConnectionConnTest.await(() -> Math.abs(order.getEffectivePrice() - target) < 1e-9);

        // A click on it without a drag opens the size popup, whose Apply resizes it.
        mouse(new int[][] { { MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON },
                { MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1 },
                { MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1 } }, target, target, target);
        SwingUtilities.invokeAndWait(() -> {
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            LiveConnectionConnTest.find(menu, JSpinner.class, s -> true).setValue(3.0);
            LiveConnectionConnTest.find(menu, AbstractButton.class, b -> "Apply".equals(b.getText())).doClick();
        });
        LiveConnectionConnTest.await(() -> order.getRemaining() == 3);
        assertTrue(order.isActive());

        cancel(order);
        LiveConnectionConnTest.await(() -> !order.isActive());
    }

    @Test
    void ocoPairFromTwoClicksIsPlacedAndCancellingOneLegCancelsTheOther() throws Exception {
        JCheckBox oco = LiveConnectionConnTest.find(tradePanel, JCheckBox.class, b -> "OCO".equals(b.getText()));
        SwingUtilities.invokeAndWait(oco::doClick);
        try {
            Set<Integer> before = orderIds();
            // The first click is held until the second one makes the pair: a buy limit below the
            // market and a sell limit above it.
            tradingClick(MouseEvent.BUTTON1, -16);
            tradingClick(MouseEvent.BUTTON3, 16);
            Order buy = awaitNew(before, Order.Side.BUY, 1).get(0);
            Order sell = awaitNew(before, Order.Side.SELL, 1).get(0);

            cancel(buy);
            LiveConnectionConnTest.await(() -> buy.getStatus() == OrderStatus.CANCELLED && sell.getStatus() == OrderStatus.CANCELLED);
        } finally {
            SwingUtilities.invokeAndWait(oco::doClick);
        }
    }

    @Test
    void filledBracketEntrySpawnsItsLegsThatCancelEachOther() throws Exception {
        List<JCheckBox> boxes = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (String text : new String[] { "Brackets", "TP", "SL" }) {
                JCheckBox box = LiveConnectionConnTest.find(tradePanel, JCheckBox.class, b -> text.equals(b.getText()));
                if (!box.isSelected()) {
                    box.doClick();
                    boxes.add(box);
                }
                if (!text.equals("Brackets")) {
                    // The box's offset spinner follows it in the brackets panel.
                    List<Component> row = List.of(box.getParent().getComponents());
                    ((JSpinner) row.get(row.indexOf(box) + 1)).setValue(12);
                }
            }
        });
        try {
            Set<Integer> before = orderIds();
            // A buy above the market fills at once, and the fill brings the take profit and stop
            // loss legs 12 ticks either side of its price.
            tradingClick(MouseEvent.BUTTON1, 2);
            List<Order> legs = awaitNew(before, Order.Side.SELL, 2);
            Order takeProfit = legs.stream().filter(o -> o.getOrderType() == OrderType.LMT).findFirst().get();
            Order stopLoss = legs.stream().filter(o -> o.getOrderType() == OrderType.STP).findFirst().get();
            assertEquals(24 * instrument.tickSize, takeProfit.getLimitPrice() - stopLoss.getStopPrice(), 1e-9);

            cancel(takeProfit);
            LiveConnectionConnTest.await(() -> takeProfit.getStatus() == OrderStatus.CANCELLED
                    && stopLoss.getStatus() == OrderStatus.CANCELLED);
        } finally {
            SwingUtilities.invokeAndWait(() -> boxes.forEach(AbstractButton::doClick));
        }
    }

    @Test
    void toolbarCancelsAllOrdersAndClosesThePosition() throws Exception {
        Set<Integer> before = orderIds();
        AtomicReference<Integer> position = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> position.set(instrument.getPosition(source)));
        tradingClick(MouseEvent.BUTTON1, -16);
        Order resting = awaitNew(before, Order.Side.BUY, 1).get(0);
        tradingClick(MouseEvent.BUTTON1, 2);
        LiveConnectionConnTest.await(() -> instrument.getPosition(source) == position.get() + 1);

        // With the trade control panel hidden by its toggle, the toolbar shows the trading buttons.
        AbstractButton tcp = toolbarButton("SHOW_TCP");
        SwingUtilities.invokeAndWait(tcp::doClick);
        try {
            SwingUtilities.invokeAndWait(() -> toolbarButton("CANCEL_ORDERS").doClick());
            LiveConnectionConnTest.await(() -> !resting.isActive() && working(instrument).isEmpty());
            assertEquals(position.get() + 1, instrument.getPosition(source));

            SwingUtilities.invokeAndWait(() -> toolbarButton("CLOSE_POSITIONS").doClick());
            LiveConnectionConnTest.await(() -> instrument.getPosition(source) == 0);
            assertTrue(source.getInstrument("CLZ6") != null);
        } finally {
            SwingUtilities.invokeAndWait(tcp::doClick);
        }
    }
}
