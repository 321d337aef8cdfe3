/*
 * Shows one editable row for a single refresh task: an ON/OFF toggle, a time-of-day spinner, an
 * every-day checkbox and a remove button. The controls are loaded from the RestartTaskSettings
 * while initializing is true. After that, each user change is written straight into the same
 * settings object. The remove button changes nothing itself; it passes this row's task id to the
 * TaskRemoveListener supplied by the owner. refreshFromSettings lets the owner pull the enabled
 * flag back into the toggle after the settings change elsewhere.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import velox.config.beans.RestartTaskSettings;

public class RefreshTaskPanel extends JPanel {

    private JCheckBox everyDayCheckBox;
    private JToggleButton enabledToggle;
    private JSpinner timeSpinner;

    /**
     * Called with taskId when X is pressed; the owner decides what removal does.
     */
    private TaskRemoveListener removeListener;
    private RestartTaskSettings taskSettings;
    /**
     * True while buildUi runs, because the setValue and setSelected calls in loadValues fire the
     * listeners below.
     */
    private boolean initializing = true;
    /**
     * Copied once from the settings in the constructor; the owner matches rows to tasks by this
     * id.
     */
    private final long taskId;

    public long getTaskId() {
        return taskId;
    }

    public RefreshTaskPanel(TaskRemoveListener removeListener, RestartTaskSettings restartTaskSettings) {
        this.taskId = restartTaskSettings.getId();
        this.removeListener = removeListener;
        this.taskSettings = restartTaskSettings;
        buildUi();
        initializing = false;
    }

    private void buildUi() {
        setLayout(new GridBagLayout());
        enabledToggle = new JToggleButton("ON");

        // Keeps the height computed by the look and feel but fixes the width at 100, so the button
        // keeps the same size for ON and OFF.
        enabledToggle.setPreferredSize(new Dimension(100, enabledToggle.getPreferredSize().height));
        enabledToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onToggleChanged();
            }
        });

        add(enabledToggle, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));


        JLabel singleUseLabel = new JLabel("Refresh time:");
        add(singleUseLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));

        timeSpinner = new JSpinner(new SpinnerDateModel());
        timeSpinner.setPreferredSize(new Dimension(100, timeSpinner.getPreferredSize().height));

        // Shows only hours, minutes and seconds; only the time of day is stored from the value.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(timeSpinner, "HH:mm:ss");
        timeSpinner.setEditor(dateEditor);

        timeSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onTimeChanged();
            }

        });
        final DefaultFormatter formatter = (DefaultFormatter)
                ((JFormattedTextField) timeSpinner.getEditor().getComponent(0)).getFormatter();
        // Each valid keystroke commits and fires onTimeChanged; invalid characters are rejected as
        // they are typed.
        formatter.setCommitsOnValidEdit(true);
        formatter.setAllowsInvalid(false);

        add(timeSpinner, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));

        everyDayCheckBox = new JCheckBox("Every day");
        everyDayCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                onEveryDayChanged();
            }
        });
        everyDayCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
        add(everyDayCheckBox, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));


        JButton removeButton = new JButton(" X ");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeListener.onRemoveRequested(taskId);
            }
        });
        add(removeButton, new GridBagConstraints(4, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        removeButton.setForeground(Color.WHITE);

        setBorder(new EmptyBorder(5, 10, 5, 10));
        // Must run after all controls exist and while initializing is still true.
        loadValues();
        RestartUtils.computePreferredHeight(this);
        RestartUtils.updateFocusability(this);
    }

    private void loadValues() {
        // The stored time is milliseconds into the day, added to the base that
        // getUtcMidnightMillis returns for today; a stored 3,600,000 lands one hour past that
        // base.
        timeSpinner.setValue(new Date(RestartUtils.getUtcMidnightMillis(new Date()) + taskSettings.getTime()));
        everyDayCheckBox.setSelected(taskSettings.isEveryDay());
        enabledToggle.setSelected(taskSettings.isEnabled());
        updateToggleText();
    }

    private void updateToggleText() {
        if (enabledToggle.isSelected()) {
            enabledToggle.setText("ON");
        } else {
            enabledToggle.setText("OFF");
        }
    }

    private void onTimeChanged() {
        if (initializing) {
            return;
        }

        // Moves the date part to today before writing the value back, then takes the time of day
        // from the spinner's current value and stores it.
        final Date date = (Date) timeSpinner.getValue();
        applyTimeToToday(date);
        timeSpinner.setValue(date);
        long newForMillis = RestartUtils.getTimeOfDayMillis((Date) timeSpinner.getValue());
        taskSettings.setTime(newForMillis);
    }

    private void applyTimeToToday(Date date) {
        Calendar calendar = Calendar.getInstance();
        // that's how it's implemented in actual Date object
        int year = calendar.get(Calendar.YEAR);
        // Date.setYear takes years since 1900, and Calendar.MONTH and Date months are both
        // zero-based, so the month carries over without a shift.
        date.setYear(year - 1900);
        date.setMonth(calendar.get(Calendar.MONTH));
        date.setDate(calendar.get(Calendar.DATE));
    }

    private void onToggleChanged() {
        if (initializing) {
            return;
        }
        updateToggleText();
        // Toggling in either direction resets the last snooze time to 0 before the enabled flag is
        // stored.
        resetSnoozeTime();

        taskSettings.setEnabled(enabledToggle.isSelected());
    }

    private void onEveryDayChanged() {
        if (initializing) {
            return;
        }

        taskSettings.setEveryDay(everyDayCheckBox.isSelected());
    }

    private void resetSnoozeTime() {
        taskSettings.setLastSnoozeTime(0L);
    }

    /**
     * Only the enabled state is re-read; the time and every-day controls keep what they show.
     */
    public void refreshFromSettings() {
        if (initializing) {
            return;
        }
        enabledToggle.setSelected(taskSettings.isEnabled());
        updateToggleText();
    }

    /**
     * Implemented by the owner of the rows, which receives the id of the row whose X was pressed.
     */
    public interface TaskRemoveListener {
        void onRemoveRequested(long taskId);
    }
}
