/*
 * Drives the account info tabs in two ways. Most tests build an AccountSummaryPanel or OrdersPanel
 * against a proxy WorkingOrdersHub, call the listener the panel registered with it, then flush the
 * Swing event queue and read the table. The brokerage test sets global feature and version flags
 * and picks options on the launch pad, then opens a trading chart on EXTERNAL_1 and places and
 * cancels orders by clicking the chart. It then checks the Account info window's tabs, stops
 * recording, and reads back the orders file written to the temporary feeds directory.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.ProviderType;
import velox.common.Utils;

/**
 * The account info window's tabs as the trading hub feeds them: account summary rows per currency
 * and the working orders list; and in brokerage mode, as orders clicked on the chart feed them.
 */
class AccountInfoTradingTest {

    /**
     * The hub the tabs register with; it keeps the listeners it is given and records the orders
     * a cancel click hands back.
     */
    final List<Object> listeners = new ArrayList<>();
    /**
     * Collects the orders passed to the hub's addOrder, which is how a cancel click reaches the
     * hub. JUnit makes a new test instance for each method, so this list and listeners start empty
     * in every test.
     */
    final List<Order> cancelled = new ArrayList<>();
    final WorkingOrdersHub hub = (WorkingOrdersHub) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { WorkingOrdersHub.class }, (proxy, method, args) -> {
                // Any add…Listener call stores its argument, so listeners.get(0) is the first
                // listener that the panel under test registered.
                if (method.getName().startsWith("add") && method.getName().endsWith("Listener")) {
                    listeners.add(args[0]);
                } else if (method.getName().equals("addOrder")) {
                    cancelled.add((Order) args[0]);
                } else if (method.getName().equals("hasOrder")) {
                    // hasOrder always answers true. Every other method returns null, so beyond
                    // these, panels may call only void or object-returning hub methods.
                    return true;
                }
                return null;
            });

    /**
     * Searches depth first and returns the first JTable among c and its descendants, or null if
     * there is none.
     */
    static JTable tableOf(Component c) {
        if (c instanceof JTable) {
            return (JTable) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTable t = tableOf(child);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static JTable tableOf(TabPanel tab) {
        // The panel adds itself to a fresh tabbed pane and the table is searched in the pane's
        // first tab, so the panel must add at least one tab.
        JTabbedPane tabs = new JTabbedPane();
        tab.addTab(tabs);
        return tableOf(tabs.getComponentAt(0));
    }

    @AfterAll
    static void closeWindows() throws Exception {
        // Windows opened by the brokerage test are closed once, after all tests in this class.
        LiveConnectionConnTest.closeWindows();
    }

    static void flush() throws Exception {
        // An empty task run with invokeAndWait returns only after everything queued on the event
        // thread before it has run. That makes sure table updates posted by the listeners have
        // been applied.
        SwingUtilities.invokeAndWait(() -> {});
    }

    @Test
    void balanceRowsPerCurrencyAndConvertedTotals() throws Exception {
        AccountSummaryPanel summary = new AccountSummaryPanel(hub, ProviderType.RITHMIC);
        JTable table = tableOf(summary);
        // The summary panel's provider event listener is the first one recorded by the hub.
        WorkingOrdersHub.ProviderEventListener l = (WorkingOrdersHub.ProviderEventListener) listeners.get(0);
        // As the trading hub reports a balance: USD is the base currency, EUR converts at 1.1.
        l.onProviderStatus(ProviderType.RITHMIC, "USD");
        l.onProviderMeasure(ProviderType.RITHMIC, "USD", 1.0);
        l.onProviderValue(ProviderType.RITHMIC, AccountSummaryPanel.SummaryRow.accountBalance, "USD", 1000.0);
        l.onProviderMeasure(ProviderType.RITHMIC, "EUR", 1.1);
        l.onProviderValue(ProviderType.RITHMIC, AccountSummaryPanel.SummaryRow.accountBalance, "EUR", 100.0);
        l.onProviderValue(ProviderType.RITHMIC, AccountSummaryPanel.SummaryRow.realizedProfitLoss, "USD", Double.NaN);
        // Another provider's values do not reach this tab.
        l.onProviderValue(ProviderType.CQG, AccountSummaryPanel.SummaryRow.accountBalance, "USD", 5.0);
        flush();
        int balance = AccountSummaryPanel.SummaryRow.accountBalance.ordinal();
        // The last two model columns hold the USD and EUR values, and model column 1 holds the
        // total.
        assertEquals("1,000.00", table.getModel().getValueAt(balance, table.getModel().getColumnCount() - 2));
        assertEquals("100.00", table.getModel().getValueAt(balance, table.getModel().getColumnCount() - 1));
        // The total converts each currency by its measure: 1000 × 1.0 + 100 × 1.1 = 1,110.00. The
        // CQG 5.0 is left out, since otherwise it would read 1,115.00.
        assertEquals("1,110.00", table.getModel().getValueAt(balance, 1));
        // A NaN value is shown as "--".
        assertEquals("--", table.getModel().getValueAt(AccountSummaryPanel.SummaryRow.realizedProfitLoss.ordinal(), 1));
        // The currency rate row is shown with the rate under each currency.
        assertEquals(AccountSummaryPanel.SummaryRow.values().length, table.getRowCount());
        assertEquals("1.10", table.getModel().getValueAt(AccountSummaryPanel.SummaryRow.currencyRate.ordinal(),
                table.getModel().getColumnCount() - 1));
    }

    @Test
    void totalHeaderKeepsTheCurrencyWhenACurrencyColumnIsAdded() throws Exception {
        JTable table = tableOf(new AccountSummaryPanel(hub, ProviderType.RITHMIC));
        WorkingOrdersHub.ProviderEventListener l = (WorkingOrdersHub.ProviderEventListener) listeners.get(0);
        l.onProviderStatus(ProviderType.RITHMIC, "USD");
        l.onProviderValue(ProviderType.RITHMIC, AccountSummaryPanel.SummaryRow.accountBalance, "EUR", 100.0);
        flush();
        // The header comes from the column model, which keeps the displayed order, so the last
        // column shown stays the total in the base currency after EUR is added.
        assertEquals("Total (USD)", table.getColumnModel().getColumn(table.getColumnCount() - 1).getHeaderValue());
    }

    @Test
    void workingOrdersTabListsActiveOrdersAndCancelsOnClick() throws Exception {
        OrdersPanel panel = new OrdersPanel(hub);
        JTable table = tableOf(panel);
        WorkingOrdersHub.OrderUpdateListener l = (WorkingOrdersHub.OrderUpdateListener) listeners.get(0);
        InstrumentTracker es = new InstrumentTracker("ESZ6", new InstrumentInfo("ESZ6", "CME", "FUT", 0.25, 50, "E-mini", false));
        Order order = Utils.createOrder("o1", 1, true, 1000.0, Double.NaN, 2, OrderDuration.GTC, es);
        order.setStatus(OrderStatus.WORKING);
        l.onOrderAdded(order);
        flush();
        assertEquals(1, table.getRowCount());
        int cxl = OrderTableColumns.Column.CXL.ordinal();
        // Cells are read by model column: the CXL column shows "CXL" and the MKT column shows
        // "MKT".
        assertEquals("CXL", table.getModel().getValueAt(0, cxl));
        assertEquals("MKT", table.getModel().getValueAt(0, OrderTableColumns.Column.MKT.ordinal()));

        table.setRowSelectionInterval(0, 0);
        table.setColumnSelectionInterval(cxl, cxl);
        // The row and column selection marks the clicked cell, and the last registered mouse
        // listener is taken as the panel's own.
        table.getMouseListeners()[table.getMouseListeners().length - 1]
                .mouseClicked(new java.awt.event.MouseEvent(table, 0, 0, 0, 0, 0, 1, false));
        // The cancel reaches the hub through addOrder with this order.
        assertEquals(List.of(order), cancelled);

        order.setStatus(OrderStatus.CANCELLED);
        // Once the order is cancelled and removed it leaves the working list, which empties the
        // table.
        l.onOrderRemoved(order);
        flush();
        assertEquals(0, table.getRowCount());
    }

    @Test
    void cancelClickFollowsTheCancelColumnDraggedToTheFront() throws Exception {
        OrdersPanel panel = new OrdersPanel(hub);
        JTable table = tableOf(panel);
        InstrumentTracker es = new InstrumentTracker("ESZ6", new InstrumentInfo("ESZ6", "CME", "FUT", 0.25, 50, "E-mini", false));
        Order order = Utils.createOrder("o1", 1, true, 1000.0, Double.NaN, 2, OrderDuration.GTC, es);
        order.setStatus(OrderStatus.WORKING);
        ((WorkingOrdersHub.OrderUpdateListener) listeners.get(0)).onOrderAdded(order);
        flush();

        // The CXL header dragged to the front: its cells are now in the first view column.
        table.moveColumn(table.convertColumnIndexToView(OrderTableColumns.Column.CXL.ordinal()), 0);
        table.setRowSelectionInterval(0, 0);
        table.setColumnSelectionInterval(0, 0);
        table.getMouseListeners()[table.getMouseListeners().length - 1]
                .mouseClicked(new java.awt.event.MouseEvent(table, 0, 0, 0, 0, 0, 1, false));
        assertEquals(List.of(order), cancelled);
    }

    @Test
    void brokerageModeOnTheBrokerStandInTakesChartOrdersAndShowsThemInAccountInfoAndTheOrdersFile(@TempDir Path feeds) throws Exception {
        // Brokerage mode on the broker stand-in, which loads as the first external live module. The
        // flags are what a licence with trading and orders recording gives.
        FeatureFlags.allowLive = FeatureFlags.allowTrading = true;
        FeatureFlags.allowRecording = FeatureFlags.allowOrdersRecording = true;
        FeatureFlags.providerOptions.put(ProviderType.EXTERNAL_1, new FeatureFlags.ProviderOptions());
        // The feeds directory is this test's temporary directory, where the orders file is later
        // found. These are static fields, so the values stay set for later tests in the same JVM.
        AppVersion.feedsDirectoryPath = feeds;
        SettingsStore.initialize();
        ExternalModuleLoader.loadLiveModules();

        // The launch pad: brokerage mode, recording data and orders; read as Main reads it.
        AtomicReference<LaunchingPadDialog> pad = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            pad.set(new LaunchingPadDialog());
            // Controls on the pad are found by their component names.
            LiveConnectionConnTest.find(pad.get().getContentPane(), AbstractButton.class,
                    b -> "mode-external-data-live-trading".equals(b.getName())).doClick();
            for (String box : new String[] { "record-data", "record-orders" }) {
                AbstractButton b = LiveConnectionConnTest.find(pad.get().getContentPane(), AbstractButton.class,
                        c -> box.equals(c.getName()));
                // doClick toggles a check box, so each box is clicked only if it is not yet
                // selected.
                if (!b.isSelected()) {
                    b.doClick();
                }
            }
            VersionInfo.initialized = pad.get().isExternalLiveMode();
            VersionInfo.dataRecording = pad.get().isRecordLiveData();
            VersionInfo.ordersRecording = pad.get().isRecordOrders();
            pad.get().dispose();
        });
        assertTrue(VersionInfo.initialized && VersionInfo.ordersRecording);

        ChartOrderTradingTest.openTradingChart(ProviderType.EXTERNAL_1);
        InstrumentTracker instrument = ChartOrderTradingTest.instrument;

        // A buy limit below the market rests at the broker and is cancelled there; a buy limit above
        // it fills at once; a sell limit above rests.
        Set<Integer> before = ChartOrderTradingTest.orderIds();
        ChartOrderTradingTest.tradingClick(MouseEvent.BUTTON1, -16);
        Order buy = ChartOrderTradingTest.awaitNew(before, Order.Side.BUY, 1).get(0);
        ChartOrderTradingTest.cancel(buy);
        LiveConnectionConnTest.await(() -> buy.getStatus() == OrderStatus.CANCELLED);
        ChartOrderTradingTest.tradingClick(MouseEvent.BUTTON1, 2);
        // Polls with await until the buy above the market shows as a position of 1.
        LiveConnectionConnTest.await(() -> instrument.getPosition(LiveConnectionConnTest.source) == 1);
        before = ChartOrderTradingTest.orderIds();
        ChartOrderTradingTest.tradingClick(MouseEvent.BUTTON3, 16);
        ChartOrderTradingTest.awaitNew(before, Order.Side.SELL, 1);

        // Settings → Account info: the working sell, the buy's execution, the cancelled buy, and the
        // long position at the execution's price, with its P&L at the last trade.
        SwingUtilities.invokeAndWait(() -> HelpMenuUiTest.menuItem(LiveConnectionConnTest.window.getFrame().getJMenuBar(),
                "Account info ...").doClick());
        Window info = HelpMenuUiTest.window(w -> w instanceof JFrame && "Account info".equals(((JFrame) w).getTitle()));
        // All four tabs are polled together until each holds exactly one row.
        LiveConnectionConnTest.await(() -> tab(info, "Working Orders").getRowCount() == 1
                && tab(info, "Executions").getRowCount() == 1 && tab(info, "Cancelled").getRowCount() == 1
                && tab(info, "Open Positions").getRowCount() == 1);
        TableModel position = tab(info, "Open Positions").getModel();
        // The position's average entry price is later compared with the execution's price and the
        // recorded execution.
        double price = (Double) position.getValueAt(0, OrderTableColumns.PositionColumn.AVERAGE_PRICE.ordinal());
        // Columns 1 and 2 of the position row hold the side and the size, joined here as "Long
        // 1.0".
        assertEquals("Long 1.0", position.getValueAt(0, 1) + " " + position.getValueAt(0, 2));
        // The execution's price cell must print the same as the position's average price.
        assertEquals(String.valueOf(price), String.valueOf(tab(info, "Executions").getModel()
                .getValueAt(0, OrderTableColumns.ExecutionColumn.PRICE.ordinal())));
        // For the one-lot long, unrealized P&L is expected to equal the last price minus the entry
        // price, compared exactly and polled until it does.
        LiveConnectionConnTest.await(() -> (Double) tab(info, "Open Positions").getModel().getValueAt(0,
                OrderTableColumns.PositionColumn.UNREALIZED_PNL.ordinal()) == instrument.pnlData.lastPrice - price);

        // Recording stopped from the chart's recording dot finishes the files: the orders file beside
        // the feed holds the orders' updates and the execution.
        RecordingIndicator dot = LiveConnectionConnTest.find(LiveConnectionConnTest.window.getFrame().getContentPane(),
                RecordingIndicator.class, d -> d.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            // A left click on the dot opens its popup, which becomes the first element of the
            // selected menu path.
            dot.dispatchEvent(new MouseEvent(dot, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            LiveConnectionConnTest.find(menu, JMenuItem.class, i -> "Stop recording".equals(i.getText())).doClick();
        });
        // Only files ending in .bmo are counted, and exactly one orders file must exist.
        File[] orders = feeds.toFile().listFiles((dir, name) -> name.endsWith(".bmo"));
        assertEquals(1, orders.length);
        ReplayFile recorded = ReplayFile.read(orders[0], null);
        // Each record is either an execution or an order update. The expected sequence is the
        // first buy working then cancelled, the second buy working, its one-lot execution at the
        // entry price, that buy filled, then the sell working.
        assertEquals(List.of("WORKING", "CANCELLED", "WORKING", "EXECUTION 1@" + price, "FILLED", "WORKING"),
                recorded.records.stream().map(r -> r.execution != null ? "EXECUTION " + r.execution.size + "@" + r.execution.price
                        : r.orderUpdate.status.toString()).collect(Collectors.toList()));
    }

    /** The table of the Account info tab of that title. */
    static JTable tab(Window info, String title) {
        // Finds the tabbed pane that has a tab of this title, then searches that tab's component
        // for its table.
        JTabbedPane tabs = LiveConnectionConnTest.find(info, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
        return tableOf(tabs.getComponentAt(tabs.indexOfTab(title)));
    }
}
