/*
 * Modal startup dialog where the user picks one of three launch modes (replay, external data with
 * simulated trading, external data through a brokerage account), the recording options and whether
 * to restore the previous workspace. Every control change is written into the shared
 * LaunchingPadSettings, and updateControls re-derives which controls are enabled and selected from
 * the feature flags and those settings after each mode or recording change. The OK button or Enter
 * runs launch, which logs in on a background thread, reports license problems on the EDT and then
 * hides the dialog. Callers read the final choices through the public getters afterwards. While
 * the dialog is shown, a global key dispatcher handles Enter and Escape.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import velox.api.layer1.common.Log;
import velox.config.beans.LaunchingPadSettings;
import velox.config.beans.LaunchingPadSettings.LaunchMode;
import velox.common.Utils;

public class LaunchingPadDialog extends JDialog implements KeyEventDispatcher {
    private JButton okButton = new JButton("OK");

    private JSeparator separator = new JSeparator();

    private JCheckBox previousWorkspaceBox = new JCheckBox("Load previously opened workspace");
    private JCheckBox recordLiveDataBox = new JCheckBox("Record Live data");
    private JCheckBox recordOrdersBox = new JCheckBox("Record orders");
    private JComboBox<String> replayIndexBox = new JComboBox<>();

    private JPanel modePanel = new JPanel();
    private JRadioButton replayRadio = new JRadioButton("Replay data / Trading simulated by Marketview");
    private JRadioButton externalSimRadio = new JRadioButton("External data / Trading simulated by Marketview");
    private JRadioButton externalLiveRadio = new JRadioButton(
            "External data / Trading through your brokerage account (real or simulated)");

    /**
     * Shown relative to this dialog during launch and closed from outside through
     * closeProgressDialog.
     */
    private ProgressDialog progressDialog = new ProgressDialog(null, false, "");

    /**
     * Written by the launch thread with the login result and read through isOrdersLoading.
     */
    private boolean ordersLoading = false;

    private LaunchingPadSettings settings;

    /**
     * When visible it darkens the dialog and takes mouse presses away from the controls beneath
     * it; it is installed hidden.
     */
    private JPanel glassPane;

    public LaunchingPadDialog() {
        // No owner and modal, so showing the dialog blocks the caller until launch hides it or it
        // is closed.
        super((Dialog) null, true);
        // The blocked-version check runs before any control is configured.
        checkVersionBlocked();

        // Names give each control a stable identifier independent of its label text.
        setName("launching-pad");
        okButton.setName("ok");
        replayRadio.setName("mode-replay");
        externalSimRadio.setName("mode-external-data-sim-trading");
        externalLiveRadio.setName("mode-external-data-live-trading");
        recordLiveDataBox.setName("record-data");
        recordOrdersBox.setName("record-orders");

        replayIndexBox.setVisible(false);

        // The listeners below mutate this bean directly, so every change is reflected in the
        // general settings object.
        settings = SettingsManager.getInstance().getGeneralSettings().getLaunchingPadSettings();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(BrandingUtils.appName + " run options");
        layoutComponents();
        pack();
        setResizable(false);
        // Registering the dispatcher only while the dialog is shown limits the Enter and Escape
        // handling to that period.
        addComponentListener(new ComponentAdapter() {
            private KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            @Override
            public void componentShown(ComponentEvent e) {
                focusManager.addKeyEventDispatcher(LaunchingPadDialog.this);
                okButton.requestFocusInWindow();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                focusManager.removeKeyEventDispatcher(LaunchingPadDialog.this);
            }
        });
        // Two callouts with ids 0 and 1 are anchored to the external-sim radio; launch later
        // dismisses id 1.
        CalloutManager.showCallout(0, externalSimRadio);
        CalloutManager.showCallout(1, externalSimRadio);
    }

    /**
     * Shows the update-required dialog when the running version matches the blocked-version
     * pattern from the feature flags.
     */
    private void checkVersionBlocked() {
        String blockedVersionRegex = FeatureFlags.blockedVersions;

        final String currentVersion = VersionInfo.version;
        boolean isS5 = FeatureFlags.edition == FeatureFlags.EditionKind.S5;
        final boolean isBeta = VersionInfo.beta;

        Log.info("Check if version blocked, v " + VersionInfo.version + ", beta: " + isBeta + ", branding " + FeatureFlags.edition + ", isS5: " + isS5);

        // Without a known version there is nothing to match, so the check is skipped.
        if (currentVersion == null) {
            Log.info("Current version: null, skipping version blocked check");
            return;
        }

        // String.matches needs the whole version to match, so a pattern such as 1\.2\..* blocks
        // 1.2.7 but not 11.2.7.
        if (currentVersion.matches(blockedVersionRegex)) {
            Log.info("Version " + currentVersion + " is blocked, showing update dialog");
            new UpdateRequiredDialog(currentVersion, isS5, isBeta).setVisible(true);
        }
    }


    /**
     * Lets the code that launched the app close the progress dialog that launch opened.
     */
    public void closeProgressDialog() {
        progressDialog.dispose();
    }

    private void layoutComponents() {
        {
            // Mode panel: the replay radio shares its first row with the replay file combo box,
            // and the two external radios sit below it.
            GroupLayout layout = new GroupLayout(modePanel);
            layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(
                            layout.createSequentialGroup()
                                    .addGap(12)
                                    .addGroup(
                                            layout.createParallelGroup(Alignment.LEADING)
                                                    .addComponent(replayRadio, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
                                                    .addGroup(layout.createSequentialGroup()
                                                            .addGap(0, 161, Short.MAX_VALUE)))
                                    .addGroup(layout.createParallelGroup(Alignment.TRAILING).addComponent(replayIndexBox,
                                            GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE))
                                    .addGap(15)
                    )
                    .addGroup(
                            layout.createSequentialGroup()
                                    .addGap(12)
                                    .addGroup(
                                            layout.createParallelGroup(Alignment.LEADING)
                                                    .addComponent(externalSimRadio)
                                                    .addComponent(externalLiveRadio)
                                    )
                                    .addGap(65)
                    )
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(
                                    layout.createSequentialGroup()
                                            .addGap(18)
                                            .addGroup(
                                                    layout.createParallelGroup(Alignment.BASELINE)
                                                            .addComponent(replayRadio)
                                                            .addComponent(replayIndexBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                                    GroupLayout.PREFERRED_SIZE)
                                            )
                                            .addGap(18)
                                            .addComponent(externalSimRadio)
                                            .addGap(24)
                                            .addComponent(externalLiveRadio)
                                            .addPreferredGap(ComponentPlacement.RELATED, 5, Short.MAX_VALUE)
                                            .addGroup(
                                                    layout.createParallelGroup(Alignment.BASELINE)
                                            )
                            )
            );
            modePanel.setLayout(layout);
        }

        // Content pane: mode panel on top, then the workspace box, a separator, both recording
        // boxes and the OK button at the bottom right, with the panel and separator 550 pixels
        // wide.
        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.CENTER)
                        .addGroup(layout.createSequentialGroup()
                                        .addGap(15)
                                        .addComponent(recordLiveDataBox)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                        .addGroup(layout.createSequentialGroup()
                                        .addGap(15)
                                        .addComponent(recordOrdersBox)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                        .addGroup(layout.createSequentialGroup()
                                        .addGap(15)
                                        .addComponent(previousWorkspaceBox)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap()
                        )
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addComponent(modePanel, GroupLayout.PREFERRED_SIZE, 550, GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                                        .addComponent(separator, GroupLayout.PREFERRED_SIZE, 550, GroupLayout.PREFERRED_SIZE)
                        )
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                        .addComponent(modePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(previousWorkspaceBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addComponent(recordLiveDataBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(recordOrdersBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(okButton)
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
        );

        // The combo box model holds the single fixed entry from getReplayFileNames.
        replayIndexBox.setModel(new DefaultComboBoxModel<>(getReplayFileNames()));

        // The group keeps the radios mutually exclusive; getLaunchMode reports REAL whenever
        // neither of the other two is selected.
        final ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(replayRadio);
        modeGroup.add(externalSimRadio);
        modeGroup.add(externalLiveRadio);

        replayRadio.setEnabled(FeatureFlags.allowReplay);
        // Either external mode needs a non-empty provider list as well as its own availability
        // check.
        externalSimRadio.setEnabled(!FeatureFlags.providerOptions.isEmpty() && FeatureFlags.isExternalSimAvailable());
        externalLiveRadio.setEnabled(!FeatureFlags.providerOptions.isEmpty() && FeatureFlags.isExternalLiveAvailable());

        recordLiveDataBox.setToolTipText("Records data file for further usage with Marketview Replay");
        recordOrdersBox.setToolTipText("Record orders file for further usage with Marketview Replay");

        okButton.addActionListener(e -> launch());

        replayRadio.addActionListener(e -> updateControls());
        externalSimRadio.addActionListener(e -> updateControls());
        externalLiveRadio.addActionListener(e -> updateControls());

        // If the recording flag is restricted the tick is undone before it is saved, so the
        // settings receive false.
        recordLiveDataBox.addActionListener(e -> {
            if (Utils.isRestricted(FeatureFlags.allowRecording)) {
                recordLiveDataBox.setSelected(false);
            }
            settings.setRecordLiveData(recordLiveDataBox.isSelected());
            updateControls();
        });

        recordOrdersBox.addActionListener(e -> {
            settings.setRecordOrders(recordOrdersBox.isSelected());
        });

        // Stores the index, not the name; updateControls clamps it back into range when it is
        // restored.
        replayIndexBox.addActionListener(e -> {
            settings.setReplayIndex(replayIndexBox.getSelectedIndex());
        });

        previousWorkspaceBox.addActionListener(e -> {
            settings.setPreviousWorkspace(previousWorkspaceBox.isSelected());
        });

        // The saved mode is selected first, so applyLaunchMode inside updateControls starts from
        // it and only falls back if its radio is disabled.
        selectModeFromSettings();

        updateControls();

        // Packed again now that the combo model and the control states are final.
        pack();

        glassPane = new JPanel() {
            @Override
            public void paintComponent(Graphics g) {
                // Black with alpha 140 out of 255 gives a partly transparent dark overlay.
                g.setColor(new Color(0, 0, 0, 140));
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
        };

        glassPane.setOpaque(false);

        glassPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The listener makes the glass pane the target of presses while it is visible, and
                // consuming them keeps clicks from doing anything.
                e.consume();
            }
        });
        setGlassPane(glassPane);
        glassPane.setVisible(false);
    }

    /**
     * Recomputes every control from flags and settings; the mode is resolved first because the
     * recording and replay rules below depend on which radio is selected.
     */
    private void updateControls() {
        // The same provider options and live availability checks as in layoutComponents decide this
        // radio's state.
        externalLiveRadio.setEnabled(!FeatureFlags.providerOptions.isEmpty() && FeatureFlags.isExternalLiveAvailable());

        applyLaunchMode();

        if (FeatureFlags.allowRecording) {
            // Replay forces the box off without touching the saved value, so leaving replay
            // restores the earlier choice.
            recordLiveDataBox.setSelected(isReplayMode() ? false : settings.isRecordLiveData());
            recordLiveDataBox.setEnabled(!isReplayMode());
            // Order recording is offered only in brokerage mode with data recording enabled and
            // ticked; in simulated mode it is disabled and unticked while the saved value is kept.
            recordOrdersBox.setEnabled(FeatureFlags.allowOrdersRecording && externalLiveRadio.isSelected() && recordLiveDataBox.isEnabled() && recordLiveDataBox.isSelected());
            recordOrdersBox.setSelected(FeatureFlags.allowOrdersRecording && externalLiveRadio.isSelected() && recordLiveDataBox.isEnabled() && recordLiveDataBox.isSelected() ? settings.isRecordOrders() : false);
        } else {
            recordLiveDataBox.setSelected(false);
            recordLiveDataBox.setEnabled(!isReplayMode() && FeatureFlags.dataRecordingEnabled);
            recordOrdersBox.setSelected(false);
            recordOrdersBox.setEnabled(false);
        }

        replayIndexBox.setEnabled(isReplayMode());
        // Clamped through selectedIndexOrDefault, so a saved index of 3 with one file selects
        // index 0.
        replayIndexBox.setSelectedIndex(selectedIndexOrDefault(getReplayFileNames(), settings.getReplayIndex()));

        previousWorkspaceBox.setEnabled(!isReplayMode());
        // Restored from settings even in replay mode, where the box is disabled.
        previousWorkspaceBox.setSelected(settings.isPreviousWorkspace());
    }

    /**
     * Falls back from a mode whose radio is disabled and saves the result as the new mode.
     */
    private void applyLaunchMode()  {
        LaunchMode mode = getLaunchMode();
        // Fallback to available mode
        if (mode == LaunchMode.REPLAY && !replayRadio.isEnabled()) {
            mode = LaunchMode.SIMULATED;
        }
        if (mode == LaunchMode.REAL && !externalLiveRadio.isEnabled()) {
            mode = LaunchMode.SIMULATED;
        }
        if (mode == LaunchMode.SIMULATED && !externalSimRadio.isEnabled()) {
            mode = LaunchMode.REPLAY;
        }
        switch (mode) {
            case REAL : externalLiveRadio.setSelected(true); break;
            case SIMULATED : externalSimRadio.setSelected(true); break;
            case REPLAY : replayRadio.setSelected(true); break;
        }
        // Writes back the resolved mode, so the saved mode follows any fallback.
        settings.setMode(mode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The dispatcher sees key events from every window, so those from other windows are passed
        // on untouched.
        Window eventWindow = SwingUtilities.getWindowAncestor((Component) e.getSource());
        if (!equals(eventWindow)) {
            return false;
        }
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            // Enter launches while OK is enabled and consumes the event. Escape ends the whole
            // process with exit status 1.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter is consumed even while OK is disabled, so it reaches no other component
                // during a launch.
                if (okButton.isEnabled()) {
                    launch();
                }
                return true;
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Escape exits the whole process with status 1 rather than only closing the
                // dialog.
                System.exit(1);
            }
        }
        return false;
    }

    /**
     * Disables OK to stop a second launch, shows progress, and moves the login off the EDT so the
     * progress dialog can keep painting.
     */
    private void launch() {
        Log.debugFree("selection: ", getLaunchMode());
        DiagnosticsLogs.recordKeyEvent(StatisticKey.LAUNCH_MODE, getLaunchMode().toString());
        CalloutManager.dismiss(1);
        okButton.setEnabled(false);
        progressDialog.setLocationRelativeTo(LaunchingPadDialog.this);
        progressDialog.setVisible(true);

        new Thread(() -> {
                    // The login flag is true only for replay mode when the feature flags allow
                    // replay without a license.
                    ordersLoading = LicenseActivation.login(
                            getLaunchMode() == LaunchMode.REPLAY && FeatureFlags.allowReplayWithoutLicense);
                    // For an invalid license or an unreachable server a warning is shown and OK is
                    // re-enabled for another try; a simultaneous-connection result shows nothing
                    // here.
                    if (!ordersLoading) {
                        try {
                            // invokeAndWait shows the warnings on the EDT and holds this thread
                            // until they are dismissed.
                            SwingUtilities.invokeAndWait(() -> {
                                if (LicenseFacade.getResult() == LoginStatus.INVALID) {
                                    JOptionPane.showMessageDialog(this, "This mode is not allowed by your license",
                                            "Mode not allowed by license", JOptionPane.WARNING_MESSAGE);
                                    okButton.setEnabled(true);
                                } else if (LicenseFacade.getResult() != LoginStatus.SIMULTANEOUS_CONNECTION) {
                                    JOptionPane
                                            .showMessageDialog(this,
                                                    "Could not reach activation servers.\nPlease check your internet connection.",
                                                    "Connection failed", JOptionPane.WARNING_MESSAGE);
                                    okButton.setEnabled(true);
                                }
                            });
                        } catch (InterruptedException | InvocationTargetException e) {
                            // Checked exceptions from invokeAndWait are rethrown unchecked and end
                            // this thread.
                            throw new RuntimeException(e);
                        }
                    }

                    SwingUtilities.invokeLater(() -> {
                        progressDialog.updateProgress(1, "<html><center>Marketview is preparing to start</center></html>");
                        // Nested invokeLater queues the hide behind the progress text update, and
                        // hiding the modal dialog returns control to the code that showed it.
                        SwingUtilities.invokeLater(() -> setVisible(false));
                    });

                },
                "Post launchpad login").start();
    }

    /**
     * Reports REAL whenever neither the replay nor the external-sim radio is selected.
     */
    public LaunchingPadSettings.LaunchMode getLaunchMode() {
        if (replayRadio.isSelected()) {
            return LaunchMode.REPLAY;
        } else if (externalSimRadio.isSelected()) {
            return LaunchMode.SIMULATED;
        } else {
            return LaunchMode.REAL;
        }
    }

    /**
     * Selects the radio for the saved mode and throws for any mode value not handled here.
     */
    public void selectModeFromSettings() {
        LaunchMode launchMode = settings.getMode();
        switch (launchMode) {
            case REAL: {
                externalLiveRadio.setSelected(true);
                break;
            }
            case SIMULATED: {
                externalSimRadio.setSelected(true);
                break;
            }
            case REPLAY: {
                replayRadio.setSelected(true);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown mode " + launchMode);
        }
    }

    /**
     * Null when the combo box has no selection.
     */
    public String getSelectedReplayFile() {
        return (String) replayIndexBox.getSelectedItem();
    }

    /**
     * An empty list gives -1, meaning no selection; an index outside the list, for example 5 with
     * one entry, becomes 0.
     */
    private int selectedIndexOrDefault(String[] list, int index) {
        if (list.length == 0) {
            return -1;
        } else if (index < 0 || index >= list.length) {
            index = 0;
        }
        return index;
    }

    /**
     * Always returns the same one-entry array.
     */
    private String[] getReplayFileNames() {
        ArrayList<String> result = new ArrayList<>();
        result.add("Recorded by Bookmap");
        return result.toArray(new String[0]);
    }

    public boolean isReplayMode() {
        return replayRadio.isSelected();
    }

    public boolean isExternalLiveMode() {
        return externalLiveRadio.isSelected();
    }

    public boolean isRecordLiveData() {
        return recordLiveDataBox.isSelected();
    }

    /**
     * Requires the box to be enabled too, so a ticked but disabled box reports false.
     */
    public boolean isRecordOrders() {
        return recordOrdersBox.isEnabled() && recordOrdersBox.isSelected();
    }

    /**
     * Filled in by the launch thread with the login result.
     */
    public boolean isOrdersLoading() {
        return ordersLoading;
    }

    public boolean isPreviousWorkspace() {
        return previousWorkspaceBox.isSelected();
    }
}
