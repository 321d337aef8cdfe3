package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.config.beans.OrderConfirmations;
import velox.config.beans.TradingSettings;

/**
 * A buy limit placed by a click on the chart of the live window built as Main builds it (the
 * license flags are set by the test) rests in the built-in broker simulator, and a middle click on
 * it cancels it.
 */
class ChartOrderTradingTest {

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        LiveConnectionConnTest.buildLiveWindow();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    static List<Order> working(InstrumentTracker instrument) {
        List<Order> orders = new ArrayList<>();
        instrument.ordersById.values().stream().filter(Order::isActive).forEach(orders::add);
        return orders;
    }

    @Test
    void chartClickPlacesALimitOrderInTheSimulatorAndAMiddleClickCancelsIt() throws Exception {
        LiveConnectionConnTest.configureAndConnect(ProviderType.RANDOM, null);
        MultiplatformLiveChart source = LiveConnectionConnTest.source;
        LiveConnectionConnTest.await(() -> source.getConnectionStatuses().containsKey(ProviderType.RANDOM)
                && source.getConnectionStatuses().get(ProviderType.RANDOM).state == MultiplatformLiveChart.ConnectionState.CONNECTED);
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("CLZ6", "", "FUT@RANDOM")));
        LiveConnectionConnTest.await(() -> source.getInstrument("CLZ6") != null
                && source.getInstrument("CLZ6").pnlData.lastVolume > 0
                && source.getInstrument("CLZ6").getListener() != null);
        InstrumentTracker instrument = source.getInstrument("CLZ6");
        BookmapGlPanel glPanel = LiveConnectionConnTest.find(instrument.getListener(), BookmapGlPanel.class, p -> true);
        BookMapChart chart = glPanel.getGlPainter();
        SettingsManager.getInstance().getGeneralSettings().getTradingSettings().disableOrderConfirmation(OrderConfirmations.LMT);

        // The toolbar's TCP toggle opens the trade control panel, whose mode box turns chart
        // trading on.
        SwingUtilities.invokeAndWait(() -> {
            chart.setTradingEnabled(true);
            PanelTypes panel = LiveConnectionConnTest.find(glPanel, PanelTypes.class, p -> true);
            LiveConnectionConnTest.find(panel, JComboBox.class, c -> c.getItemAt(0) == TradingSettings.TradingMode.OFF)
                    .setSelectedItem(TradingSettings.TradingMode.CHART);
        });
        LiveConnectionConnTest.await(() -> chart.isTradingEnabled(true, false) && chart.getHeatmapHeight() > 10);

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
        LiveConnectionConnTest.await(() -> working(instrument).size() == 1);
        Order order = working(instrument).get(0);
        assertEquals(Order.Side.BUY, order.getSide());
        assertEquals(price.get(), order.getEffectivePrice(), 1e-6);

        // A middle click on the order cancels it at the simulator.
        SwingUtilities.invokeAndWait(() -> {
            MouseEvent click = new MouseEvent(glPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON2_DOWN_MASK, 10, 1, 1, false, MouseEvent.BUTTON2);
            chart.sendOrderClick(List.of(order), click, null, ColumnType.HEATMAP, new Point(10, 1), null, null);
        });
        LiveConnectionConnTest.await(() -> working(instrument).isEmpty()
                && instrument.ordersById.get(order.getOrderId()).getStatus() == OrderStatus.CANCELLED
                && !source.isLevelActive(order.getOrderId()));
    }
}
