/*
 * Runs the update download on a worker thread and reacts to its listener. The dialog is shown only
 * after a download request and the target file exist. The outcome then goes to the Swing event
 * thread: an end starts the installer and exits, an error shows a message, and a cancel only
 * closes the dialog. showFailure is shared by the early checks and the error callback.
 */
package velox.bookmap;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.common.Utils;

/**
 * Downloads the installer of the chosen version with a progress bar, then starts it and closes
 * the program. A failed or cancelled download is reported and leaves the program running.
 */
public class UpdateDialog extends ProgressDialog {

    private final Frame owner;
    private final BookmapApi app;

    public UpdateDialog(Frame owner, BookmapApi app) {
        super(owner, false, "Downloading update...");
        this.owner = owner;
        this.app = app;
        setTitle("Update");
        setLocationRelativeTo(owner);
    }

    public void startDownload(AppVersion version) {
        FileDownloader request = UpdateManager.buildDownloadRequest(version);
        // A null request is reported before the dialog is ever shown, so no thread or file stream
        // is created.
        if (request == null) {
            showFailure("Invalid download address");
            return;
        }
        File installer = UpdateManager.createInstallerFile();
        setVisible(true);
        // The blocking download runs off the Swing event thread, so the dialog stays responsive
        // and can show progress.
        Utils.newThread(() -> {
            FileOutputStream out;
            try {
                out = new FileOutputStream(installer);
            } catch (IOException e) {
                Log.error("Can't create installer file", e);
                showFailure(e.getMessage());
                return;
            }
            request.download(new FileDownloader.DownloadListener() {
                @Override
                public void onError(Exception e) {
                    Log.error("Update download failed", e);
                    showFailure(e.getMessage());
                }

                @Override
                public void onEnd() {
                    // On the event thread the dialog is disposed first; the program exits only
                    // after the installer process has started, and a start failure leaves it
                    // running with an error message.
                    SwingUtilities.invokeLater(() -> {
                        dispose();
                        try {
                            new ProcessBuilder(installer.getAbsolutePath()).start();
                            app.exit();
                        } catch (IOException e) {
                            Log.error("Can't start installer", e);
                            JOptionPane.showMessageDialog(owner, "Failed to start the installer:\n" + e.getMessage(),
                                    "Update", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }

                @Override
                public void onProgress(long progress, long fileLength) {
                    // Progress is a fraction of the file length, e.g. 250 of 1000 bytes gives
                    // 0.25.
                    setProgress((double) progress / fileLength);
                }

                @Override
                public void onCancelled() {
                    SwingUtilities.invokeLater(UpdateDialog.this::dispose);
                }
            }, out);
        }).start();
    }

    private void showFailure(String reason) {
        // Called from the worker thread and the listener as well as from startDownload, so
        // disposal and the message box are always queued onto the event thread.
        SwingUtilities.invokeLater(() -> {
            dispose();
            JOptionPane.showMessageDialog(owner, "Failed to download the update:\n" + reason, "Update",
                    JOptionPane.ERROR_MESSAGE);
        });
    }
}
