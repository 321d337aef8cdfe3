package velox.bookmap;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * A warning the user may close for a while: once closed from its title bar it is not shown again
 * until snoozeMs have passed, however often its owner asks to show it.
 */
public class TimedDialog extends JDialog {

    private final int snoozeMs;
    private volatile long snoozedUntilMillis = 0L;

    public TimedDialog(int snoozeMs) {
        this.snoozeMs = snoozeMs;
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                snoozedUntilMillis = System.currentTimeMillis() + TimedDialog.this.snoozeMs;
            }
        });
    }

    @Override
    public void setVisible(boolean b) {
        if (b && System.currentTimeMillis() < snoozedUntilMillis) {
            return;
        }
        super.setVisible(b);
    }
}
