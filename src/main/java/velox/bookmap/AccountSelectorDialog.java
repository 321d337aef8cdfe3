/*
 * Dialog that lists the given account names and records the row the user picks. The constructor
 * builds the layout, backs the list with the caller's array and wires OK, Cancel and double-click.
 * Once the dialog hides itself, the caller reads selectedIndex. Cancel or a disabled Cancel button
 * decides whether leaving without a choice is possible.
 */
package velox.bookmap;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class AccountSelectorDialog extends BaseDialog {
	
	final String[] accounts;
	/**
	 * Stays -1 unless OK is pressed. OK with no row selected also yields -1, since JList reports
	 * -1 for an empty selection.
	 */
	public int selectedIndex = -1;
	private JButton cancelButton;
	private JButton okButton;
	private JLabel messageLabel;
	private JList accountList;
	private JScrollPane listScroll;

	public AccountSelectorDialog(Frame parent, String[] accounts, boolean cancelEnabled) {
		super(parent, true);
		this.accounts = accounts;
		initComponents();
		setResizable(false);

		setTitle("Account selector");
		setLocationRelativeTo(parent);

		accountList.setModel(new AbstractListModel() {
			@Override
			public int getSize() {
				return accounts.length;
			}

			@Override
			public Object getElementAt(int index) {
				return accounts[index];
			}
		});

		accountList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first row so that pressing OK or Enter at once picks it.
		accountList.setSelectedIndex(0);

		accountList.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				// A double-click acts like OK. Popup-trigger clicks are ignored.
				if (!evt.isPopupTrigger() && evt.getClickCount() == 2) {
					okButton.doClick(0);
				}
			}
		});

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		// With cancel disabled, the user cannot leave without choosing an account.
		cancelButton.setEnabled(cancelEnabled);

		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				selectedIndex = accountList.getSelectedIndex();
				setVisible(false);
			}
		});

		this.getRootPane().setDefaultButton(okButton);

		// Replaces the DISPOSE_ON_CLOSE set in initComponents, so closing the window does nothing
		// and only the buttons hide the dialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	private void initComponents() {
		listScroll = new JScrollPane();
		accountList = new JList();
		messageLabel = new JLabel();
		okButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		listScroll.setViewportView(accountList);

		messageLabel.setText("Please select an account:");

		okButton.setText("OK");

		cancelButton.setText("Cancel");

		Container contentPane = getContentPane();
		contentPane.setLayout(new java.awt.GridBagLayout());

		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
		// Label and list span both columns. Only the list gets vertical weight, so it takes any
		// extra height while the two buttons share the bottom row.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;

		contentPane.add(messageLabel, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.weighty = 1;
		contentPane.add(listScroll, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
		contentPane.add(okButton, gridBagConstraints);

		gridBagConstraints.gridx++;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		contentPane.add(cancelButton, gridBagConstraints);

		pack();
	}

}
