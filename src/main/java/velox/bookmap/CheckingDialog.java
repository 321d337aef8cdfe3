/*
 * Small modal window that shows which channel is being checked; VersionCheckTask sets its text
 * through showChecking and shows or hides it on the event thread.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CheckingDialog extends BaseDialog {
	private JLabel statusLabel = new JLabel();
	private final JPanel contentPanel = new JPanel();

	public CheckingDialog(Frame owner, boolean modal) {
		super(owner, modal);
		this.setBounds(100, 100, 373, 134);
		getContentPane().setLayout(new BorderLayout());
		this.contentPanel.setLayout(new FlowLayout());
		this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(this.contentPanel, "Center");

		this.contentPanel.add(this.statusLabel);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, "South");
		JButton cancelButton = new JButton("Cancel");
		// Cancel only hides the window; nothing in this class stops a check that is running.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CheckingDialog.this.setVisible(false);
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}

	/**
	 * The label text is inserted as given, so "beta" gives "Checking for beta updates...".
	 */
	public void showChecking(String channel) {
		this.statusLabel.setText("Checking for " + channel + " updates...");
	}
}
