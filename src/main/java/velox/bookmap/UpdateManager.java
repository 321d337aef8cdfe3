/*
 * Entry point for update checks: on macOS the work goes to MacUpdater, and elsewhere the singleton
 * takes the app and picks a channel from the settings. runChecks clears earlier results and starts
 * a VersionCheckTask thread. That thread queries each channel, stores accepted versions through
 * storeVersion, and ends with showResults. showResults opens AvailableUpdatesDialog with a
 * listener that starts the download or edits the ignore list. The static installer methods create,
 * record and delete the temporary installer file.
 */
package velox.bookmap;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.common.Utils;
import velox.config.beans.UpdateSettings;

public class UpdateManager {
 /**
  * Set by checkAndNotify before each non-Mac check; the dialogs use its current instrument frame
  * as their owner.
  */
 BookmapApi app;

	static final UpdateManager INSTANCE = new UpdateManager();

	public enum UpdateChannel {
		FIX("fix"), 
  PRODUCTION("stable"), 
  BETA("beta");

  private String label;

		UpdateChannel(String label) {
   this.label = label;
		}

		public String getLabel() {
			return this.label;
		}
	}

	/**
	 * Results of the latest check, keyed by channel: runChecks clears the map, storeVersion fills
	 * it, and it is passed by reference to AvailableUpdatesDialog.
	 */
	private Map<UpdateChannel, AppVersion> versions = new HashMap<UpdateChannel, AppVersion>();
	private Thread updateThread = null;

	public void checkForUpdates(boolean silent) {
		UpdateChannel channel = INSTANCE.getUpdateChannel();
		runChecks(silent, channel);
		app.setSoundEnabled(silent);
	}

	/**
	 * Builds the version query for one channel. Locale.US keeps a decimal point in the stability
	 * score, so 0.5 becomes 0.500, and the same time in seconds is both sent and passed to
	 * Utils.computeToken for the signature.
	 */
	FileDownloader buildCheckRequest(UpdateChannel channel, AppVersion current) {
		UpdateSettings us = SettingsManager.getInstance().getGeneralSettings().getUpdateSettings();
  double stabilityScore = us.getStabilityScore();
  long timestamp = System.currentTimeMillis() / 1000L;
		String url = String.format(Locale.US,
    "https://updates.example/api/v1/update/update_client.php?stability=%.3f&type=%s&update=%s&major=%d&minor1=%d&minor2=%d&build=%d&lkey=%s&time=%d&signature=%s",
    stabilityScore,
    SettingsStore.getProperty("update_type"),
    channel.getLabel(),
    current.major,
    current.minor,
    current.patch,
    current.build,
    FeatureFlags.licenseKey,
    timestamp,
    Utils.computeToken(timestamp));
		return FileDownloader.create(url);
	}

	/**
	 * The beta flag is sent as 1 or 0; it uses the same timestamp and signature scheme as the
	 * check request.
	 */
	static FileDownloader buildDownloadRequest(AppVersion version) {
		long timestamp = System.currentTimeMillis() / 1000L;
		String url = String.format(Locale.US,
    "https://updates.example/api/v1/update/download_client.php?type=%s&major=%d&minor1=%d&minor2=%d&build=%d&beta=%s&lkey=%s&time=%d&signature=%s",

    SettingsStore.getProperty("update_type"),
    version.major,
    version.minor,
    version.patch,
    version.build,
    version.beta ? "1" : "0",
    FeatureFlags.licenseKey,
    Long.valueOf(timestamp),
    Utils.computeToken(timestamp));
		return FileDownloader.create(url);
	}

 private void runChecks(boolean silent, UpdateChannel channel) {
  versions.clear();
  AtomicReference<CheckingDialog> checkingDialog = new AtomicReference<>();
  // The dialog is built on the event thread; this request is queued before the thread starts, so
  // every later invokeLater from VersionCheckTask runs after it and finds the reference set.
  SwingUtilities.invokeLater(() -> checkingDialog.set(new CheckingDialog(app.getCurrentInstrument().getFrame(), true)));
  updateThread = Utils.newThread(new VersionCheckTask(this, channel, silent, checkingDialog));
  updateThread.start();
 }

