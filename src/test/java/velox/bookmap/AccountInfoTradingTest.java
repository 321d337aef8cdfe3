package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.ProviderType;
import velox.common.Utils;

/**
 * The account info window's tabs as the trading hub feeds them: account summary rows per currency
 * and the working orders list.
 */
class AccountInfoTradingTest {

    /**
     * The hub the tabs register with; it keeps the listeners it is given and records the orders
     * a cancel click hands back.
     */
    final List<Object> listeners = new ArrayList<>();
    final List<Order> cancelled = new ArrayList<>();
    final WorkingOrdersHub hub = (WorkingOrdersHub) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { WorkingOrdersHub.class }, (proxy, method, args) -> {
                if (method.getName().startsWith("add") && method.getName().endsWith("Listener")) {
                    listeners.add(args[0]);
                } else if (method.getName().equals("addOrder")) {
                    cancelled.add((Order) args[0]);
                } else if (method.getName().equals("hasOrder")) {
                    return true;
                }
                return null;
            });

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
        JTabbedPane tabs = new JTabbedPane();
        tab.addTab(tabs);
        return tableOf(tabs.getComponentAt(0));
    }

    static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> {});
    }

    @Test
    void balanceRowsPerCurrencyAndConvertedTotals() throws Exception {
        AccountSummaryPanel summary = new AccountSummaryPanel(hub, ProviderType.RITHMIC);
        JTable table = tableOf(summary);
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
        assertEquals("1,000.00", table.getModel().getValueAt(balance, table.getModel().getColumnCount() - 2));
        assertEquals("100.00", table.getModel().getValueAt(balance, table.getModel().getColumnCount() - 1));
        assertEquals("1,110.00", table.getModel().getValueAt(balance, 1));
        assertEquals("--", table.getModel().getValueAt(AccountSummaryPanel.SummaryRow.realizedProfitLoss.ordinal(), 1));
        // The currency rate row is shown with the rate under each currency.
        assertEquals(AccountSummaryPanel.SummaryRow.values().length, table.getRowCount());
        assertEquals("1.10", table.getModel().getValueAt(AccountSummaryPanel.SummaryRow.currencyRate.ordinal(),
                table.getModel().getColumnCount() - 1));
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
        assertEquals("CXL", table.getModel().getValueAt(0, cxl));
        assertEquals("MKT", table.getModel().getValueAt(0, OrderTableColumns.Column.MKT.ordinal()));

        table.setRowSelectionInterval(0, 0);
        table.setColumnSelectionInterval(cxl, cxl);
        table.getMouseListeners()[table.getMouseListeners().length - 1]
                .mouseClicked(new java.awt.event.MouseEvent(table, 0, 0, 0, 0, 0, 1, false));
        assertEquals(List.of(order), cancelled);

        order.setStatus(OrderStatus.CANCELLED);
        l.onOrderRemoved(order);
        flush();
        assertEquals(0, table.getRowCount());
    }
}
