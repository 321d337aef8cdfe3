/*
 * Runs on the update thread, querying each channel in turn with a request built by UpdateManager
 * and a VersionCheckCallback that writes into a fresh buffer. It then asks the manager to show the
 * results.
 */
package velox.bookmap;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

class VersionCheckTask
  implements Runnable {
	AppVersion currentVersion;
	final UpdateManager.UpdateChannel channel;
	final boolean silent;
 final AtomicReference<CheckingDialog> checkingDialog;
 final UpdateManager manager;

 VersionCheckTask(UpdateManager manager, UpdateManager.UpdateChannel channel, boolean silent, AtomicReference<CheckingDialog> checkingDialog) {
  this.manager = manager;
  this.channel = channel;
		this.silent = silent;
  this.checkingDialog = checkingDialog;
  currentVersion = AppVersion.current();
	}

	@Override
 public void run() {
  // checks every channel up to and including the configured one
  for (int result = 0; result <= channel.ordinal(); result++) {

   // Shadows the field: this is the channel being queried now, while the field only marks where
   // the loop stops.
   final UpdateManager.UpdateChannel channel = UpdateManager.UpdateChannel.values()[result];
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The checking dialog is shown only for non-silent checks, but a request to hide it is
			// queued on every pass.
			if (!silent)
				SwingUtilities.invokeLater(() -> {
					checkingDialog.get().showChecking(channel.getLabel());
					checkingDialog.get().setVisible(true);
				});

   FileDownloader currentRequest = manager.buildCheckRequest(channel, currentVersion);
   currentRequest.download(new VersionCheckCallback(this, channel, stream), stream);
   SwingUtilities.invokeLater(() -> checkingDialog.get().setVisible(false));
		}
  // Shows whatever storeVersion has placed in the manager's versions map by this point.
  manager.showResults(silent);
	}
}
