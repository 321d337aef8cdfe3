/*
 * Shows an always-on-top countdown before a scheduled refresh task runs, with buttons to refresh
 * at once or to cancel. A java.util.Timer fires once per second, and each task schedules the next
 * one at nextRunTime until endTime is reached; the refresh then runs on the Swing thread. The
 * timer thread and the Swing thread coordinate through lock: dispose cancels the timer and nulls
 * it, which stops the rescheduling and makes refreshAndClose do nothing. Closing goes through
 * dispose, which snoozes the task unless a refresh was applied and then resets the scheduler.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import velox.config.beans.RestartTaskSettings;

public class RefreshAlertDialog extends JDialog {

	private final long taskId;
	private final long endTime;
	private long nextRunTime;
	private long period;
	private JLabel countdownLabel;
	private Timer timer;
	private RestartTaskSettings taskSettings;
	/**
	 * Set only by applyRefresh; dispose snoozes the task while it is still false.
	 */
	boolean actionTaken;
	/**
	 * Guards timer, which the timer thread reads before rescheduling and dispose sets to null.
	 */
	private Object lock = new Object();

	public RefreshAlertDialog(long taskId, long endTime) {
		this.endTime = endTime;
		this.taskId = taskId;

		loadTaskSettings();
		buildContent();
		initTimer();

		// Packs while the label holds the placeholder built from 999, so the dialog is sized for a
		// three-digit countdown, then clears the label until the first update.
		pack();
		countdownLabel.setText("");

		setTitle("Refresh alert!");
		setResizable(false);
		setAlwaysOnTop(true);
		setLocationRelativeTo(null);
		// Keeps the alert usable while an application-modal dialog is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Load task that represents current alert, so we could close dialog if it was deleted
	 */
	private void loadTaskSettings() {
		final List<RestartTaskSettings> taskSettingsList = SettingsManager.getInstance().getGeneralSettings().getRestartSettings().getRestartTaskSettingsList();

		for (RestartTaskSettings task : taskSettingsList) {
			if (task.getId() == taskId) {
				// The loop has no break, so if several tasks share the id, the last one is kept.
				taskSettings = task;
			}
		}

		if (taskSettings == null) {
			// With no matching task the dialog is disposed at once; because actionTaken is still
			// false, dispose also snoozes this id and resets the scheduler.
			dispose();
		}
	}

	private void buildContent() {
		getContentPane().setLayout(new BorderLayout(0, 0));

		JPanel contextPanel = new JPanel();
		contextPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contextPanel, BorderLayout.NORTH);
		contextPanel.setLayout(new BoxLayout(contextPanel, BoxLayout.Y_AXIS));

		JPanel countdownLabelContainer = new JPanel();
		contextPanel.add(countdownLabelContainer);
		countdownLabelContainer.setLayout(new BorderLayout(0, 0));

		countdownLabel = new JLabel(formatCountdown(999));
		countdownLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
		countdownLabelContainer.add(countdownLabel);
		countdownLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
		countdownLabel.setHorizontalAlignment(SwingConstants.CENTER);

		contextPanel.add(Box.createVerticalStrut(10));

		JPanel buttonPanel = new JPanel();
		contextPanel.add(buttonPanel);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		final JButton cancelRefreshButton = new JButton("Cancel refresh");
		cancelRefreshButton.setFocusable(false);
		cancelRefreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelRefresh();
			}
		});
		buttonPanel.add(cancelRefreshButton);

		final JButton refreshNowButton = new JButton("Refresh now");
		refreshNowButton.setFocusable(false);
		refreshNowButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAndClose(true);
			}
		});

		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(refreshNowButton);
	}

	private void initTimer() {
		timer = TimerFactory.createTimer();
		// The period is one second length, used both to advance nextRunTime and to turn the
		// remaining milliseconds into whole seconds.
		period = RestartUtils.getSecondLengthMillis();
		actionTaken = false;
	}

	public void showAlert() {
		// The task was deleted: the dialog is closed again, not shown.
		if (taskSettings == null) {
			dispose();
			return;
		}
		setVisible(true);
		// Scheduling starts after setVisible, which returns at once because this JDialog is
		// created modeless.
		scheduleNextRefresh();
	}

	private void scheduleNextRefresh() {
		long now = System.currentTimeMillis();
		// Example with a 1000 ms second: now = 10,250 gives beyondSecond 250, so the countdown is
		// first drawn from 10,000 and the first tick runs at 11,000; when now is exactly 10,000,
		// the first tick runs at once.
		long beyondSecond = now % RestartUtils.getSecondLengthMillis();
		nextRunTime = now - beyondSecond;

		updateCountdown();

		// the first tick is aligned to the next whole second
		if (beyondSecond != 0) {
			nextRunTime += RestartUtils.getSecondLengthMillis();
		}

		synchronized (lock) {
			if (timer != null) {
				timer.schedule(createRefreshTask(), new Date(nextRunTime));
			}
		}
	}

	private TimerTask createRefreshTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// Each tick shows the count for the current nextRunTime before hasMoreRefreshes
				// advances it.
				updateCountdown();
				// With endTime 13,000 and ticks at 11,000, 12,000 and 13,000, the label shows 2, 1
				// and 0. The tick at 13,000 finds that nextRunTime is not below endTime and
				// triggers the refresh.
				if (!hasMoreRefreshes()) {
					// Runs on the Swing thread, because the refresh also disposes this dialog.
					SwingUtilities.invokeLater(() -> refreshAndClose(false));
				} else {
					synchronized (lock) {
						// A null timer means dispose has run, so the chain of tasks stops here
						// instead of scheduling on a cancelled timer.
						if (timer != null) {
							timer.schedule(createRefreshTask(), new Date(nextRunTime));
						}
					}
				}
			}
		};
	}

	private void updateCountdown() {
        long localCopy = nextRunTime; // captured before the timer advances it
		SwingUtilities.invokeLater(() -> {
            countdownLabel.setText(formatCountdown((endTime - localCopy) / period));
        });
	}

	private String formatCountdown(long secondsLeft) {
		return "Refresh in " + secondsLeft + " seconds";
	}

	/**
	 * Checks first and then advances nextRunTime by one period; it is called once per tick, and
	 * each call moves the schedule forward.
	 */
	private boolean hasMoreRefreshes() {
		boolean hasMoreRefreshes = nextRunTime < endTime;
		nextRunTime += period;
		return hasMoreRefreshes;
	}

	private void refreshAndClose(boolean userAction) {
		synchronized (lock) {
			// A null timer means the dialog was already disposed, for example by Cancel, so a late
			// call from the timer does not refresh.
			if (timer == null) {
				return;
			}
		}
		applyRefresh(userAction);
		dispose();
	}

	private void cancelRefresh() {
		skipRefresh();
		dispose();
	}

	private void applyRefresh(boolean userAction) {
		actionTaken = true;
		// userAction is true for the Refresh now button and false when the countdown runs out.
		RestartScheduler.getInstance().performRestart(taskId, userAction);
	}

	private void skipRefresh() {
		RestartScheduler.getInstance().snooze(taskId);
	}

	@Override
	public void dispose() {
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
			}
			// Set to null inside the lock so a running timer task sees it and stops rescheduling.
			timer = null;
		}
		if (!actionTaken) {
			skipRefresh();
		}

		// Runs on every dispose: after a refresh, after a snooze, and when no matching task was
		// found.
		RestartScheduler.getInstance().reset();
		super.dispose();
	}

}
