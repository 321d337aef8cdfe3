package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import velox.api.layer1.data.OrderType;
import velox.config.beans.DomSettings;
import velox.config.beans.OrderConfirmations;
import velox.config.beans.TradingSettings;

/**
 * The default trading DoM columns added from a column's context menu in the live window of
 * HeatmapChartTest draw the book's sizes and the user's orders resting in the built-in simulator;
 * the chart's book rebuilt from history stays uncrossed. The tests run in the order of their names,
 * so the rebuilds and the order of the last one don't move the rows the others measure.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DomColumnsChartTest {

    @BeforeAll
    static void buildLiveWindowWithDomColumns() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
        ColumnMenuChartTest.pick(ColumnMenuChartTest.firstColumn(), "Trading DoM", "Add default DoM columns");
        HeatmapChartTest.await(() -> columnX("T") >= 0);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    static BookMapChart chart() {
        return HeatmapChartTest.chart();
    }

    /** Left edge, in the chart's canvas, of the column of the given title; -1 when there is none. */
    static int columnX(String title) {
        int x = 0;
        for (SettingsColumn column : chart().getGlPanel().getColumns()) {
            if (title.equals(column.getSettings().getTitle())) {
                return x;
            }
            x += column.getWidth();
        }
        return -1;
    }

    static int columnWidth(String title) {
        return chart().getGlPanel().getColumns().stream().filter(c -> title.equals(c.getSettings().getTitle()))
                .findFirst().get().getWidth();
    }

    /**
     * Pixels drawn in each row of the given column, as counted by rows index: those that differ
     * from the colour most common in the whole column, i.e. its bars and text. The row under the
     * mouse, which shows a frame, is left out.
     */
    static Map<Integer, Integer> drawnByRow(BufferedImage image, String title) {
        int x0 = columnX(title) + 2;
        int x1 = x0 + columnWidth(title) - 4;
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = 0; y < chart().getHeatmapHeight(); y++) {
            for (int x = x0; x < x1; x++) {
                counts.merge(image.getRGB(x, y), 1, Integer::sum);
            }
        }
        int background = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        int hovered = chart().getRowAtY(10);
        Map<Integer, Integer> drawn = new HashMap<>();
        for (int y = 0; y < chart().getHeatmapHeight(); y++) {
            int row = chart().getRowAtY(y);
            for (int x = x0; x < x1; x++) {
                if (row != hovered && image.getRGB(x, y) != background) {
                    drawn.merge(row, 1, Integer::sum);
                }
            }
        }
        return drawn;
    }

    /** Opens the settings dialog of the BID column from its context menu. */
    static DomSettingsDialog openBidColumnSettings() throws Exception {
        int bid = chart().getGlPanel().getColumns().indexOf(chart().getGlPanel().getColumns().stream()
                .filter(c -> "BID".equals(c.getSettings().getTitle())).findFirst().get());
        ColumnMenuChartTest.pick(bid, "Configure column ...");
        return HeatmapChartTest.awaitWindow(DomSettingsDialog.class, w -> true);
    }

    @Test
    void bidColumnExtendedInItsSettingsDialogDrawsTheBidSizesOfTheBook() throws Exception {
        // Without the platform's active depth range only the extended book has sizes to draw.
        DomSettingsDialog dialog = openBidColumnSettings();
        SwingUtilities.invokeAndWait(() -> {
            Container tab = (Container) LiveConnectionConnTest.find(dialog.getContentPane(), JTabbedPane.class, t -> true)
                    .getSelectedComponent();
            LiveConnectionConnTest.find(tab, AbstractButton.class, b -> "Extended".equals(b.getText())).doClick();
            dialog.dispose();
        });

        // Rows grow downwards as prices fall: the book's bids lie in the lower rows, its asks in the
        // upper ones.
        AtomicReference<String> seen = new AtomicReference<>();
        try {
            HeatmapChartTest.await(() -> {
                List<Integer> drawn = new ArrayList<>(new TreeMap<>(drawnByRow(chart().getPanel().getFramebufferImage(), "BID")).values());
                seen.set("drawn by row " + drawn);
                int quarter = drawn.size() / 4;
                return drawn.subList(0, quarter).stream().allMatch(pixels -> pixels < 100)
                        && drawn.subList(drawn.size() - quarter, drawn.size()).stream().filter(pixels -> pixels > 100).count() * 2 >= quarter;
            });
        } catch (AssertionError e) {
            throw new AssertionError(seen.get(), e);
        }
    }

    /** Chart and DoM trading turned on in the trade control panel, as in ChartOrderTradingTest. */
    static void tradeFromTheChart() throws Exception {
        BookMapChart chart = chart();
        SettingsManager.getInstance().getGeneralSettings().getTradingSettings().disableOrderConfirmation(OrderConfirmations.LMT);
        SwingUtilities.invokeAndWait(() -> {
            chart.setTradingEnabled(true);
            PanelTypes panel = LiveConnectionConnTest.find(chart.getGlPanel(), PanelTypes.class, p -> true);
            LiveConnectionConnTest.find(panel, JComboBox.class, c -> c.getItemAt(0) == TradingSettings.TradingMode.OFF)
                    .setSelectedItem(TradingSettings.TradingMode.BOTH);
        });
        HeatmapChartTest.await(() -> chart.isTradingEnabled(false, true) && chart.getHeatmapHeight() > 10);
    }

    /** A left click of the given count on the chart, after the mouse moved there. */
    static void click(Canvas canvas, int x, int y, int count) {
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y,
                    count, false, MouseEvent.BUTTON1));
        }
    }

    @Test
    void rebuiltBookStaysUncrossedAndABidColumnClickUnderTheBidPlacesABuyLimit() throws Exception {
        InstrumentTracker instrument = HeatmapChartTest.source.getInstrument("XYZ");
        BookMapChart chart = chart();
        tradeFromTheChart();
        SettingsManager.getInstance().getGeneralSettings().getTradingSettings().disableOrderConfirmation(OrderConfirmations.STP_LMT);
        // A double click on the price column, which places no orders, has the chart rebuild its
        // book from the recorded history: its best bid stays under its best ask as prices move.
        Canvas canvas = chart.getPanel();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(500);
            BookSampler old = chart.getModel();
            SwingUtilities.invokeAndWait(() -> click(canvas, columnX("PR") + columnWidth("PR") / 2, 20, 2));
            HeatmapChartTest.await(() -> chart.getModel() != old);
            IntPairTable best = chart.getModel().bestPrices;
            int index = chart.getModel().currentIndex;
            assertTrue(best.firsts[index] < best.seconds[index], "bid " + best.firsts[index] + ", ask " + best.seconds[index]);
        }

        // A left click in the BID column two ticks under the best bid: a limit below the market.
        Set<Integer> before = Set.copyOf(instrument.ordersById.keySet());
        SwingUtilities.invokeAndWait(() -> {
            BookSampler model = chart.getModel();
            int row = model.referenceIndex - model.bestPrices.firsts[model.currentIndex] + 2;
            int y = 1;
            while (y < chart.getHeatmapHeight() - 1 && chart.getRowAtY(y) < row) {
                y++;
            }
            click(canvas, columnX("BID") + columnWidth("BID") / 2, y, 1);
        });
        AtomicReference<Order> order = new AtomicReference<>();
        HeatmapChartTest.await(() -> {
            instrument.ordersById.values().stream().filter(o -> !before.contains(o.getOrderId())).forEach(order::set);
            return order.get() != null;
        });
        assertEquals(Order.Side.BUY + " " + OrderType.LMT, order.get().getSide() + " " + order.get().getOrderType());
    }

    @Test
    void buyColumnDrawsABuyLimitRestingInTheSimulator() throws Exception {
        InstrumentTracker instrument = HeatmapChartTest.source.getInstrument("XYZ");
        BookMapChart chart = chart();
        tradeFromTheChart();

        // A left click on the heatmap's row four ticks under the best bid: a buy limit below the
        // market, kept in view as prices move.
        SwingUtilities.invokeAndWait(() -> {
            BookSampler model = chart.getModel();
            int row = model.referenceIndex - model.bestPrices.firsts[model.currentIndex] + 4;
            Point point = new Point(10, 1);
            while (point.y < chart.getHeatmapHeight() - 1 && chart.getRowAtY(point.y) < row) {
                point.y++;
            }
            MouseEvent click = new MouseEvent(chart.getGlPanel(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, point.x, point.y, 1, false, MouseEvent.BUTTON1);
            chart.sendOrderClick(new ArrayList<>(), click, null, ColumnType.HEATMAP, point, null, null);
        });
        LiveConnectionConnTest.await(() -> ChartOrderTradingTest.working(instrument).size() == 1);
        assertEquals(Order.Side.BUY, ChartOrderTradingTest.working(instrument).get(0).getSide());

        // The order's size is drawn on its row of the buy orders column, not of the sell orders one.
        Order order = ChartOrderTradingTest.working(instrument).get(0);
        HeatmapChartTest.await(() -> {
            BookSampler model = chart.getModel();
            int row = model.priceToRow(order.getEffectivePrice() / model.tickSize);
            BufferedImage image = chart.getPanel().getFramebufferImage();
            return drawnByRow(image, "BUY").getOrDefault(row, 0) > 100 + drawnByRow(image, "SELL").getOrDefault(row, 0);
        });
    }

    /** Named to run last: the Buy triggers it adds to the BID column stay. */
    @Test
    void triggerPhaseChangeRefusedAsADuplicateWarnsOnceAndKeepsTheTrigger() throws Exception {
        DomSettingsDialog dialog = openBidColumnSettings();
        AtomicReference<TriggerRowPanel> row = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            Container tab = (Container) LiveConnectionConnTest.find(dialog.getContentPane(), JTabbedPane.class, t -> true)
                    .getSelectedComponent();
            JMenu send = LiveConnectionConnTest.find(LiveConnectionConnTest.find(tab, JButton.class,
                    b -> "Add action".equals(b.getText())).getComponentPopupMenu(), JMenu.class, m -> true);
            // Buy actions take the free triggers in turn, Shift+Ctrl with the left button the fifth.
            for (int i = 0; i < 5; i++) {
                LiveConnectionConnTest.find(send.getPopupMenu(), JMenuItem.class, m -> m.getText().startsWith("Buy")).doClick();
            }
            row.set(LiveConnectionConnTest.find(tab, TriggerRowPanel.class,
                    r -> r.getClickTrigger().isShiftPressed() && r.getClickTrigger().isControlPressed()));
        });

        // Its combo shows Shift alone, which the preset Shift trigger of the column already has.
        SwingUtilities.invokeLater(() -> LiveConnectionConnTest.find(row.get(), JComboBox.class,
                c -> c.getItemAt(0) == TriggerRowPanel.ClickPhase.PRESS).setSelectedItem(TriggerRowPanel.ClickPhase.RELEASE));
        JDialog warning = HeatmapChartTest.awaitWindow(JDialog.class, d -> "Duplicated trigger".equals(d.getTitle()));
        SwingUtilities.invokeAndWait(warning::dispose);
        AtomicReference<String> after = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            DomSettings.ClickTrigger trigger = row.get().getClickTrigger();
            after.set("shift " + trigger.isShiftPressed() + ", ctrl " + trigger.isControlPressed() + ", release "
                    + trigger.isOnRelease() + ", warning again " + Arrays.stream(Window.getWindows())
                            .anyMatch(w -> w.isShowing() && w instanceof JDialog && "Duplicated trigger".equals(((JDialog) w).getTitle())));
            dialog.dispose();
        });
        assertEquals("shift true, ctrl true, release false, warning again false", after.get());
    }
}