	public static void checkAndNotify(boolean silent, BookmapApi app) {
		if (SystemUtils.IS_OS_MAC) {
			MacUpdater.checkMacUpdate(silent, app);
		} else {
   UpdateManager updateManager = UpdateManager.INSTANCE;
   updateManager.app = app;
			updateManager.checkForUpdates(silent);
		}
	}

 /**
  * FIX is never returned here but is still checked, because VersionCheckTask loops from ordinal 0:
  * PRODUCTION covers FIX and PRODUCTION, and BETA covers all three.
  */
 private synchronized UpdateChannel getUpdateChannel() {
  UpdateSettings us = SettingsManager.getInstance().getGeneralSettings().getUpdateSettings();
  UpdateChannel result = us.isUpdateStableToBeta() ? UpdateChannel.BETA : UpdateChannel.PRODUCTION;
  if (VersionInfo.beta)
   result = UpdateChannel.BETA;
  return result;
 }

	void storeVersion(AppVersion version, UpdateChannel channel) {
		// updateAvailable is used as the "selected" flag in AvailableUpdatesDialog, so a FIX result starts
		// preselected and other channels start unselected.
		version.updateAvailable = channel == UpdateChannel.FIX;
		this.versions.put(channel, version);
	}

 /**
  * Runs on the check thread, so every dialog is handed to the event thread.
  */
 final void showResults(boolean silent) {
  if (this.versions.isEmpty()) {
   Log.info("No versions to update.");
   if (!silent)
    SwingUtilities.invokeLater(new Runnable() {
     public void run() {
      JOptionPane.showMessageDialog(
        app.getCurrentInstrument().getFrame(),
        "You already have the most recent version available with current update settings",
        "Version check", JOptionPane.INFORMATION_MESSAGE);
     }
    });
   return;
  }
  // AvailableUpdatesDialog gets this same map and changes the flags on these AppVersion objects, so
  // onUpdate reads the user's row choice from them.
  AvailableUpdatesDialog.UpdateListener l = new AvailableUpdatesDialog.UpdateListener() {
   public void onUpdate(UpdateManager.UpdateChannel channel) {
    UpdateDialog updateDialog = new UpdateDialog(app.getCurrentInstrument().getFrame(), app);
    AppVersion c = versions.get(channel);
    updateDialog.startDownload(c);
   }

   // Adds or removes the version's source string in the saved ignore list, which
   // VersionCheckCallback checks to skip that version on later checks.
   public void onIgnoreChanged(UpdateManager.UpdateChannel channel, boolean ignored) {
    ArrayList ignoredVersions = SettingsManager.getInstance().getGeneralSettings().getUpdateSettings().getIgnoredVersions();
    AppVersion c = versions.get(channel);
    if (ignored) {
     ignoredVersions.add(c.source);
    } else {
     ignoredVersions.remove(c.source);
    }
   }

   public void onClose() {
   }
  };
  SwingUtilities.invokeLater(() -> new AvailableUpdatesDialog(app.getCurrentInstrument().getFrame(), true, versions, l).setVisible(true));
 }

	/**
	 * Removes the previous installer, then names a new one in the temp directory using the nano
	 * clock and records its path, so deleteInstaller can remove it on the next startup or call.
	 */
	public static synchronized File createInstallerFile() {
  deleteInstaller();
  Path path = Paths.get(System.getProperty("java.io.tmpdir"))
    .resolve("marketlens_install_" + NanoClock.currentTimeNanos() + ".exe");
  SettingsManager.getInstance().getGeneralSettings().getUpdateSettings()
    .setInstallerPath(path.toFile().getAbsolutePath());
  return path.toFile();
	}

	public static void deleteInstaller() {
  String path = SettingsManager.getInstance().getGeneralSettings().getUpdateSettings().getInstallerPath();
  // The stored path is cleared only when the delete succeeds; if the file is missing or cannot be
  // deleted, the path stays set.
  if ((path != null) && (new File(path).delete()))
   SettingsManager.getInstance().getGeneralSettings().getUpdateSettings().setInstallerPath(null);
	}

	public static void checkOnStartup(BookmapApi app) {
		deleteInstaller();
		checkAndNotify(true, app);
	}
}
