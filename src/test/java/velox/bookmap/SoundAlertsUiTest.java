/*
 * Checks the alerts list of SoundAlertManager: a manager over a proxy host receives alerts through
 * playAlert, the test drains the event queue with an empty invokeAndWait, and then searches every
 * open window for a SoundAlertsDialog whose table holds exactly the expected alert. One test
 * clears the alerts and expects an empty table. The other sends bytes that are no sound file,
 * waits for a DONE status from the alert's listener, and then expects the fourth column of the row
 * to be empty.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage.SoundAlertStatus;

/**
 * A sound alert raised by an add-on appears in the alerts list the Alerts menu item opens, and
 * clearing the alerts empties it.
 */
class SoundAlertsUiTest {

    /** The add-on raising the alert; the alerts list names it by its strategy name. */
    @Layer1StrategyName("Price alert")
    static class PriceAlertAddon {
    }

    @Test
    void raisedAlertIsListedAndClearedAgain() throws Exception {
        SoundAlertManager manager = manager();

        // The sound is a valid WAVE from silence(); the listener does nothing here, and
        // PriceAlertAddon is the class whose annotation gives the strategy name.
        manager.playAlert(new Layer1ApiSoundAlertMessage(silence(), "Price reached 4500", 1, null,
                (alertId, status) -> { }, PriceAlertAddon.class, "ESZ6"));
        // The event queue runs its tasks in order, so this empty task returns only after the tasks
        // already queued ahead of it have run.
        SwingUtilities.invokeAndWait(() -> { });

        // Other tests in this JVM may have opened alert lists of their own: this one lists the alert.
        JTable table = findTable("Price reached 4500");

        manager.clearDialog();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, table.getModel().getRowCount());
    }

    @Test
    void alertWhoseSoundCannotBeReadIsReportedDone() throws Exception {
        SoundAlertManager manager = manager();
        // A blocking queue lets the test wait for the status whichever thread the listener is
        // called on.
        BlockingQueue<SoundAlertStatus> statuses = new LinkedBlockingQueue<>();

        manager.playAlert(new Layer1ApiSoundAlertMessage("not a sound".getBytes(), "Price reached 4600", 1, null,
                (alertId, status) -> statuses.add(status), PriceAlertAddon.class, "ESZ6"));

        // poll returns null once 10 seconds pass without a status, which then fails the comparison
        // with DONE.
        assertEquals(SoundAlertStatus.DONE, statuses.poll(10, TimeUnit.SECONDS));
        SwingUtilities.invokeAndWait(() -> { });
        // The row's stop button is gone.
        assertNull(findTable("Price reached 4600").getModel().getValueAt(0, 3));
    }

    /** A manager over a host whose clock stands still. */
    private static SoundAlertManager manager() {
        // Every BookmapApi method answers at once: methods returning long give the same fixed
        // value on each call, those returning boolean give false, and all others give null.
        BookmapApi api = (BookmapApi) Proxy.newProxyInstance(SoundAlertsUiTest.class.getClassLoader(), new Class<?>[] {BookmapApi.class},
                (proxy, method, args) -> method.getReturnType() == long.class ? 1_500_000_000_000_000_000L
                        : method.getReturnType() == boolean.class ? false : null);
        return new SoundAlertManager(api, null);
    }

    /**
     * A window counts only if it is a SoundAlertsDialog whose table has exactly one row with the
     * text in column 1, so lists opened by other tests or holding other alerts are skipped.
     */
    private static JTable findTable(String text) {
        for (Window window : Window.getWindows()) {
            JTable table = find(window);
            if (window instanceof SoundAlertsDialog && table != null && table.getModel().getRowCount() == 1
                    && text.equals(table.getModel().getValueAt(0, 1))) {
                return table;
            }
        }
        throw new AssertionError("alerts list not found");
    }

    /**
     * Depth-first search over the component tree, returning the first JTable in component order,
     * or null when the container holds none.
     */
    private static JTable find(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) {
                return (JTable) component;
            }
            if (component instanceof Container) {
                JTable table = find((Container) component);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    private static byte[] silence() throws Exception {
        // 8000 samples a second, 8-bit signed mono little-endian: 800 zero bytes are 800 one-byte
        // frames, 0.1 seconds at the midpoint level, which is silence.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // AudioSystem.write puts a WAVE header in front of the samples, so the result is a
        // readable sound file, unlike the plain text sent in the second test.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[800]), format, 800),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
