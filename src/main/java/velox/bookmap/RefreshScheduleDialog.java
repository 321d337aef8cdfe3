/*
 * Edits the refresh schedule held in a RestartSettings object: an alert toggle with a lead time of
 * 0 to 300 seconds, plus one RefreshTaskPanel row per task. Each edit goes straight into the
 * settings model, and the initializing flag suppresses writes fired while the controls are being
 * loaded. The dialog registers itself with RestartScheduler. Showing it clears snoozes, and
 * dispose unregisters it, asks the scheduler to schedule again and, if setMissedTask was called in
 * the meantime, warns that a refresh was missed. Row removal runs through removeListener, which
 * deletes both the panel and the task with the given id.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;

import velox.config.beans.RestartSettings;
import velox.config.beans.RestartTaskSettings;

public class RefreshScheduleDialog extends BaseDialog {
    private JCheckBox alertBeforeCheckBox;
    private JSpinner alertSecondsSpinner;

    private JPanel taskListPanel;
    private JScrollPane taskScrollPane;

    private Component topSpacer;
    private Component middleSpacer;
    /**
     * The list object obtained from restartSettings; rows are added to and removed from this same
     * list.
     */
    private List<RestartTaskSettings> taskSettingsList;
    /**
     * Id for the next task created here; after each use, the incremented value is written back to
     * restartSettings.
     */
    private long nextTaskId;
    /**
     * We use this listener to notify dialog that one of tasks should be deleted.
     * Dialog then searches for entry with matching id to delete task both from GUI and settings models.
     */
    private RefreshTaskPanel.TaskRemoveListener removeListener;
    private RestartSettings restartSettings;

    /**
     * Some of the components are being constructed within constructor chain,
     * but that may cause their change handlers to activate which we filter out
     * here during initialization.
     */
    private boolean initializing;
    /**
     * Set by setMissedTask; dispose only checks it for null to decide whether to warn.
     */
    private RestartTaskSettings missedTask;

    public RefreshScheduleDialog(Frame frame, RestartSettings restartSettings) {
        super(frame, true);
        // Registers before anything else; dispose clears the registration.
        RestartScheduler.getInstance().setRestartDialog(this);
        // Set before buildControls and loadSettings, whose setSelected and setValue calls fire the
        // item and change listeners.
        initializing = true;
        this.restartSettings = restartSettings;
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        createRemoveListener();
        buildControls();
        loadSettings();

        setTitle("Schedule refreshes");
        setSize(500, 255);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);


        ComponentListener componentListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Each time the dialog becomes visible, pending snoozes are cleared.
                RestartScheduler.getInstance().clearSnoozes();
                super.componentShown(e);
            }
        };

        addComponentListener(componentListener);
        initializing = false;
    }

    private void buildControls() {
        topSpacer = Box.createVerticalStrut(15);
        getContentPane().add(topSpacer);

        JPanel northPanel = new JPanel(new GridBagLayout());
        northPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
        getContentPane().add(northPanel);

        alertBeforeCheckBox = new JCheckBox("Alert before refresh");
        alertBeforeCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                onAlertToggled();
            }
        });
        northPanel.add(alertBeforeCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0,
                                                                   0));

        JLabel secondsLabel = new JLabel("seconds:");
        northPanel.add(secondsLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                                                            GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));

        alertSecondsSpinner = new JSpinner();
        alertSecondsSpinner.setModel(new SpinnerNumberModel(0, 0, 300, 1));
        alertSecondsSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onSecondsChanged();
            }
        });
        // Reaches the formatter of the spinner's text field: every valid keystroke commits and
        // fires onSecondsChanged, and invalid characters are rejected as they are typed.
        final DefaultFormatter formatter = (DefaultFormatter)
                ((JFormattedTextField) alertSecondsSpinner.getEditor().getComponent(0)).getFormatter();
        formatter.setCommitsOnValidEdit(true);
        formatter.setAllowsInvalid(false);

        northPanel.add(alertSecondsSpinner, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0,
                                                                   0));

        JButton addButton = new JButton("Add refresh");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addTask();
            }
        });
        northPanel.add(addButton, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                                                         GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));

        RestartUtils.updateFocusability(northPanel);
        RestartUtils.computePreferredHeight(northPanel);

        middleSpacer = Box.createVerticalStrut(15);
        getContentPane().add(middleSpacer);

        taskListPanel = new JPanel();
        taskListPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        taskScrollPane = new JScrollPane(taskListPanel);

        taskListPanel.setLayout(new BoxLayout(taskListPanel, BoxLayout.Y_AXIS));
        taskScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        getContentPane().add(taskScrollPane);
    }

    private void loadSettings() {

        // Both calls fire their listeners; the initializing flag keeps those listeners from
        // writing back into restartSettings.
        alertBeforeCheckBox.setSelected(restartSettings.isAlertBeforeRestart());
        alertSecondsSpinner.setValue(restartSettings.getValSpinnerAlertBeforeRestartSeconds());
        updateSpinnerEnabled();
        nextTaskId = restartSettings.getNewTaskId();
        // Rows are built in list order, so the panel order matches the settings order.
        taskSettingsList = restartSettings.getRestartTaskSettingsList();
        for (int i = 0; i < taskSettingsList.size(); i++) {
            addTaskRow(taskSettingsList.get(i));
        }
    }

    private void createRemoveListener() {
        removeListener = new RefreshTaskPanel.TaskRemoveListener() {
            @Override
            public void onRemoveRequested(long taskId) {
                removeTask(taskId);
            }
        };
    }

    private void removeTask(long taskId) {
        Container contentPane = taskListPanel;
        // Only the first task with the id is removed. Returning right after the list removal keeps
        // the for-each from continuing over the changed list, which would throw
        // ConcurrentModificationException.
        for (RestartTaskSettings task : taskSettingsList) {
            if (task.getId() == taskId) {
                // Every panel with this id is removed from the view, and then the layout and
                // painting are refreshed.
                for (Component component : contentPane.getComponents()) {
                    if (component instanceof RefreshTaskPanel && ((RefreshTaskPanel) component).getTaskId() == taskId) {
                        contentPane.remove(component);
                        contentPane.revalidate();
                        contentPane.repaint();
                    }
                }
                taskSettingsList.remove(task);
                return;
            }
        }
    }

    private void addTask() {
        addTaskRow(null);
    }

    private void addTaskRow(RestartTaskSettings settings) {
        // A null argument means a new task. For example, with nextTaskId 7 the task gets id 7,
        // restartSettings stores 8, and its time is the current time of day. Existing tasks pass
        // their settings and only get a panel.
        if (settings == null) {
            settings = new RestartTaskSettings();
            settings.setId(nextTaskId++);
            restartSettings.setNewTaskId(nextTaskId);
            settings.setTime(RestartUtils.getTimeOfDayMillis(new Date()));
            // add it to settings model
            taskSettingsList.add(settings);
        }
        // add it to GUI
        taskListPanel.add(createTaskRow(settings));
        // Revalidates so the scroll pane lays out again with the added row.
        taskListPanel.revalidate();
    }

    private JPanel createTaskRow(RestartTaskSettings settings) {
        return new RefreshTaskPanel(removeListener, settings);
    }

    private void onAlertToggled() {
        if (initializing) {
            return;
        }
        // The spinner stays enabled only while alerts are turned on.
        restartSettings.setAlertBeforeRestart(alertBeforeCheckBox.isSelected());
        updateSpinnerEnabled();
    }

    private void onSecondsChanged() {
        if (initializing) {
            return;
        }
        // The model is an integer SpinnerNumberModel from 0 to 300, so the value is an Integer.
        restartSettings.setValSpinnerAlertBeforeRestartSeconds((Integer) alertSecondsSpinner.getValue());
    }

    private void updateSpinnerEnabled() {
        alertSecondsSpinner.setEnabled(alertBeforeCheckBox.isSelected());

    }

    @Override
    public void dispose() {
        // Unregisters first, then asks the scheduler to schedule again now that editing has ended.
        RestartScheduler.getInstance().clearRestartDialog();
        RestartScheduler.getInstance().scheduleRestart();
        if (missedTask != null) {
            // Queued on the Swing thread, so it runs after this dialog is disposed and has no
            // parent window.
            SwingUtilities.invokeLater(() -> {
              JOptionPane.showMessageDialog(null, "You missed refresh while you were in scheduling dialog.\n" +
                      "Please refresh manually if needed.");
            });
        }
        super.dispose();
    }

    public void setMissedTask(RestartTaskSettings task) {
        missedTask = task;
    }

    public void refreshTaskRows() {
        // Asks each task row to re-read its settings through refreshFromSettings.
        for (Component component : taskListPanel.getComponents()) {
            if (component instanceof RefreshTaskPanel) {
                ((RefreshTaskPanel) component).refreshFromSettings();
            }
        }
    }
}
