/*
 * Dialog that edits one column's scheduled and conditional reset options. initComponents seeds the
 * controls from the stored ColumnResetSettings, wires each control to applySettings and lays them
 * out. updateEnabledState then enables controls by the two checkboxes and shows either the time
 * spinners or the session-start panel. Every change runs applySettings, which reads all controls,
 * shifts an AT time of day out of local time using timeOffsetNs, writes the settings in place,
 * refreshes the painter and header, and saves the chart settings at once.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnResetSettings;
import velox.config.beans.ColumnResetSettings.ResetType;
import velox.config.beans.ColumnSettings;

public class ColumnResetDialog extends BaseDialog {
    private JRadioButton atRadio;
    private JRadioButton everyRadio;
    private JRadioButton sessionStartRadio;
    /**
     * Session start settings button
     */
    private JButton sessionStartButton;
    private JSpinner hoursSpinner;
    private JSpinner minutesSpinner;
    private JSpinner secondsSpinner;
    private JCheckBox scheduleCheckBox;
    private JCheckBox conditionalCheckBox;
    private JComboBox<Integer> conditionalTimeCombo;
    private JPanel timePanel;
    private JPanel sessionStartPanel;
    private JCheckBox aggressorCheckBox;
    private final ColumnSettings columnSettings;
    /**
     * This is the same object as columnSettings.getColumnResetSettings(), and applySettings
     * mutates it in place.
     */
    private final ColumnResetSettings resetSettings;
    private final ChartSettings chartSettings;
    private final BookmapGlPanel chartView;
    /**
     * The local zone offset in nanoseconds, taken once when the dialog opens. AT times are shown
     * with it added and stored with it removed.
     */
    private final long timeOffsetNs;
    
    public ColumnResetDialog(Frame parent, BookmapGlPanel chartView, boolean modal, ChartSettings chartSettings, ColumnSettings columnSettings) {
        super(parent, modal);
        this.chartSettings = chartSettings;
        this.columnSettings = columnSettings;
        this.resetSettings = columnSettings.getColumnResetSettings();
        this.chartView = chartView;
        
        setTitle("Reset configuration");
        // getOffset gives milliseconds for the current instant. For example, a UTC+2 zone gives
        // 7,200,000 ms, which becomes 7,200,000,000,000 ns.
        timeOffsetNs = TimeUnit.MILLISECONDS.toNanos(chartView.getGlPainter().getTimeZone().getOffset(System.currentTimeMillis()));

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        
        JPanel scheduledPanel = new JPanel(new GridBagLayout());
        scheduledPanel.setBorder(new TitledLineBorder("Scheduled resets", TitledLineBorder.DEFAULT_STYLE));
        
        int row = 0;
        scheduleCheckBox = new JCheckBox("Schedule resets...");
        // Controls are seeded before their listeners are attached, so seeding does not store or
        // save anything.
        scheduleCheckBox.setSelected(resetSettings.isTurnedOn());
        scheduleCheckBox.addActionListener(l -> {
            applySettings();
            updateEnabledState();
        });

        this.atRadio = new JRadioButton(ResetType.AT.toString());
        this.everyRadio = new JRadioButton(ResetType.EVERY.toString());
        this.sessionStartRadio = new JRadioButton(ResetType.SESSION_START.toString());
        ButtonGroup group = new ButtonGroup();
        group.add(this.atRadio);
        group.add(this.everyRadio);
        group.add(this.sessionStartRadio);
        
        // Selecting a radio from code does not fire its action listener. That listener is only
        // added below.
        selectResetType(columnSettings.getColumnResetSettings().getResetType());

        ActionListener aaListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applySettings();
                updateEnabledState();
            }
        };
        this.atRadio.addActionListener(aaListener);
        this.everyRadio.addActionListener(aaListener);
        this.sessionStartRadio.addActionListener(aaListener);
        
        SessionStartChooser sessionStartChooser = new SessionStartChooser(chartSettings.getSessionStartSettings().getSessionStartTimeMillis());
        timePanel = new JPanel(new GridBagLayout());
        sessionStartPanel = new JPanel(new GridBagLayout());
        sessionStartButton = new JButton("Session start settings");
        // The button posts a DialogRequest to the provider's context. Its callback reloads the
        // chooser from chartSettings, so the shown session start follows edits made in that other
        // dialog.
        sessionStartButton.addActionListener(l -> chartView.getGlPainter().getProvider().setContext(
                new DialogRequest(chartView.getAlias(), () -> {
                    sessionStartChooser.setTimeMillis(this.chartSettings.getSessionStartSettings().getSessionStartTimeMillis());
                })));
        // The spinner ranges limit a time to 0–23 h, 0–59 min and 0–59 s, and minutes start at 1.
        hoursSpinner = new JSpinner(new SpinnerNumberModel( 0, 0, 23, 1));
        this.minutesSpinner = new JSpinner(new SpinnerNumberModel( 1, 0, 59, 1));
        this.secondsSpinner = new JSpinner(new SpinnerNumberModel( 0, 0, 59, 1));
        
        SwingUtils.configureSpinner(hoursSpinner);
        SwingUtils.configureSpinner(this.minutesSpinner);
        SwingUtils.configureSpinner(this.secondsSpinner);
        // For AT, the stored value is a time of day without the zone offset. Adding the offset and
        // wrapping with floorMod over one day gives local time. Example: stored 22:00 (79,200 s)
        // with +2 h gives 86,400 s, which wraps to 00:00. With −2 h, stored 01:00 gives −3,600 s,
        // which floorMod turns into 82,800 s, i.e. 23:00.
        long resetTime = columnSettings.getColumnResetSettings().getResetPeriodNs();
        if (this.columnSettings.getColumnResetSettings().getResetType() == ColumnResetSettings.ResetType.AT)
            resetTime = Math.floorMod(resetTime + this.timeOffsetNs, TimeUnit.DAYS.toNanos(1));
        // setTime must run before the change listeners below are attached. Otherwise each of its
        // three setValue calls would run applySettings and save a partly updated time.
        setTime(resetTime);
        
        hoursSpinner.addChangeListener((l) -> applySettings());
        minutesSpinner.addChangeListener((l) -> applySettings());
        this.secondsSpinner.addChangeListener((l) -> applySettings());
        
        // A gridwidth of 7 lets the checkbox span the row of controls beneath it.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 7;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        scheduledPanel.add(scheduleCheckBox, c);
        
        row++;
        // One column counter is shared by three containers. Inside timePanel the spinners and
        // labels get gridx 1 to 6, the session-start chooser and button get 7 and 8, and
        // scheduledPanel places the radios at 0, timePanel at 9 and sessionStartPanel at 10. Only
        // the left-to-right order within each container affects placement.
        int column = 0;
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        
        JPanel radioPanel = new JPanel();
        radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.PAGE_AXIS));
        radioPanel.add(this.atRadio);
        radioPanel.add(this.everyRadio);
        radioPanel.add(this.sessionStartRadio);
        
        scheduledPanel.add(radioPanel, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        timePanel.add(hoursSpinner, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        timePanel.add(new JLabel("hours"), c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        timePanel.add(this.minutesSpinner, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        timePanel.add(new JLabel("minutes"), c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        timePanel.add(this.secondsSpinner, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        timePanel.add(new JLabel("seconds"), c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        sessionStartPanel.add(sessionStartChooser, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        sessionStartPanel.add(sessionStartButton, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        // Both panels occupy this row. updateEnabledState hides the one that does not match the
        // selected type, so they seem to share one slot.
        scheduledPanel.add(timePanel, c);
        column++;
        
        c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        scheduledPanel.add(sessionStartPanel, c);
        column++;
        
        this.conditionalCheckBox = new JCheckBox("Reset level if time between two events on this level is more than");
        this.conditionalCheckBox.setSelected(resetSettings.isResetConditionalEnabled());
        this.conditionalCheckBox.addActionListener(l -> {
            applySettings();
            updateEnabledState();
        });
        
        // The items come from RESET_CONDITIONAL_AVAILABLE_TIMES_MS. Because the combo is not
        // editable, setSelectedItem with a stored time missing from that list, compared by equals,
        // leaves the selection as it was.
        conditionalTimeCombo = new JComboBox(ColumnResetSettings.RESET_CONDITIONAL_AVAILABLE_TIMES_MS);
        conditionalTimeCombo.setSelectedItem(resetSettings.getResetConditionalTime());
        conditionalTimeCombo.addActionListener(l -> {
            applySettings();
        });
        
        aggressorCheckBox = new JCheckBox("Reset level based on aggressor");
        aggressorCheckBox.setSelected(resetSettings.isResetConditionalBasedOnAggressor());
        aggressorCheckBox.addActionListener(l -> {
            applySettings();
        });
        
        JPanel conditionalPanel = new JPanel(new GridBagLayout());
        conditionalPanel.setBorder(new TitledLineBorder("Conditional resets", TitledLineBorder.DEFAULT_STYLE));
        JPanel conditionalTimePanel = new JPanel(new GridBagLayout());
        JPanel aggressorPanel = new JPanel(new GridBagLayout());
        int row1 = 0;
        int column1 = 0;
        c = new GridBagConstraints();
        c.gridx = column1;
        c.gridy = row1;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        conditionalTimePanel.add(this.conditionalCheckBox, c);
        column1++;
        
        c = new GridBagConstraints();
        c.gridx = column1;
        c.gridy = row1;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        conditionalTimePanel.add(conditionalTimeCombo, c);
        column1++;
        
        c = new GridBagConstraints();
        c.gridx = column1;
        c.gridy = row1;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        conditionalTimePanel.add(new JLabel("ms"), c);
        row1++;
        
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        aggressorPanel.add(aggressorCheckBox, c);
        
        // The conditional panel has two rows: the timing row at gridy 0 and the aggressor row at
        // gridy 1.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        conditionalPanel.add(conditionalTimePanel, c);
        
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        conditionalPanel.add(aggressorPanel, c);
        
        row = 0;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        add(scheduledPanel, c);
        
        row++;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        add(conditionalPanel, c);
        
        // This runs once before pack, so the hidden panel is already invisible and takes no space
        // when the dialog is sized.
        updateEnabledState();
        
        pack();
        setResizable(false);
    }
    
    /**
     * The scheduled controls follow the schedule checkbox, and the conditional ones follow the
     * conditional checkbox. The time panel shows for AT and EVERY, and the session-start panel for
     * SESSION_START. Visibility follows the selected radio even while the radios are disabled.
     */
    private void updateEnabledState() {
        this.atRadio.setEnabled(scheduleCheckBox.isSelected());
        this.everyRadio.setEnabled(scheduleCheckBox.isSelected());
        this.sessionStartRadio.setEnabled(scheduleCheckBox.isSelected());

        timePanel.setVisible(this.atRadio.isSelected() || this.everyRadio.isSelected());
        sessionStartPanel.setVisible(this.sessionStartRadio.isSelected());

        hoursSpinner.setEnabled(scheduleCheckBox.isSelected());
        minutesSpinner.setEnabled(scheduleCheckBox.isSelected());
        secondsSpinner.setEnabled(scheduleCheckBox.isSelected());

        conditionalTimeCombo.setEnabled(conditionalCheckBox.isSelected());

        aggressorCheckBox.setEnabled(conditionalCheckBox.isSelected());
        // The tooltip exists only while the option is enabled, so a disabled checkbox shows no
        // explanation.
        if(aggressorCheckBox.isEnabled())
            aggressorCheckBox.setToolTipText(
                    "<html>Reset bid volume only by bid aggressor trades<br>" +
                    "Reset ask volume only by ask aggressor trades" + 
                    "</html>");
        else
            aggressorCheckBox.setToolTipText(null);
    }
    
    /**
     * Every control's listener calls this. It rewrites all reset fields each time, not just the
     * changed one, then refreshes the painter, saves, and refreshes the header in that order.
     */
    private void applySettings() {
        long v = getTimeNs();
        ResetType type = getResetType();
        // A zero EVERY period is not kept in the spinners. Setting minutes to 1 fires its change
        // listener, which runs applySettings again before this call finishes; the period is read
        // again so this call stores the one minute as well.
        if (type == ResetType.EVERY && v == 0) {
            this.minutesSpinner.setValue(1);
            v = getTimeNs();
        }
        else if (type == ResetType.AT) {
            // This turns the local time of day in the spinners back into the stored form. Adding
            // one day first keeps the left operand non-negative for offsets under a day, since %
            // keeps the dividend's sign. Example: 01:00 with a +2 h offset gives 3,600 + 86,400 −
            // 7,200 = 82,800 s, i.e. 23:00.
            v = (v + TimeUnit.DAYS.toNanos(1) - this.timeOffsetNs) % TimeUnit.DAYS.toNanos(1);
        } else if (type == ResetType.SESSION_START) {
            if (!scheduleCheckBox.isSelected())
                resetSettings.removeSessionStart();
        }
        
        resetSettings.setTurnedOn(scheduleCheckBox.isSelected());
        // For SESSION_START, the hidden spinners' period is still stored here.
        resetSettings.setResetPeriodNs(v);
        resetSettings.setResetType(type);

        resetSettings.setResetConditionalEnabled(conditionalCheckBox.isSelected());
        resetSettings.setResetConditionalTime((Integer)conditionalTimeCombo.getSelectedItem());
        
        resetSettings.setResetConditionalBasedOnAggressor(aggressorCheckBox.isSelected());
        
        chartView.getGlPainter().refresh();
        saveSettings();
        chartView.refreshHeader();
    }
    
    private void saveSettings() {
        SettingsManager.getInstance().saveChartSettings(chartSettings);
    }
    
    private long getTimeNs() {
        // The whole seconds from the three spinners are multiplied by a long, so the product does
        // not overflow int. Example: 1 h 30 min 15 s = 5,415 s = 5,415,000,000,000 ns.
        return 1000000000L * ((Integer)hoursSpinner.getValue() * 3600 + (Integer)minutesSpinner.getValue() * 60 + (Integer)secondsSpinner.getValue());
    }
    
    /**
     * Throws if none of the three radios is selected.
     */
    public ResetType getResetType() {
        if (this.atRadio.isSelected())
            return ResetType.AT;
        if (this.everyRadio.isSelected())
            return ResetType.EVERY;
        if (this.sessionStartRadio.isSelected())
            return ResetType.SESSION_START;
        throw new RuntimeException("unknown ResetType");
    }
    
    private void setTime(long ns) {
        // The inverse of getTimeNs, dropping sub-second parts. Example: 5,415 s splits into 1 h,
        // 30 min and 15 s.
        hoursSpinner.setValue((int) (ns / 3600_000_000_000l));
        minutesSpinner.setValue((int) ((ns / 60_000_000_000l) % 60));
        secondsSpinner.setValue((int) ((ns / 1_000_000_000l) % 60));
    }

    private void selectResetType(ResetType resetType) {
        switch (resetType) {
            case AT:
                this.atRadio.setSelected(true);
                break;
            case EVERY:
                this.everyRadio.setSelected(true);
                break;
            case SESSION_START:
                this.sessionStartRadio.setSelected(true);
                break;
        }
    }
    
    
}
