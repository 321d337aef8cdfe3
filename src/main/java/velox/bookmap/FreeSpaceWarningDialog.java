/*
 * Shows a timed dialog warning that disk space is low, with a severity line, the free megabytes, a
 * fixed notice, an exit button and, optionally, a replay notice. Label text may be set only on the
 * Swing event thread, and the constructor sets it too, so the dialog must be built there. While
 * the dialog is shown, one timer asks the listener to refresh every second and another logs the
 * last reported amount every 15 seconds. Each setVisible call replaces both timers, and dispose
 * cancels them.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

public class FreeSpaceWarningDialog extends TimedDialog {

    public interface WarningListener {
        void onRefresh();
        void onExit();
    }

    private static final int refreshIntervalMs = (int) TimeUnit.SECONDS.toMillis(1);
    private static final int warningIntervalMs = (int) TimeUnit.SECONDS.toMillis(15);

    /**
     * Volatile because it is written on the EDT and read on the log timer's thread.
     */
    private volatile int freeSpaceMb = -1;
    private JLabel warningLabel;
    private JLabel severityLabel;
    private final WarningListener listener;
    private JLabel replayLabel;
    private Timer refreshTimer = TimerFactory.createTimer(true);
    private Timer logTimer = TimerFactory.createTimer(true);

    public FreeSpaceWarningDialog(WarningListener listener, boolean showReplay) {
        super((int) TimeUnit.MINUTES.toMillis(3));
        this.listener = listener;
        setTitle("Not enough free space");

        buildLayout(showReplay);
        updateWarning(0, true, true);
        pack();
        setResizable(false);
    }

    private void buildLayout(boolean showReplayLabel) {
        setLayout(new GridBagLayout());

        severityLabel = new JLabel();
        warningLabel = new JLabel();
        replayLabel = new JLabel();
        JLabel label2 = new JLabel("Bookmap will crash if there is not enough free space");
        JButton button = new JButton("EXIT BOOKMAP");
        // The exit button only notifies the listener; the handler does nothing else.
        button.addActionListener(e -> listener.onExit());

        Insets insets = new Insets(3, 3, 3, 3);
        GridBagConstraints c;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = insets;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(severityLabel, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.insets = insets;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(warningLabel, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.insets = insets;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(label2, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.insets = insets;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(button, c);

        button.setFocusable(false);

        // The replay label is still created and updated when it is not added, so updateWarning
        // never meets a null label.
        if (showReplayLabel) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 4;
            c.insets = insets;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(replayLabel, c);
        }
    }

    public void updateWarning(int freeSpaceMb, boolean isCritical, boolean replayEnabled) {
        // Throws instead of queueing, so callers off the EDT must wrap the call in invokeLater.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Label updating should be run form EDT");
        }

        this.freeSpaceMb = freeSpaceMb;

        severityLabel.setText("<html><b>Warning!</b> Free space on disk is " + (isCritical ? "<b>critically</b> low" : "running low") + "</html>");
        warningLabel.setText("<html>Free space left: <b>" + freeSpaceMb + " MB</b></html>");
        replayLabel.setText(replayEnabled ? "<html>Replay loading is <b>stopped</b> until more free space is available<b>" : "");

        // The label text changes length, so the layout is invalidated before repainting.
        invalidate();
        repaint();
    }

    @Override
    public void setVisible(boolean b) {
        // A cancelled java.util.Timer accepts no new tasks, so both timers are replaced on every
        // call, which also stops the tasks from an earlier show.
        refreshTimer.cancel();
        logTimer.cancel();
        refreshTimer = TimerFactory.createTimer(true);
        logTimer = TimerFactory.createTimer(true);

        if (b) {
            Log.info("Empty space warning:  setVisible(true)");

            // The first refresh comes after one second and then every second, each calling back
            // into the listener from the timer thread.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    listener.onRefresh();
                }
            }, refreshIntervalMs, refreshIntervalMs);

            // Logs the value last passed to updateWarning at once, then every 15 seconds.
            logTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.info("Empty space warning: " + freeSpaceMb);
                }
            }, 0, warningIntervalMs);

        } else {
            // Checked before super.setVisible, so only a real hide is logged.
            if (isVisible()) {
                Log.info("Empty space warning:  setVisible(false)");
            }
        }

        super.setVisible(b);
    }

    @Override
    public void dispose() {
        super.dispose();
        refreshTimer.cancel();
        logTimer.cancel();
    }

}
