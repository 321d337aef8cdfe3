/*
 * Modal-style settings dialog that turns confirmation on or off for each order type and toggles
 * dialog modality. The constructor maps each confirmation kind to a check box and lays the boxes
 * out above a None/All button row. Each call to setVisible loads every check box from the shared
 * trading settings and general settings. A user close of the window writes the boxes back through
 * saveSettings. The modality option is read from general settings but written through the owning
 * MainPanel. It is greyed out while the owner reports an active workspace. Nothing is persisted
 * while the dialog stays open.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import velox.config.beans.GeneralTradingSettings;
import velox.config.beans.OrderConfirmations;

public class OrderConfirmationsDialog extends BaseDialog {

	/**
	 * Links each confirmation kind to its check box. The None/All buttons, saveSettings and
	 * setVisible all walk this map, so a new order type needs an entry here to be loaded, saved or
	 * toggled in bulk. Each entry is handled on its own, so the map's iteration order does not
	 * matter.
	 */
	private final Map<OrderConfirmations, JCheckBox> checkBoxes = new ConcurrentHashMap<OrderConfirmations, JCheckBox>();

	private final JCheckBox limitCheckBox = new JCheckBox("Limit Orders");
	private final JCheckBox stopCheckBox = new JCheckBox("Stop Orders");
	private final JCheckBox stopLimitCheckBox = new JCheckBox("Stop/Limit Orders");
	private final JCheckBox ocoCheckBox = new JCheckBox("OCO Orders");
	private final JCheckBox bracketCheckBox = new JCheckBox("Bracket Orders");
	/**
	 * Left out of checkBoxes, so None/All never touch it. saveSettings hands it to the owner
	 * rather than to the trading settings.
	 */
	private final JCheckBox disableModalityCheckBox = new JCheckBox("Disable modality");
	
	private final JButton noneButton = new JButton("None");
	private final JButton allButton = new JButton("All");

	/**
	 * Set once in the constructor. saveSettings uses it to apply modality, and setVisible uses it
	 * to check whether a workspace is active.
	 */
	private MainPanel owner;

	public OrderConfirmationsDialog(MainPanel parent) {
		super(parent.getFrame(), true);

		this.owner = parent;
		JFrame frame = parent.getFrame();

		checkBoxes.put(OrderConfirmations.LMT, limitCheckBox);
		checkBoxes.put(OrderConfirmations.STP, stopCheckBox);
		checkBoxes.put(OrderConfirmations.STP_LMT, stopLimitCheckBox);
		checkBoxes.put(OrderConfirmations.OCO, ocoCheckBox);
		checkBoxes.put(OrderConfirmations.BRACKET, bracketCheckBox);
				
		setTitle("Orders-related dialogs configuration");

		JPanel confirmationPanel = new JPanel();
		confirmationPanel.setLayout(new GridBagLayout());
		
		GridBagLayout detailPanelBagLayout = new GridBagLayout();
		// Two zero-weight columns of 70 px each. Every check box spans both columns with gridwidth
		// 2, while the None and All buttons take one column each on row 5.
		detailPanelBagLayout.columnWeights = new double[]{0.0, 0.0};
		detailPanelBagLayout.columnWidths = new int[]{70, 70};
		JPanel detailPanel = new JPanel(detailPanelBagLayout);
		detailPanel.setBorder(new TitledLineBorder("Order confirmation:", TitledLineBorder.DEFAULT_STYLE));
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();
			// Spanning both columns keeps each check box on its own row. The two buttons below can
			// then split the width.
			bagConstraints.gridwidth = 2;
			bagConstraints.anchor = GridBagConstraints.WEST;
			bagConstraints.insets = new Insets(10, 10, 10, 10);
			bagConstraints.gridx = 0;
			bagConstraints.gridy = 0;

			detailPanel.add(limitCheckBox, bagConstraints);
		}
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();
			bagConstraints.gridwidth = 2;
			bagConstraints.anchor = GridBagConstraints.WEST;
			bagConstraints.insets = new Insets(10, 10, 10, 10);
			bagConstraints.gridx = 0;
			bagConstraints.gridy = 1;

			detailPanel.add(stopCheckBox, bagConstraints);
		}
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();
			bagConstraints.gridwidth = 2;
			bagConstraints.anchor = GridBagConstraints.WEST;
			bagConstraints.insets = new Insets(10, 10, 10, 10);
			bagConstraints.gridx = 0;
			bagConstraints.gridy = 2;

			detailPanel.add(stopLimitCheckBox, bagConstraints);
		}		
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();
			bagConstraints.gridwidth = 2;
			bagConstraints.anchor = GridBagConstraints.WEST;
			bagConstraints.insets = new Insets(10, 10, 10, 10);
			bagConstraints.gridx = 0;
			bagConstraints.gridy = 3;

			detailPanel.add(ocoCheckBox, bagConstraints);
		}
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();
			bagConstraints.gridwidth = 2;
			bagConstraints.anchor = GridBagConstraints.WEST;
			bagConstraints.insets = new Insets(10, 10, 10, 10);
			bagConstraints.gridx = 0;
			bagConstraints.gridy = 4;

			detailPanel.add(bracketCheckBox, bagConstraints);
		}
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = 0;
			// The buttons are added to detailPanel after it is placed here. This still works
			// because layout is only computed when pack runs.
			confirmationPanel.add(detailPanel, gbc);
		}
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();

			bagConstraints.fill = GridBagConstraints.HORIZONTAL;
			// A right inset of 4 here and a left inset of 4 on the All button leave an 8 px gap
			// between the two buttons.
			bagConstraints.insets = new Insets(10, 10, 10, 4);
			bagConstraints.gridx = 0;
			bagConstraints.gridy = 5;
			// Only changes the check boxes on screen; the settings are written when the window is
			// closed.
			noneButton.addActionListener(event -> {
				for (JCheckBox checkBox : checkBoxes.values()) {
					checkBox.setSelected(false);
				}
			});
			detailPanel.add(noneButton, bagConstraints);
		}
		{
			GridBagConstraints bagConstraints = new GridBagConstraints();
			bagConstraints.insets = new Insets(10, 4, 10, 10);

			bagConstraints.fill = GridBagConstraints.HORIZONTAL;
			bagConstraints.gridx = 1;
			bagConstraints.gridy = 5;
			allButton.addActionListener(event -> {
				for (JCheckBox checkBox : checkBoxes.values()) {
					checkBox.setSelected(true);
				}
			});
			detailPanel.add(allButton, bagConstraints);

		}		
		JPanel globalOptionPanel = new JPanel();
		globalOptionPanel.add(disableModalityCheckBox);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints bagConstraints = new GridBagConstraints();
		mainPanel.add(confirmationPanel, bagConstraints);
		bagConstraints.gridx++;
		mainPanel.add(globalOptionPanel, bagConstraints);		
		getContentPane().add(mainPanel);
		// pack runs before setLocationRelativeTo so that centering uses the dialog's final size.
		pack();
		setResizable(false);
		setLocationRelativeTo(frame);

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				// windowClosing fires when the user closes the window. A plain setVisible(false)
				// from code does not save.
				saveSettings();
			}
		});
	}
	
	private void saveSettings() {
		// Fetches the settings at save time, so it writes into whatever settings object the
		// manager currently holds.
		GeneralTradingSettings generalTradingSettings = SettingsManager.getInstance().getGeneralSettings().getTradingSettings();
		// Every mapped kind is written, checked ones enabled and the rest disabled, not only those
		// the user changed.
		checkBoxes.forEach((k, v) -> {
			if(v.isSelected()) {
				generalTradingSettings.enableOrderConfirmation(k);
			} else {
				generalTradingSettings.disableOrderConfirmation(k);
			}
		});		
		// Sent even when the box was disabled for an active workspace. In that case it passes back
		// the value loaded in setVisible.
		owner.setModalityDisabled(disableModalityCheckBox.isSelected());
	}
		
	@Override
	public void setVisible(boolean visible) {
		GeneralTradingSettings generalTradingSettings = SettingsManager.getInstance().getGeneralSettings().getTradingSettings();
		checkBoxes.forEach((k, v) -> v.setSelected(generalTradingSettings.isOrderConfirmationEnabled(k)));
		disableModalityCheckBox.setSelected(SettingsManager.getInstance().getGeneralSettings().isDialogsModalityDisabled());
		// Blocks editing modality while the owner reports an active workspace.
		disableModalityCheckBox.setEnabled(!owner.isWorkspaceActive());
		super.setVisible(visible);
	}
}
