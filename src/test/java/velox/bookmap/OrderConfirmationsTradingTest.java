/*
 * Drives the chart's simple-order confirmation against the shared trading settings. With limit
 * confirmation off, the call returns true at once. With it on, the call runs on a worker thread
 * while the test polls for the confirmation dialog, clicks No on the event thread and expects
 * false. The button helper finds a button by its text anywhere in a component tree.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.config.beans.GeneralTradingSettings;
import velox.config.beans.OrderConfirmations;

/**
 * The order confirmation settings as the chart's order sending reads them: a type switched off is
 * sent without asking, a type switched on asks, and a refusal stops the order.
 */
class OrderConfirmationsTradingTest {

    /**
     * Depth-first search by exact button text: the component itself is checked before its
     * children, and null means no match.
     */
    static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void limitOrderIsSentWithoutAskingWhenOffAndARefusalStopsItWhenOn() throws Exception {
        AtomicReference<MultiplatformLiveChart> chart = new AtomicReference<>();
        // The chart is built on the event thread, and the AtomicReference hands it back to the
        // test thread.
        SwingUtilities.invokeAndWait(() -> chart.set(new MultiplatformLiveChart()));
        InstrumentTracker es = new InstrumentTracker("ESZ6", new InstrumentInfo("ESZ6", "CME", "FUT", 0.25, 50, "E-mini", false));
        SimpleOrderSendParameters buy = new SimpleOrderSendParameters("ESZ6", true, 1, OrderDuration.GTC, 1000.0, Double.NaN);
        GeneralTradingSettings trading = SettingsManager.getInstance().getGeneralSettings().getTradingSettings();

        trading.disableOrderConfirmation(OrderConfirmations.LMT);
        assertTrue(chart.get().confirmSimpleOrder(buy, es));

        trading.enableOrderConfirmation(OrderConfirmations.LMT);
        // Run on its own thread because the confirmation waits until the dialog is answered;
        // calling it here would stall the test.
        FutureTask<Boolean> answer = new FutureTask<>(() -> chart.get().confirmSimpleOrder(buy, es));
        new Thread(answer).start();
        JDialog dialog = null;
        // Polls every 50 ms for up to 100 rounds, about five seconds, for a showing dialog with
        // the confirmation title.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Order send confirmation".equals(((JDialog) w).getTitle())) {
                    dialog = (JDialog) w;
                }
            }
        }
        AbstractButton no = button(dialog, "No");
        // Clicked on the event thread; answering the dialog lets the worker's call return.
        SwingUtilities.invokeAndWait(no::doClick);
        // The refusal must make the call return false within five seconds.
        assertFalse(answer.get(5, TimeUnit.SECONDS));
    }
}
