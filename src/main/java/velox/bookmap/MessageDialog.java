/*
 * Shows messages in a dialog built from a JOptionPane holding a read-only, scrollable text area,
 * and gathers messages that arrive while the dialog is open. Construction and every append run
 * through SwingUtilities.invokeLater, so all dialog work happens on the EDT in submission order.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;

public class MessageDialog {

	JTextArea textArea;
	private JDialog dialog;

	private final Object lock = new Object();
	private boolean messageShowing = false;

	/**
	 * The dialog and text area are created asynchronously, so setModal and isDialogVisible work
	 * only after this queued task has run. Modality comes from the general settings.
	 */
	public MessageDialog(Component parent, int messageType) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Setup scrollpanel containing the error text
				textArea = new JTextArea("Insert your Text here");
				JScrollPane scrollPane = new FittedScrollPane(textArea);
				textArea.setBorder(null);
				scrollPane.setBorder(null);
				textArea.setEditable(false);
				// Set maximum size before scrollpane is activated
				scrollPane.setMaximumSize(new Dimension(1000, 500));

				JPanel panelWithScroll = new JPanel();
				panelWithScroll.setLayout(new BoxLayout(panelWithScroll, BoxLayout.LINE_AXIS));
				panelWithScroll.add(scrollPane, null);

				JOptionPane optionPane = new JOptionPane(panelWithScroll, messageType);

				dialog = optionPane.createDialog(parent, "");
				dialog.setModal(!SettingsManager.getInstance().getGeneralSettings().isDialogsModalityDisabled());

				textArea.setBackground(optionPane.getBackground());

			}
		});
	}

	public void setModal(boolean isModal) {
		this.dialog.setModal(isModal);
	}

	/**
	 * Marks a message as showing and queues the append on the EDT; appends queue after the
	 * construction task.
	 */
	public synchronized void showMessage(ProviderType providerType, String message) {
		Log.debug("Displaying message: " + message);
		synchronized (lock) {
			messageShowing = true;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				appendMessage(providerType, message);
			}
		});
	}

	private void appendMessage(ProviderType providerType, String message) {

		if (providerType != null) {
			String origin = "Platform: " + providerType.toString() + System.lineSeparator();
			message = origin + message;
		}

		// A hidden dialog starts fresh with just this message; an open one gets the message
		// appended below a dashed separator line.
		if (!dialog.isVisible()) {
			textArea.setText(message);
		} else {
			String text = textArea.getText();

			textArea.setText(text + "\r\n-----------------------------------\r\n" + message);
		}

		dialog.revalidate();
		dialog.pack();
		dialog.repaint();
		dialog.setLocationRelativeTo(dialog.getParent());
		// For a modal dialog, setVisible(true) blocks until the user closes it, so messageShowing
		// is reset and the lock notified only after closing. For a non-modal dialog this happens
		// at once.
		if (!dialog.isVisible()) {
			dialog.setVisible(true);
			synchronized (lock) {
				messageShowing = false;
				lock.notify();
			}
		}
	}

	public boolean isDialogVisible() {
		return dialog.isVisible();
	}
}
