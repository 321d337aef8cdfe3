/*
 * Listens to one channel's version-check download into baos and, when it ends, turns the reply
 * into a stored AppVersion. A reply is dropped if it ends with "0 0 0 0", is on the ignore list,
 * or is older than the running build. Errors are always logged and shown to the user only for
 * non-silent checks.
 */
package velox.bookmap;

import java.io.ByteArrayOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

class VersionCheckCallback
    implements FileDownloader.DownloadListener
  {
    final UpdateManager.UpdateChannel channel;
    final ByteArrayOutputStream baos;
    final VersionCheckTask upm;

    VersionCheckCallback(VersionCheckTask task, UpdateManager.UpdateChannel channel, ByteArrayOutputStream baos)
    {
      upm = task;
      this.channel = channel;
      this.baos = baos;
    }

    public void onProgress(long downloaded, long total) {}

    /**
     * The failure is always logged, while the warning dialog appears only for non-silent checks
     * and is posted to the event thread.
     */
    public void onError(Exception e) {
      if (!upm.silent)
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            JOptionPane.showMessageDialog(upm.manager.app.getCurrentInstrument().getFrame(), channel.name() + " version check failed\n" + "Invalid system time?", "Update error", 2);
          }
        });
      Log.warn("version check failed", e);
    }

    public void onEnd() {
      // The bytes are decoded with the platform's default charset.
      String parsed = new String(baos.toByteArray());
      Log.info("Update manager got version string: " + parsed);

      // A reply ending in "0 0 0 0" returns before parsing, so nothing is stored for this channel.
      if (parsed.endsWith("0 0 0 0")) {
        return;
      }
      try { AppVersion version = AppVersion.parse(parsed);
        // Versions in the ignore list, or older than the current build, are dropped without a
        // message.
        if ((SettingsManager.getInstance().getGeneralSettings().getUpdateSettings().getIgnoredVersions().contains(version.source)) || (AppVersion.current().isNewerThan(version)))
          return;
        UpdateManager.INSTANCE.storeVersion(version, channel);
      } catch (Exception e) {
        // The raw reply is logged with the parse error, and a dialog appears only when the check
        // is not silent.
        Log.error("Failed to parse server response: {" + parsed + "}", e);
        if (!upm.silent) {
          JOptionPane.showMessageDialog(upm.manager.app.getCurrentInstrument().getFrame(), channel.name() + " version check failed\n" + "Unable to parse response", "Update error", 2);
        }
      }
    }

    public void onCancelled()
    {
    }
  }
