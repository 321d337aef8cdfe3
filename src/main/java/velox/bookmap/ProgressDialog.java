/*
 * Dialog showing a fixed message, a progress bar and a status line, updatable from any thread.
 * updateProgress stores the newest value and text under the dialog's lock and queues at most one
 * EDT task at a time. That task applies whatever values are current when it runs, so a burst of
 * calls collapses into one screen update. setProgress is a shortcut that formats the fraction as a
 * percentage for the status text.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import velox.common.Utils;

public class ProgressDialog extends BaseDialog {

	private JLabel statusLabel;
	private JProgressBar progressBar;
	/**
	 * True from scheduling until the queued task starts. The task clears it under the same lock,
	 * so a later call schedules a fresh task.
	 */
	private boolean updatePending = false;
	private double progress;
	private String pendingText;

	public ProgressDialog(Frame parent, boolean modal, String messageText) {
		super(parent, modal);

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 300, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		JLabel messageLabel = new JLabel(messageText);
		GridBagConstraints glbc_messageLabel = new GridBagConstraints();
		glbc_messageLabel.insets = new Insets(10, 0, 5, 0);
		glbc_messageLabel.gridx = 0;
		glbc_messageLabel.gridy = 0;
		getContentPane().add(messageLabel, glbc_messageLabel);

		progressBar = new JProgressBar();
		// A range of 0..1000 gives 0.1% resolution for a progress fraction in 0..1.
		progressBar.setMaximum(1000);
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_progressBar.insets = new Insets(0, 10, 5, 10);
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 1;
		getContentPane().add(progressBar, gbc_progressBar);

		statusLabel = new JLabel("  "); // to make it non-empty.
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.insets = new Insets(0, 0, 10, 0);
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 2;
		getContentPane().add(statusLabel, gbc_statusLabel);
		pack();
	}

	public synchronized void setProgress(double progress) {
		// Example: 0.425 shows "42.5%" and sets the bar to 425.
		updateProgress(progress, String.format("%.1f%%", progress * 100));
	}

	public synchronized void updateProgress(double progress, String text) {
		this.progress = progress;
		this.pendingText = text;
		if (!updatePending) {
			updatePending = true;
			// While a task is pending, further calls only overwrite progress and pendingText. The
			// queued task reads them when it runs.
			Utils.runOnEdtSoon(() -> {
				synchronized (ProgressDialog.this) {
					updatePending = false;
					statusLabel.setText(pendingText);
					// The cast truncates, so 0.4259 becomes 425.
					progressBar.setValue((int) (1000 * this.progress));
				}
			});
		}
	}
}
