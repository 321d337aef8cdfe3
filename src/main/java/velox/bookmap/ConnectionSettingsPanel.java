/*
 * Builds the Rithmic connection form: a system combo, a gateway combo and an "Aggregated quotes"
 * checkbox, stacked in one column of the inherited credentials panel. The constructor parses each
 * "system|gateway|Aggregated" or "system|gateway|Full" entry into a per-system, per-gateway map
 * keyed by the aggregated flag, then preselects the values parsed from the existing configuration.
 * Choosing a system refills the gateway combo, and choosing a gateway enables or locks the
 * checkbox. Each change then writes the matching original entry string to the connection. The
 * inherited initializing flag blocks those writes until the constructor has finished.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import velox.common.Utils;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

public class ConnectionSettingsPanel extends ConnectionPanelBase {
    private final JComboBox<String> systemCombo;
    private final JComboBox<String> gatewayCombo;
    private final JCheckBox aggregatedCheckBox;

    /**
     * Keyed by system name; as a TreeMap, its key order is the order in which systems are added to
     * the combo.
     */
    private final TreeMap<String, LicenseIndex> entriesBySystem = new TreeMap<>();

    public ConnectionSettingsPanel() {
        // Passes the first Rithmic configuration as the existing one, so the form opens with that
        // entry selected.
        this(new TradingPlatformConnection(), ConnectionOptions.getRithmicConfigurations(), ConnectionOptions.getRithmicConfigurations()[0]);
    }

    public ConnectionSettingsPanel(TradingPlatformConnection config, String[] entries, String existingConfiguration) {
        super("Rithmic", config, false);
        // Adding the first item to an empty JComboBox selects it and fires its action listener, so
        // applyToConnection must stay blocked until every control is built and filled.
        initializing = true;
        
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
        // Rows 1 and 3 hold the two combos and get a 45 pixel minimum height; rows 0, 2 and 4 size
        // to their label or checkbox.
        gbl_panel.rowHeights = new int[]{0, 45, 0, 45, 0};
        gbl_panel.columnWidths = new int[]{0};
        gbl_panel.columnWeights = new double[]{1.0};
        credentialsPanel.setLayout(gbl_panel);
        
        systemCombo = new JComboBox<String>();

        Utils.setFontSize(systemCombo, 16.0F);
        systemCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onSystemChanged();
            }
        });

        JLabel lblSystem = new JLabel("System:");
        GridBagConstraints gbc_lblSystem = new GridBagConstraints();
        gbc_lblSystem.anchor = GridBagConstraints.WEST;
        gbc_lblSystem.insets = new Insets(15, 0, 5, 0);
        gbc_lblSystem.gridx = 0;
        gbc_lblSystem.gridy = 0;
        credentialsPanel.add(lblSystem, gbc_lblSystem);

        GridBagConstraints gbc_systemCombo = new GridBagConstraints();
        gbc_systemCombo.insets = new Insets(0, 0, 5, 0);
        gbc_systemCombo.fill = GridBagConstraints.BOTH;
        gbc_systemCombo.gridx = 0;
        gbc_systemCombo.gridy = 1;
        credentialsPanel.add(systemCombo, gbc_systemCombo);

        JLabel lblGateway = new JLabel("Gateway:");
        GridBagConstraints gbc_lblGateway = new GridBagConstraints();
        gbc_lblGateway.anchor = GridBagConstraints.WEST;
        gbc_lblGateway.insets = new Insets(15, 0, 5, 0);
        gbc_lblGateway.gridx = 0;
        gbc_lblGateway.gridy = 2;
        credentialsPanel.add(lblGateway, gbc_lblGateway);

        gatewayCombo = new JComboBox<String>();
        Utils.setFontSize(gatewayCombo, 16.0F);
        gatewayCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                onGatewayChanged();
            }
        });
        GridBagConstraints gbc_gatewayCombo = new GridBagConstraints();
        gbc_gatewayCombo.insets = new Insets(0, 0, 5, 0);
        gbc_gatewayCombo.fill = GridBagConstraints.BOTH;
        gbc_gatewayCombo.gridx = 0;
        gbc_gatewayCombo.gridy = 3;
        credentialsPanel.add(gatewayCombo, gbc_gatewayCombo);

        ComboBoxModel<String> gatewayComboModel = gatewayCombo.getModel();

        aggregatedCheckBox = new JCheckBox("Aggregated quotes");
        aggregatedCheckBox.addActionListener(e -> applyToConnection());
        GridBagConstraints gbc_chckbxAggregatedQuotes = new GridBagConstraints();
        gbc_chckbxAggregatedQuotes.anchor = GridBagConstraints.WEST;
        gbc_chckbxAggregatedQuotes.insets = new Insets(15, 0, 5, 0);
        gbc_chckbxAggregatedQuotes.gridx = 0;
        gbc_chckbxAggregatedQuotes.gridy = 4;
        credentialsPanel.add(aggregatedCheckBox, gbc_chckbxAggregatedQuotes);

        // Each entry has the form system|gateway|Aggregated or system|gateway|Full
        for (String entry : entries) {
            // The pipe is escaped because split takes a regex; for example "A|B|Full" gives system
            // "A", gateway "B" and isAggregated false.
            String[] parts = entry.split("\\|");
            String system = parts[0];
            String gateway = parts[1];
            boolean isAggregated = "Aggregated".equals(parts[2]);
            // The assert only runs with assertions enabled; otherwise any third part other than
            // "Aggregated" is stored as the non-aggregated variant.
            assert (isAggregated || "Full".equals(parts[2]));
            entriesBySystem.putIfAbsent(system, new LicenseIndex());
            LicenseIndex siMap = entriesBySystem.get(system);
            siMap.entries.putIfAbsent(gateway, new BoolStringMap());
            BoolStringMap miMap = siMap.entries.get(gateway);
            // A repeated system, gateway and flag combination overwrites the earlier entry, so the
            // last one wins.
            miMap.values.put(isAggregated, entry);
        }

        String initialSystem = null;
        String initialGateway = null;
        Boolean initialAggregated = null;

        if (existingConfiguration != null) {
            String[] parts = existingConfiguration.split("\\|");

            // A configuration without exactly three parts leaves all initial values null, so the
            // first system and gateway that the combos select by themselves stay selected.
            if (parts.length == 3) {
                initialSystem = parts[0];
                initialGateway = parts[1];
                initialAggregated = "Aggregated".equals(parts[2]);
                assert (initialAggregated || "Full".equals(parts[2]));
            }
        }

        for (String system : entriesBySystem.keySet()) {
            systemCombo.addItem(system);

            if (system.equals(initialSystem)) {
                systemCombo.setSelectedItem(system);
            }
        }

        // Called directly so that the gateway list matches the final system even if the selection
        // events above did not rebuild it.
        onSystemChanged();

        // Searches the model after it has been refilled for the chosen system; an unknown saved
        // gateway leaves the first one selected.
        for (int i = 0; i < gatewayComboModel.getSize(); i++) {
            String gateway = gatewayComboModel.getElementAt(i);
            if (gateway.equals(initialGateway)) {
                gatewayCombo.setSelectedIndex(i);
            }
        }

        onGatewayChanged();

        // The saved flag is only applied when both variants exist; otherwise onGatewayChanged has
        // already locked the checkbox to the only variant.
        if (aggregatedCheckBox.isEnabled() && initialAggregated != null) {
            aggregatedCheckBox.setSelected(initialAggregated);
        }

        initializing = false;
    }

    /**
     * Returns the full original entry string for the current system, gateway and checkbox state,
     * the value stored as the connection's configuration.
     */
    public String getSelectedConfig() {
        String system = (String) systemCombo.getSelectedItem();
        String gateway = (String) gatewayCombo.getSelectedItem();
        boolean isAggregated = aggregatedCheckBox.isSelected();

        return entriesBySystem.get(system).entries.get(gateway).values.get(isAggregated);
    }

    /**
     * removeAllItems and addItem fire the gateway listener, which returns early while the gateway
     * combo is empty and otherwise updates the checkbox for the newly selected gateway.
     */
    private void onSystemChanged() {
        String system = (String) systemCombo.getSelectedItem();
        gatewayCombo.removeAllItems();
        entriesBySystem.get(system).entries.keySet().forEach(gwt -> gatewayCombo.addItem(gwt));

        applyToConnection();
    }

    private void onGatewayChanged() {
        String system = (String) systemCombo.getSelectedItem();
        String gateway = (String) gatewayCombo.getSelectedItem();

        // Both combos are empty, or the gateway combo is mid-refill.
        if (system == null || gateway == null) return;

        BoolStringMap miMap = entriesBySystem.get(system).entries.get(gateway);

        TreeMap<Boolean, String> map = miMap.values;

        // Two keys means both Full and Aggregated exist, so the user may choose. With one key the
        // checkbox is disabled and forced to match it; for example, a gateway with only "X|Y|Full"
        // shows an unchecked, disabled box, so getSelectedConfig still finds an entry.
        if (map.size() == 2) {
            aggregatedCheckBox.setEnabled(true);
        } else {
            aggregatedCheckBox.setEnabled(false);
            aggregatedCheckBox.setSelected(map.containsKey(true));
        }

        applyToConnection();
    }

    @Override
    public void applyToConnection() {
        // Skips writes made by listeners while the constructor is still filling the controls.
        if (initializing) return;

        super.applyToConnection();

        connection.setConfiguration(getSelectedConfig());
    }
}
