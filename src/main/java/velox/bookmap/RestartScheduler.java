/*
 * Schedules the next enabled restart task from the restart settings on a timer, either restarting
 * directly or first showing an alert dialog some seconds ahead. A restart saves the workspace to a
 * temporary file, removes every subscribed instrument, reloads that file on the Swing thread,
 * restores the original workspace path and schedules the next task. Once an alert is shown,
 * restartExecuted blocks further scheduling until reset() is called, and an open schedule dialog
 * also suspends scheduling. A check every ten seconds reschedules when daylight saving starts or
 * ends.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.config.beans.RestartSettings;
import velox.config.beans.RestartTaskSettings;
import velox.config.beans.Subscription;

public class RestartScheduler {
	private static RestartScheduler instance;

	/**
	 * Singleton; snooze times are cleared once, when the instance is first created.
	 */
	public static synchronized RestartScheduler getInstance() {
		if (instance == null) {
			instance = new RestartScheduler();

			instance.clearSnoozes();
		}

		return instance;
	}

	public RestartScheduler() {
		// detect daylight saving changes and update refresh schedule
		TimerFactory.createTimer(true).schedule(new TimerTask() {
			// Daylight state captured when the task is built; a differing value on a later tick
			// triggers scheduleRestart and becomes the new reference.
			boolean daylight = isDaylight();

			@Override
			public void run() {
				boolean newDaylight = isDaylight();

				if (daylight != newDaylight) {
					Log.info("Daylight saving changed: " + daylight + " -> " + newDaylight + " , refreshes rescheduled");

					daylight = newDaylight;

					scheduleRestart();
				}
			}

			private boolean isDaylight() {
				return TimeZone.getDefault().inDaylightTime(new Date());
			}
		}, DST_CHECK_PERIOD_MS, DST_CHECK_PERIOD_MS);
	}

	/**
	 * Ten seconds, used both as the first delay and as the period of the daylight check.
	 */
	private static final long DST_CHECK_PERIOD_MS = TimeUnit.SECONDS.toMillis(10);

	private MainPanel workspace;

	public void setWorkspace(MainPanel mainPanel) {
		workspace = mainPanel;
	}

	private BookmapApi sessionManager;

	public void setSessionManager(BookmapApi sessionManager) {
		this.sessionManager = sessionManager;
	}

	private java.util.Timer timer;

	/**
	 * Only replaces the reference; scheduleRestart calls cancelTimer before this so the previous
	 * timer does not keep running.
	 */
	public void createTimer() {
		timer = TimerFactory.createTimer(true);
	}

	private TimerTask createImmediateTask(long taskId) {
		return new TimerTask() {
			@Override
			public void run() {
				// The restart itself runs on the Swing event thread, not on the timer thread.
				SwingUtilities.invokeLater(() -> performRestart(taskId, false));
			}
		};
	}

	private RefreshAlertDialog restartTask;
	private boolean restartExecuted;

	private RefreshScheduleDialog restartDialog;

	private TimerTask createScheduledTask(long taskId, long restartTime) {
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (RestartScheduler.this) {
					if (!restartExecuted) {
						// Set first, so a reset() from the dialog (a deleted task closes it at once)
						// is not overwritten.
						restartExecuted = true;

						// restartTime is the actual restart moment, while this task itself fires
						// at the earlier alert time.
						restartTask = new RefreshAlertDialog(taskId, restartTime);
						restartTask.showAlert();
					}
				}
			}
		};
	}

	/* scheduleRestart for all tasks
	   cancel existed schedule
	   find next restart task
	   schedule it
	 */
	public synchronized void scheduleRestart() {
		// While an alert is pending, nothing is rescheduled until reset() clears the flag.
		if (restartExecuted) {
			return;
		}

		// While the schedule dialog is open, the existing timer is left as it is.
		if (restartDialog != null) {
			return;
		}

		// A fresh timer is needed each time, since a cancelled java.util.Timer rejects new tasks.
		cancelTimer();

		createTimer();

		RestartSettings restartSettings = SettingsManager.getInstance().getGeneralSettings().getRestartSettings();

		long now = System.currentTimeMillis();

		// find nearest time
		long minDelta = Long.MAX_VALUE;

		long selectedTaskId = -1;
		long selectedTaskTime = Long.MAX_VALUE;

		for (RestartTaskSettings task : restartSettings.getRestartTaskSettingsList()) {
			if (!task.isEnabled()) {
				continue;
			}

			// Today's UTC midnight plus the task's time-of-day offset.
			long taskTime = RestartUtils.getNextRunMillis(restartSettings, task, now);

			// Past or recently snoozed times move one day ahead. Example: at 15:00 UTC a task set
			// for 14:00 becomes 14:00 tomorrow, 23 hours away.
			if (taskTime < now || isSnoozed(task, now)) {
				taskTime += RestartUtils.getDayLengthMillis();
			}

			// Only a strictly smaller delta wins, so on a tie the task earlier in the list is
			// kept.
			if (minDelta > (taskTime - now)) {
				minDelta = taskTime - now;

				selectedTaskId = task.getId();
				selectedTaskTime = taskTime;
			}

			minDelta = Math.min(minDelta, taskTime - now);
		}

		// Long.MAX_VALUE here means no enabled task was found, so nothing is scheduled.
		if (selectedTaskTime != Long.MAX_VALUE) {
			// apply alert time
			long shiftedTime = selectedTaskTime;
			if (restartSettings.isAlertBeforeRestart()) {
				// Example: an alert 30 seconds before a 14:00 task makes the timer fire at
				// 13:59:30.
				shiftedTime -= restartSettings.getValSpinnerAlertBeforeRestartSeconds() * RestartUtils.getSecondLengthMillis();
			}

			Date date = new Date(shiftedTime);

			if (!restartExecuted) {
				// With alerts off or a zero lead time, the timer restarts directly; otherwise it
				// opens the alert dialog, which carries the real restart time.
				if (shouldRestartWithoutAlert()) {
					// no alert: restart directly without dialog
					timer.schedule(createImmediateTask(selectedTaskId), date);
				} else {
					timer.schedule(createScheduledTask(selectedTaskId, selectedTaskTime), date);
				}
			}
		}
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();

			timer = null;
		}
	}

	public synchronized void restartNow() {
		performRestart(-1, false);
	}

	public synchronized void performRestart(long taskId, boolean silent) {

		// one-time tasks are disabled, daily tasks are snoozed only for silent restarts
		applySnooze(taskId, !silent);

		// With the schedule dialog open and no alert configured, the restart is not performed; the
		// task is handed to the dialog as missed instead.
		if (restartDialog != null) {
			// dialog, remember missed and skip
			if (shouldRestartWithoutAlert()) {
				restartDialog.setMissedTask(findTask(taskId));

				return;
			}
		}

		// The current workspace file and the stored path are captured so both can be put back
		// after the temporary file is loaded.
		File originalWorkspaceFile = SettingsManager.getInstance().getWorkspaceFile();

		String originalWorkspacePath = SettingsStore.getSetting(VersionInfo.buildLabel + "_workspace_file");

		final File tempWorkspaceFile = createTempWorkspaceFile();

		//Save workspace to file
		SettingsManager.getInstance().saveWorkspaceTo(tempWorkspaceFile, workspace.getWorkspaceInstrumentAliases());

		List<Subscription> subs = SettingsManager.getInstance().getWorkspaceSettings().getSubscriptions();

		// instruments with a target instrument are removed first

		List<String> aliasesFirst = null;
		List<String> aliasesSecond = null;
		List<String> aliases = new ArrayList<>();

		synchronized (subs) {
			SettingsManager app = SettingsManager.getInstance();
			// Each alias lands in exactly one of the two lists, so every subscription is removed
			// once; holding the lock on subs keeps the list stable across both passes.
			aliasesFirst = subs
					.stream()
					.filter(i -> !app.getChartSettings(i.getAlias()).getTradeControlPanelSettings().getCombobTargetInstrument().equals("<NONE>"))
					.map(a -> a.getAlias()).collect(Collectors.toList());
			aliasesSecond = subs
					.stream()
					.filter(i -> app.getChartSettings(i.getAlias()).getTradeControlPanelSettings().getCombobTargetInstrument().equals("<NONE>"))
					.map(a -> a.getAlias()).collect(Collectors.toList());

			aliases.addAll(aliasesFirst);
			aliases.addAll(aliasesSecond);
		}

		for (String alias : aliases) {
			sessionManager.removeInstrument(alias);
		}

		sessionManager.updateUI();

		// The reload is queued on the Swing event thread, after the removals and UI update above
		// have run.
		SwingUtilities.invokeLater(() -> {
			SettingsManager.getInstance().loadWorkspace(null, tempWorkspaceFile.toPath().toString(), false);
			workspace.applyActiveWorkspaceInstruments(false);

			// delete unused workspace file
			try {
				// A failure to delete only logs a warning; the reload has already happened.
				Files.delete(tempWorkspaceFile.toPath());
			} catch (NoSuchFileException ex) {
				Log.warn("Can't delete temp workspace file ", ex);
			} catch (IOException ex) {
				Log.warn("Can't delete temp workspace file", ex);
			}

			// restore workspace path
			SettingsManager.getInstance().setWorkspaceFile(originalWorkspaceFile);
			SettingsStore.putSetting(VersionInfo.buildLabel + "_workspace_file", originalWorkspacePath);

			// Schedules the next task now that the current one has run, been disabled or been
			// snoozed.
			scheduleRestart();

			if (restartDialog != null) {
				restartDialog.refreshTaskRows();
			}
		});
	}

	public void snooze(long taskId) {
		applySnooze(taskId, false);
	}

	/**
	 * skip true leaves daily tasks untouched, while one-time tasks are disabled in either case.
	 * The id check also covers findTask returning null.
	 */
	private void applySnooze(long taskId, boolean skip) {
		synchronized (getRestartSettings().getRestartTaskSettingsList()) {
			RestartTaskSettings taskSettings = findTask(taskId);

			if (taskSettings != null && taskSettings.getId() == taskId) {
				// daily tasks are snoozed, one-time tasks are disabled
				if (taskSettings.isEveryDay()) {
					if (!skip) {
						taskSettings.setLastSnoozeTime(System.currentTimeMillis());
					}
				} else {
					taskSettings.setEnabled(false);
				}
			}
		}
	}

	private RestartTaskSettings findTask(long taskId) {
		for (RestartTaskSettings task : getRestartSettings().getRestartTaskSettingsList()) {
			if (task.getId() == taskId) {
				return task;
			}
		}

		return null;
	}

	private RestartSettings getRestartSettings() {
		return SettingsManager.getInstance().getGeneralSettings().getRestartSettings();
	}

	/**
	 * Five minutes: a daily task snoozed within this window is pushed to the next day by
	 * scheduleRestart.
	 */
	private static final int REGULAR_REFRESH_SNOOZE_TIME_MILLIS = 5 * 60 * 1000;

	private boolean isSnoozed(RestartTaskSettings t, long time) {
		// A last snooze time of 0 lies far outside the window for any current clock, so
		// clearSnoozes lifts every snooze.
		if (time - t.getLastSnoozeTime() < REGULAR_REFRESH_SNOOZE_TIME_MILLIS) {
			return true;
		}

		return false;
	}

	public void clearSnoozes() {
		List<RestartTaskSettings> tasks = getRestartSettings().getRestartTaskSettingsList();

		synchronized (tasks) {
			for (RestartTaskSettings task : tasks) {
				task.setLastSnoozeTime(0);
			}
		}
	}

	/**
	 * Lets scheduling resume after an alert: clears the flag and the alert, then schedules the
	 * next task.
	 */
	public synchronized void reset() {
		restartExecuted = false;
		restartTask = null;

		scheduleRestart();
	}

	/**
	 * While set, scheduleRestart returns at once and restarts that need no alert are recorded as
	 * missed.
	 */
	public void setRestartDialog(RefreshScheduleDialog restartDialog) {
		this.restartDialog = restartDialog;
	}

	public void clearRestartDialog() {
		restartDialog = null;
	}

	private File createTempWorkspaceFile() {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

		String dt = format.format(new java.util.Date());

		return BuildFlags.tempDirectory.resolve("temp-" + dt + ".bmw").toFile();
	}

	/**
	 * True when alerts are off or their lead time is zero; in both cases no dialog is shown.
	 */
	private boolean shouldRestartWithoutAlert() {
		RestartSettings restartSettings = getRestartSettings();
		if (!restartSettings.isAlertBeforeRestart()) {
			return true;
		}
		if (restartSettings.getValSpinnerAlertBeforeRestartSeconds() == 0) {
			return true;
		}
		return false;
	}
}
