/*
 * Edits the map of trading-platform connections held in general settings. A sorted name list on
 * the left drives an editor on the right, made of a platform combo, a name field and a config
 * panel rebuilt for the selected connection's provider type. Every selection change runs
 * updateRemoveButtonState and updateConfigPanel. Each add, remove or rename writes to the map
 * first and then calls refreshConnectionList, which rebuilds the list and reselects an entry. Two
 * flags stop these paths from feeding back into each other. Connections named by
 * LockedConnectionSource can be viewed but not renamed, retyped or removed.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import velox.api.layer1.data.ProviderType;
import velox.common.Utils;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

public class ConnectionsDialog extends BaseDialog {

    /**
     * Queried on every selection change rather than read once, so the locked set can differ
     * between calls while the dialog is open.
     */
    private final LockedConnectionSource lockedSource;

    /**
     * Its text becomes the selected connection's key in the connections map, unless another
     * connection already uses that text.
     */
    private IconTextFieldPanel connectionNameField = new IconTextFieldPanel(new JTextField());

    private JLabel specifyLabel;

    private JLabel platformLabel;

    private JComboBox platformCombo;

    private JLabel nameLabel;

    private JList connectionList;

    private JButton removeButton;

    private JButton addButton;

    private JButton platformsButton;

    /**
     * Emptied on each updateConfigPanel call; it then holds exactly one provider-specific panel,
     * or nothing when no connection is selected.
     */
    private JPanel configPanel;

    /**
     * True only while updateConfigPanel fills the combo and name field in code, so their listeners
     * skip those changes instead of renaming the connection again.
     */
    private boolean updatingConfig = false;

    /**
     * True only while a typed name is being applied; it makes updateConfigPanel return at once, so
     * the refresh caused by the rename does not overwrite the text field being typed in or rebuild
     * the config panel.
     */
    private boolean nameChanging = false;

    /**
     * Builds every widget, starts with the editor disabled, then fills the list and selects its
     * first connection, if there is one.
     */
    public ConnectionsDialog(LockedConnectionSource lockedSource, JFrame frame, boolean modal, boolean positionToMouse) {
        super(frame, modal, positionToMouse);

        this.lockedSource = lockedSource;

        setTitle("Connectivity configuration");

        setName("connections-dialog");

        // Columns 0 and 1 hold the connection list and its buttons, and columns 2 to 6 hold the
        // editor. Columns 3 and 5 and row 5, where the config panel sits, take the spare space.
        // The trailing MIN_VALUE entries are the usual GridBagLayout filler.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 10, 10, 0, 0, 0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[] {0, 0, 45, 0, 45, 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);

        JLabel labelApiKeys = new JLabel("Your connections:");
        Utils.setFontSize(labelApiKeys, 16f);
        GridBagConstraints gbc_labelApiKeys = new GridBagConstraints();
        gbc_labelApiKeys.anchor = GridBagConstraints.WEST;
        gbc_labelApiKeys.gridwidth = 2;
        gbc_labelApiKeys.insets = new Insets(20, 20, 5, 5);
        gbc_labelApiKeys.gridx = 0;
        gbc_labelApiKeys.gridy = 0;
        getContentPane().add(labelApiKeys, gbc_labelApiKeys);

        specifyLabel = new JLabel("Specify platform and name for new connection:");
        Utils.setFontSize(specifyLabel, 16f);
        GridBagConstraints gbc_specifyLabel = new GridBagConstraints();
        gbc_specifyLabel.anchor = GridBagConstraints.WEST;
        gbc_specifyLabel.gridwidth = 5;
        gbc_specifyLabel.insets = new Insets(20, 20, 5, 0);
        gbc_specifyLabel.gridx = 2;
        gbc_specifyLabel.gridy = 0;
        getContentPane().add(specifyLabel, gbc_specifyLabel);

        platformLabel = new JLabel("Platform:");
        GridBagConstraints gbc_platformLabel = new GridBagConstraints();
        gbc_platformLabel.gridwidth = 5;
        gbc_platformLabel.insets = new Insets(10, 20, 5, 0);
        gbc_platformLabel.anchor = GridBagConstraints.WEST;
        gbc_platformLabel.gridx = 2;
        gbc_platformLabel.gridy = 1;
        getContentPane().add(platformLabel, gbc_platformLabel);

        JPanel panelKeys = new JPanel();
        GridBagConstraints gbc_panelKeys = new GridBagConstraints();
        gbc_panelKeys.gridwidth = 2;
        gbc_panelKeys.gridheight = 5;
        gbc_panelKeys.insets = new Insets(5, 20, 5, 5);
        gbc_panelKeys.fill = GridBagConstraints.BOTH;
        gbc_panelKeys.gridx = 0;
        gbc_panelKeys.gridy = 1;
        getContentPane().add(panelKeys, gbc_panelKeys);
        GridBagLayout gbl_panelKeys = new GridBagLayout();
        gbl_panelKeys.columnWidths = new int[] { 33, 0};
        gbl_panelKeys.rowHeights = new int[] { 20, 0};
        gbl_panelKeys.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_panelKeys.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
        panelKeys.setLayout(gbl_panelKeys);

        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 0;
        panelKeys.add(scrollPane, gbc_scrollPane);

        connectionList = new JList();
        connectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        connectionList.setModel(new DefaultListModel());
        // Selections made in code by refreshConnectionList also arrive here, so every refresh also
        // updates the remove button and rebuilds the editor.
        connectionList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateRemoveButtonState();
                updateConfigPanel();
            }
        });
        Utils.setFontSize(connectionList, 16f);
        scrollPane.setViewportView(connectionList);

        platformCombo = new JComboBox();
        platformCombo.setName("platform-combo-box");
        platformCombo.addActionListener(actionEvent -> {
            // setSelectedItem inside updateConfigPanel also fires this listener; the flag keeps
            // that from counting as a user choice.
            if (updatingConfig) {
                return;
            }

            // The combo is enabled only while a connection is selected, so a selected connection
            // exists here. Changing the type also renames the connection to a fresh default name
            // for the new type, and the refresh caused by the rename builds the config panel for
            // that type.
            ProviderType newType = (ProviderType) platformCombo.getSelectedItem();
            getSelectedConnection().setProviderType(newType);
            renameSelectedConnection(generateConnectionName(newType));
        });
        platformCombo.setModel(new DefaultComboBoxModel(getLiveProviderTypes()));
        Utils.setFontSize(platformCombo, 16f);
        GridBagConstraints gbc_platformCombo = new GridBagConstraints();
        gbc_platformCombo.gridwidth = 5;
        gbc_platformCombo.insets = new Insets(0, 20, 10, 25);
        gbc_platformCombo.fill = GridBagConstraints.BOTH;
        gbc_platformCombo.gridx = 2;
        gbc_platformCombo.gridy = 2;
        getContentPane().add(platformCombo, gbc_platformCombo);

        nameLabel = new JLabel("Connection name:");
        GridBagConstraints gbc_nameLabel = new GridBagConstraints();
        gbc_nameLabel.gridwidth = 5;
        gbc_nameLabel.insets = new Insets(0, 20, 5, 0);
        gbc_nameLabel.anchor = GridBagConstraints.WEST;
        gbc_nameLabel.gridx = 2;
        gbc_nameLabel.gridy = 3;
        getContentPane().add(nameLabel, gbc_nameLabel);

        connectionNameField.setIconTooltip("Name matches already existing connection. Please choose a different one.");
        connectionNameField.setName("connection-name-text-field");
        connectionNameField.addChangeCallback(() -> {
            // Same guard as the combo: text set by updateConfigPanel must not be treated as a
            // rename.
            if (updatingConfig) {
                return;
            }

            // The rename runs later on the event thread, after this callback has returned.
            SwingUtilities.invokeLater(() -> {
                String name = connectionNameField.getText();
                // A hit on a name other than the selected connection's own means some other
                // connection already uses the typed name.
                if (getConnections().containsKey(name) && !name.equals(getSelectedName())) {
                    connectionNameField.setIcon(BookmapUiDefaults.warningIcon);
                    // The fallback key comes from the provider type, not from the typed text. For
                    // example, with keys "A" and "My" (type T) and "My" selected, typing "A"
                    // stores the connection under "T", while the field still shows "A" with the
                    // warning icon.
                    name = generateConnectionName(getSelectedConnection().getProviderType());
                } else {
                    connectionNameField.setIcon((Icon) null);
                }

                // The flag spans the whole rename, so the list refresh it causes leaves the field
                // text and the config panel alone.
                nameChanging = true;
                renameSelectedConnection(name);
                nameChanging = false;
            });
        });
        GridBagConstraints gbc_connectionName = new GridBagConstraints();
        gbc_connectionName.gridwidth = 5;
        gbc_connectionName.insets = new Insets(0, 20, 15, 25);
        gbc_connectionName.fill = GridBagConstraints.BOTH;
        gbc_connectionName.gridx = 2;
        gbc_connectionName.gridy = 4;
        getContentPane().add(connectionNameField, gbc_connectionName);
        connectionNameField.textField.setColumns(10);

        configPanel = new JPanel();
        GridBagConstraints gbc_configPanel = new GridBagConstraints();
        gbc_configPanel.gridwidth = 5;
        gbc_configPanel.insets = new Insets(0, 0, 5, 0);
        gbc_configPanel.fill = GridBagConstraints.BOTH;
        gbc_configPanel.gridx = 2;
        gbc_configPanel.gridy = 5;
        getContentPane().add(configPanel, gbc_configPanel);
        configPanel.setLayout(new BorderLayout(0, 0));

        addButton = new JButton("ADD CONNECTION");
        addButton.setName("add-connection-button");
        addButton.addActionListener((e) -> {
            // Only the first unconfigured entry in the map's iteration order is offered.
            Optional<Map.Entry<String, TradingPlatformConnection>> unconfiguredConnection =
                getConnections().entrySet().stream().filter(entry -> !entry.getValue().isConfigured()).findFirst();
            String reuseSelectedForAddOrRemove = null;
            if (unconfiguredConnection.isPresent()) {
                String unconfiguredName = unconfiguredConnection.get().getKey();
                velox.common.DialogChoice r = Utils.showOptionDialog(ConnectionsDialog.this, "Unconfigured connection detected", new StringBuilder()
                        .append("You have an unconfigured connection \"").append(unconfiguredName).append("\" . \n")
                        .append("Do you really want to create another connection, \n")
                        .append("or do you want to finish configuring existing one instead?").toString(), JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_CANCEL_OPTION, new velox.common.DialogChoice[] { velox.common.DialogChoice.CONFIGURE_EXISTING, velox.common.DialogChoice.CREATE_NEW, velox.common.DialogChoice.CANCEL },
                        velox.common.DialogChoice.CONFIGURE_EXISTING);
                // Closing the option dialog without choosing gives null, which is handled the same
                // as cancel.
                if (r == velox.common.DialogChoice.CANCEL || r == null) {
                    return;
                } else if (r == velox.common.DialogChoice.CONFIGURE_EXISTING) {
                    // Nothing new is created; the existing unconfigured connection is selected and
                    // its editor opens.
                    reuseSelectedForAddOrRemove = unconfiguredName;
                } else if (r == velox.common.DialogChoice.CREATE_NEW) {
                    reuseSelectedForAddOrRemove = null;
                } else {
                    throw new RuntimeException("Unexpected dialog option " + r);
                }
            } else {
                reuseSelectedForAddOrRemove = null;
            }

            if (reuseSelectedForAddOrRemove != null) {
                refreshConnectionList(reuseSelectedForAddOrRemove);
            } else {
                TradingPlatformConnection newConnection = new TradingPlatformConnection();
                // This is the first type in getLiveProviderTypes' order, so Rithmic whenever it is
                // live. At least one live type must exist for index 0 to be valid.
                ProviderType firstProvider = getLiveProviderTypes()[0];
                newConnection.setProviderType(firstProvider);
                // The name is generated before the put, so it cannot collide with a key that
                // already exists.
                String newConnectionName = generateConnectionName(firstProvider);
                getConnections().put(newConnectionName, newConnection);
                refreshConnectionList(newConnectionName);
            }
        });
        Utils.setFontSize(addButton, 16f);
        GridBagConstraints gbc_addButton = new GridBagConstraints();
        gbc_addButton.insets = new Insets(0, 20, 10, 5);
        gbc_addButton.gridx = 0;
        gbc_addButton.gridy = 6;
        getContentPane().add(addButton, gbc_addButton);

        removeButton = new JButton("REMOVE CONNECTION");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is enabled only when a row is selected and that row is not locked, so
                // this index points at a real row.
                int index = connectionList.getSelectedIndex();
                String name = (String) ((DefaultListModel) connectionList.getModel()).getElementAt(index);
                getConnections().remove(name);
                // Passing null makes the refresh select the first remaining row, or no row when
                // the map is now empty.
                refreshConnectionList(null);
            }
        });
        Utils.setFontSize(removeButton, 16f);
        GridBagConstraints gbc_removeButton = new GridBagConstraints();
        gbc_removeButton.anchor = GridBagConstraints.EAST;
        gbc_removeButton.insets = new Insets(10, 0, 20, 5);
        gbc_removeButton.gridx = 1;
        gbc_removeButton.gridy = 6;
        getContentPane().add(removeButton, gbc_removeButton);

        JButton okButton = new JButton("OK");
        okButton.setName("ok-button");
        okButton.addActionListener((e) -> {
            // Every edit is written to the connections map as it is made, so OK only hides the
            // dialog; no save step runs here.
            ConnectionsDialog.this.setVisible(false);
        });
        Utils.setFontSize(okButton, 16f);

        platformsButton = new JButton("ADD/REMOVE PLATFORMS");
        platformsButton.addActionListener((e) -> {
            // Opens the plugin manager over the owning frame.
            PluginCatalog.getPluginStore().showManager(frame);
        });
        Utils.setFontSize(platformsButton, 16f);
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(0, 0, 10, 0);
        g.gridx = 4;
        g.gridy = 6;
        getContentPane().add(platformsButton, g);

        GridBagConstraints gbc_okButton = new GridBagConstraints();
        gbc_okButton.insets = new Insets(0, 0, 10, 25);
        gbc_okButton.gridx = 6;
        gbc_okButton.gridy = 6;
        getContentPane().add(okButton, gbc_okButton);

        // No row is selected yet, so this leaves removal disabled until refreshConnectionList
        // selects one.
        updateRemoveButtonState();

        setSize(new Dimension(840, 740));
        setResizable(false);

        // The refresh below turns these fields back on only if it selects a connection.
        setConfigFieldsEnabled(false);

        refreshConnectionList(null);
    }

    /**
     * Removal is off when no row is selected or when the selected name is in the locked set.
     */
    private void updateRemoveButtonState() {
        boolean disableRemove = false;
        int index = connectionList.getSelectedIndex();

        if (index == -1) {
            disableRemove = true;
        } else if (lockedSource.getLockedConnectionNames().contains(connectionList.getSelectedValue())) {
            disableRemove = true;
        }

        removeButton.setEnabled(!disableRemove);
    }

    /**
     * Removing before putting keeps the entry when newName equals the current name; in the other
     * order the put would be undone by the remove. The refresh then reselects the entry under its
     * new key.
     */
    private void renameSelectedConnection(String newName) {
        TradingPlatformConnection selectedConnection = getSelectedConnection();
        String name = getSelectedName();

        Map<String, TradingPlatformConnection> connections = getConnections();
        connections.remove(name);
        connections.put(newName, selectedConnection);
        refreshConnectionList(newName);
    }

    /**
     * Returns the type's string when it is free; otherwise returns the first free "name(n)",
     * counting n from 1. With "T" and "T(1)" taken, the loop tries "T(1)" and then returns "T(2)".
     * The selected connection's own current key counts as taken.
     */
    private String generateConnectionName(ProviderType newType) {
        Map<String, TradingPlatformConnection> connections = getConnections();
        int suffix = 1;
        String connectionName = newType.toString();
        while (connections.containsKey(connectionName)) {
            connectionName = newType.toString() + "(" + suffix++ + ")";
        }

        return connectionName;
    }

    /**
     * Fills the name field and combo from the selected entry, then adds the one panel that matches
     * its state: a locked notice for locked names, otherwise a panel chosen by provider type. The
     * final else builds a generic panel for every remaining type.
     */
    protected void updateConfigPanel() {
        if (nameChanging) {
            return;
        }
        // The combo and name listeners ignore every change made from here until the flag is
        // cleared at the end.
        updatingConfig = true;

        String name = getSelectedName();
        configPanel.removeAll();

        if (name == null) {
            setConfigFieldsEnabled(false);
        } else {
            setConfigFieldsEnabled(true);

            connectionNameField.setText(name);
            connectionNameField.setIcon((Icon) null);

            TradingPlatformConnection selectedConnection = getConnections().get(name);

            ProviderType type = selectedConnection.getProviderType();

            platformCombo.setSelectedItem(type);

            // The locked check comes before the type checks, so no editable panel is ever built
            // for a locked connection, whatever its type.
            if (lockedSource.getLockedConnectionNames().contains(name)) {
                setConfigFieldsEnabled(false);
                configPanel.add(new ConnectionLockedPanel(), BorderLayout.CENTER);
            } else if (type == ProviderType.RITHMIC) {
                String rithmicConnection = selectedConnection.getConfiguration();
                String[] existingAdapters = ConnectionOptions.getRithmicConfigurations();
                // Checked only when assertions are enabled.
                assert Arrays.asList(existingAdapters).contains("Rithmic Paper Trading|Default|Full");
                // A Rithmic connection with no stored configuration opens on the paper-trading
                // entry.
                if (rithmicConnection == null) {
                    rithmicConnection = "Rithmic Paper Trading|Default|Full";
                }
                configPanel.add(new ConnectionSettingsPanel(selectedConnection, existingAdapters, rithmicConnection), BorderLayout.CENTER);
            } else if (type == ProviderType.IB) {
                configPanel.add(new IbConnectionPanel(selectedConnection), BorderLayout.CENTER);
            } else if (type == ProviderType.NINJA) {
                configPanel.add(new NinjaTraderHelpPane(false), BorderLayout.CENTER);
            } else if (type == ProviderType.RANDOM || type == ProviderType.VE) {
                    configPanel.add(new InfoMessagePanel("<html><p>This connection does not require configuration.</p><p>Just connect to it and subscribe to any instrument name.</p><p>Random data will be generated for that instrument.</p></html>"), BorderLayout.CENTER);
                } else if (type == ProviderType.CEDRO) {
                    configPanel.add(new CedroCredentialsPanel(selectedConnection), BorderLayout.CENTER);
                } else if (type == ProviderType.GDAX) {
                    configPanel.add(new GdaxCredentialsPanel(type.toString(), selectedConnection, true), BorderLayout.CENTER);

                } else if (type == ProviderType.DXDEMO) {
                    configPanel.add(new InfoMessagePanel("<html><p>This connection does not require configuration.</p><p>You can subscribe to 1 instrument and receive delayed data.</p><p>If you want to get multiple instruments with realtime data</p> <p>please purchase corresponding license.</p></html>"), BorderLayout.CENTER);
                } else if (type.isExternal() && "EXT:velox.api.layer0.tradestation.TradeStationProvider".equals(type.getProgrammaticName())) {
                    configPanel.add(
                        new DemoAccountPanel("<html><p>To use this adapter, connect to dxFeed/US Stocks</p><p>and TradeStation simultaneously. In this case,</p><p>orders will be executed via TradeStation.</p></html>",
                            "Connect to Tradestation Simulated Trading", selectedConnection),
                        BorderLayout.CENTER);
                } else {
                    // True for any external type and for the built-in types listed; false for
                    // every other type.
                    boolean isExternalAndLegacyFormat =
                        type.isExternal() || Arrays.asList(ProviderType.CQG, ProviderType.S5, ProviderType.GAIN, ProviderType.TRANSACT, ProviderType.DXFEED,
                            ProviderType.DXFEED_CME, ProviderType.DXFEED_ICE, ProviderType.DXFEED_INDEXES, ProviderType.DXFEED_INDICATORS).contains(type);
                    ConnectionPanelBase cf = new ConnectionPanelBase(type.toString(), selectedConnection, isExternalAndLegacyFormat);
                    // Example: demo allowed and live not gives a disabled, checked checkbox; live
                    // allowed and demo not gives a disabled, unchecked one. With both allowed the
                    // checkbox stays editable, and with neither allowed an exception is thrown.
                    if (type.isDxFeedLive()) {
                        FeatureFlags.ProviderOptions licenseState = FeatureFlags.providerOptions.get(type);
                        boolean realtimeEnabled = licenseState.liveAllowed;
                        boolean demoEnabled = licenseState.demoAllowed;
                        if (demoEnabled || realtimeEnabled) {
                            // Only one mode is licensed: lock the choice to it
                            if (!demoEnabled || !realtimeEnabled) {
                                cf.demoCheckBox.setEnabled(false);
                                cf.demoCheckBox.setSelected(demoEnabled);
                            }
                        } else {
                            throw new RuntimeException("Invalid license state: both dxFeed demo and realtime are blocked, while platform is not");
                        }
                    }
                    configPanel.add(cf, BorderLayout.CENTER);
                }
        }

        // The panel's children were replaced, so it must be laid out again before the new panel
        // shows.
        configPanel.revalidate();
        configPanel.repaint();
        this.repaint();

        updatingConfig = false;
    }

    /**
     * Rebuilds the model from the map's keys in natural String order and selects connectionName,
     * falling back to the first row and then to no row. Example: keys {"b", "a"} with
     * connectionName "b" give rows "a", "b" and select index 1.
     */
    private void refreshConnectionList(String connectionName) {
        DefaultListModel model = (DefaultListModel) connectionList.getModel();
        model.clear();

        Map<String, TradingPlatformConnection> connections = getConnections();
        int index = -1;

        for (String name : new TreeSet<>(connections.keySet())) {
            model.addElement(name);
            if (name.equals(connectionName)) {
                index = model.size() - 1;
            }
        }

        // Selection changes from here call updateConfigPanel through the listener. The explicit
        // call at the end still runs it when no event fires, such as when the map is empty.
        connectionList.clearSelection();
        if (index == -1) {
            if (model.getSize() > 0) {
                connectionList.setSelectedIndex(0);
            }
        } else {
            connectionList.setSelectedIndex(index);
        }

        updateConfigPanel();
    }

    /**
     * Keeps only the live types among FeatureFlags.providerOptions' keys and sorts them by a
     * prefixed key.
     */
    private static ProviderType[] getLiveProviderTypes() {
        // Prefix puts Rithmic, dxFeed and S5 ahead of the remaining platforms
        Function<ProviderType, String> sortNameGenerator = type -> {
            String name = type.toString();
            if (type == ProviderType.RITHMIC) {
                name = "1" + name;
            } else if (type == ProviderType.DXFEED) {
                name = "2" + name;
            } else if (type == ProviderType.S5) {
                name = "3" + name;
            } else {
                name = "4" + name;
            }
            return name;
        };
        return FeatureFlags.providerOptions.keySet().stream().filter(t -> t.isLive())
            .sorted((t1, t2) -> sortNameGenerator.apply(t1).compareTo(sortNameGenerator.apply(t2))).toArray(ProviderType[]::new);
    }

    /**
     * Covers only the labels, the name field and the combo; the provider panel inside configPanel
     * is left as it is.
     */
    private void setConfigFieldsEnabled(boolean enabled) {
        nameLabel.setEnabled(enabled);
        connectionNameField.setEnabled(enabled);
        specifyLabel.setEnabled(enabled);
        platformLabel.setEnabled(enabled);
        platformCombo.setEnabled(enabled);
    }

    @SuppressWarnings("unchecked")
    private Map<String, TradingPlatformConnection> getConnections() {
        return SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings().getTradingPlatformConnections();
    }

    /**
     * Null when no row is selected.
     */
    private TradingPlatformConnection getSelectedConnection() {
        String selectedName = getSelectedName();
        if (selectedName == null) {
            return null;
        }
        return getConnections().get(selectedName);
    }

    private String getSelectedName() {
        return (String) connectionList.getSelectedValue();
    }

    /**
     * Names in this set cannot be removed or edited in this dialog; the set is read again on each
     * selection change.
     */
    public static interface LockedConnectionSource {
        public Set<String> getLockedConnectionNames();
    }

}
