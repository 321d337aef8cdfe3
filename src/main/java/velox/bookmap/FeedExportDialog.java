/*
 * Builds and runs a dialog that collects options for exporting a feed or for starting a recording,
 * then hands them to the caller. The constructor lays out radio groups for the start and end time,
 * spinners for custom times, one check box per instrument and a continue-recording box;
 * recordingMode hides the end-time rows. Listeners keep the spinners, instrument boxes, export
 * button and continue-recording box in step with the selections. Pressing Export or Enter calls
 * startExport, which packs the choices into an ExportSettings. It passes them to
 * ExportCallbacks.export together with an ExportListener that can close the dialog and reports the
 * flag set by the cancel button.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.text.DefaultFormatter;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public class FeedExportDialog extends BaseDialog {
    /**
     * How an export boundary is chosen: FILE for the start or end of the file, CURRENT_TIME for
     * the present moment, CUSTOM for the spinner value. Only CUSTOM gets a non-zero time from
     * selectedTimeNanos.
     */
    public static enum TimeMode {
        FILE,
        CURRENT_TIME,
        CUSTOM;
    };

    /**
     * Value object passed to ExportCallbacks.export. The two modes are final, while the times,
     * aliases and continue flag stay public and mutable for the receiver.
     */
    public static class ExportSettings {
        public final TimeMode startType;
        public final TimeMode endType;
        public long startTime;
        public long endTime;
        public ArrayList<String> aliases;
        public boolean continueRecording;

        public ExportSettings(TimeMode startType, long startTime
                , TimeMode endType, long endTime
                , ArrayList<String> aliases
                , boolean continueRecording) {
            this.startType = startType;
            this.startTime = startTime;
            this.endType = endType;
            this.endTime = endTime;
            this.aliases = aliases;
            this.continueRecording = continueRecording;

            // A reversed range is only logged, not rejected. Because non-custom modes carry time
            // 0, a custom start of 1000 with a current-time end of 0 also logs this warning.
            if(endTime < startTime) {
                Log.warn("Exporting time to " + endTime + " was < time from " + startTime);
            }

            // Continuing to record is only allowed when the export ends at the current time; any
            // other end mode throws after the fields are already set. startExport keeps this rule
            // by forcing CURRENT_TIME in recording mode, and the end-radio listener clears the box
            // otherwise.
            if(continueRecording && endType != TimeMode.CURRENT_TIME) {
                throw new IllegalStateException("Incompatible options: continue recording and " + endType);
            }
        }

        @Override
        public String toString() {
            return "From [" + startType + " " + startTime + "] to [" + endType + " " + endTime + "]"
                    + ", aliases: " + aliases;
        }
    }

    /**
     * 3,600,000,000,000 ns. It places the start spinner's requested value one hour before the
     * minimum time, which createTimeSpinner then clamps up to the minimum.
     */
    private static final long oneHourNanos = TimeUnit.HOURS.toNanos(1);

    private javax.swing.JRadioButton startOfFileRadio;
    private javax.swing.JRadioButton currentTimeStartRadio;
    private javax.swing.JRadioButton customTimeStartRadio;

    private javax.swing.JRadioButton endOfFileRadio;
    private javax.swing.JRadioButton currentTimeEndRadio;
    private javax.swing.JRadioButton customTimeEndRadio;

    private javax.swing.JRadioButton allInstrumentsRadio;
    private javax.swing.JRadioButton selectedInstrumentsRadio;

    private JSpinner startSpinner;
    private JSpinner endSpinner;
    private JButton cancelButton;
    private JButton exportButton;

    private ExportCallbacks callbacks;

    /**
     * Keyed by instrument name as returned by getInstrumentNames. A repeated name replaces the
     * earlier box in the map, while both boxes stay on the panel.
     */
    private Map<String, javax.swing.JCheckBox> instrumentCheckBoxes = new HashMap<>();
    private JPanel instrumentPanel;

    private JProgressBar progressBar;
    private JLabel progressSpacerLabel;
    private JLabel exportingFeedLabel;
    private JLabel exportingFeedSpacerLabel;

    private JCheckBox continueRecordingCheckBox;
    /**
     * Remembers the continue-recording tick while the box is forced off by an end mode other than
     * current time, so the tick can be restored when current time is picked again.
     */
    private boolean savedContinueRecording = false;

    /**
     * Set on the Swing thread by the cancel button and read through ExportListener.isCancelled,
     * possibly from another thread; volatile makes the write visible there. Nothing resets it, so
     * once cancel is pressed the dialog stays cancelled.
     */
    private volatile boolean cancelRequested = false;

    /**
     * True when the dialog starts a recording rather than exporting. In that case the end-time
     * rows are hidden, the end mode is always CURRENT_TIME and continue-recording is always on.
     */
    private final boolean recordingMode;

    private JPanel buttonPanel;
    private GridBagConstraints startRadioConstraints;
    private GridBagConstraints startCustomConstraints;
    private GridBagConstraints startSpinnerConstraints;
    private GridBagConstraints instrumentsLabelConstraints;
    private GridBagConstraints allInstrumentsConstraints;
    private GridBagConstraints selectedInstrumentsConstraints;
    private GridBagConstraints instrumentsPaneConstraints;
    private GridBagConstraints progressConstraints;
    private GridBagConstraints exportingFeedConstraints;
    private GridBagConstraints toLabelConstraints;
    private GridBagConstraints endLabelConstraints;
    private GridBagConstraints endCurrentTimeConstraints;
    private GridBagConstraints endCustomTimeConstraints;
    private GridBagConstraints continueRecordingConstraints;

    /**
     * recordingMode and callbacks are assigned before buildLayout because it reads both. pack runs
     * after the layout exists, so the fixed, non-resizable size covers every row, including the
     * spacer rows.
     */
    public FeedExportDialog(Frame parent, ExportCallbacks callbacks, boolean recordingMode) {
        super(parent, true);

        this.recordingMode = recordingMode;
        this.callbacks = callbacks;

        buildLayout();

        setTitle(recordingMode?"Start recording...":"Export feed...");

        pack();
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    private void buildLayout() {
        GridBagLayout layout = new GridBagLayout();
        // The grid has 17 rows and 4 columns. The first and last row and column are fixed 10-pixel
        // margins, and all content sits in columns 1 and 2.
        layout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        layout.rowHeights = new int[]{10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10};
        layout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0};
        layout.columnWidths = new int[]{10, 0, 0, 10};
        getContentPane().setLayout(layout);

        
        // The start spinner ranges from the minimum to the current time, and its requested value
        // of min minus one hour is clamped to the minimum. Both spinner calls throw if getMinTime
        // exceeds getCurrentTime.
        startSpinner = createTimeSpinner(callbacks.getMinTime(), callbacks.getCurrentTime(), callbacks.getMinTime() - oneHourNanos);
        // The end spinner shares that range and starts at getMaxTime, clamped down to the current
        // time when the maximum lies beyond it.
        endSpinner = createTimeSpinner(callbacks.getMinTime(), callbacks.getCurrentTime(), callbacks.getMaxTime());

        
        JLabel fromLabel = new JLabel("From:");
        JLabel toLabel = new JLabel("To:");
        JLabel instrumentsLabel = new JLabel("Include instruments:");

        javax.swing.ButtonGroup startButtonGroup = new javax.swing.ButtonGroup();
        javax.swing.ButtonGroup endButtonGroup = new javax.swing.ButtonGroup();
        javax.swing.ButtonGroup instrumentsButtonGroup = new javax.swing.ButtonGroup();

        instrumentPanel = new JPanel();
        instrumentPanel.setLayout(new BoxLayout(instrumentPanel, BoxLayout.Y_AXIS));
        JScrollPane instrumentsScrollPane = new JScrollPane(instrumentPanel);
        Set<String> selectedInstruments = callbacks.getSelectedInstruments();
        // Each box starts ticked when its name is in getSelectedInstruments, and every click
        // re-evaluates whether the export button is enabled.
        for(String name : callbacks.getInstrumentNames()) {
            JCheckBox checkBox = new JCheckBox(name);
            instrumentCheckBoxes.put(name, checkBox);
            instrumentPanel.add(checkBox);
            checkBox.setSelected(selectedInstruments.contains(name));
            checkBox.addActionListener((event) -> updateExportButton());
        }

        continueRecordingCheckBox = new JCheckBox("Continue recording feed to new file after export");
        continueRecordingCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Reverts a fresh tick when Utils.isRestricted reports the recording flag as
                // restricted, so the box cannot stay selected in that case.
                if(continueRecordingCheckBox.isSelected() && Utils.isRestricted(FeatureFlags.allowRecording)) {
                    continueRecordingCheckBox.setSelected(false);
                }
            }

        });


        startOfFileRadio = new JRadioButton("Start of the file");
        currentTimeStartRadio = new JRadioButton("Current time");
        customTimeStartRadio = new JRadioButton("Custom time:");
        startButtonGroup.add(startOfFileRadio);
        startButtonGroup.add(currentTimeStartRadio);
        startButtonGroup.add(customTimeStartRadio);
        // A ChangeListener fires on any change of the button model, so the spinner follows
        // deselection too, which happens when the group selects a sibling radio.
        customTimeStartRadio.addChangeListener((event) -> startSpinner.setEnabled(customTimeStartRadio.isSelected()));


        endOfFileRadio = new JRadioButton("End of the file");

        currentTimeEndRadio = new JRadioButton("Current time");
        customTimeEndRadio = new JRadioButton("Custom time:");
        endButtonGroup.add(endOfFileRadio);
        endButtonGroup.add(currentTimeEndRadio);
        endButtonGroup.add(customTimeEndRadio);
        customTimeEndRadio.addChangeListener((event) -> endSpinner.setEnabled(customTimeEndRadio.isSelected()));

        allInstrumentsRadio = new JRadioButton("All");
        selectedInstrumentsRadio = new JRadioButton("Selected...");
        instrumentsButtonGroup.add(allInstrumentsRadio);
        instrumentsButtonGroup.add(selectedInstrumentsRadio);
        allInstrumentsRadio.addActionListener((event) -> updateExportButton());
        selectedInstrumentsRadio.addActionListener((event) -> {
            updateExportButton();
            updateInstrumentsEnabled();
        });

        // A ChangeListener also fires for rollover and press changes. The isEnabled checks make
        // saving and restoring happen once per transition, instead of overwriting the saved tick
        // on every event.
        currentTimeEndRadio.addChangeListener((event) -> {
            if(currentTimeEndRadio.isSelected()) {
                // Restore the checkbox state saved when another end mode was chosen
                if(!continueRecordingCheckBox.isEnabled()) {
                    continueRecordingCheckBox.setEnabled(FeatureFlags.allowRecording || FeatureFlags.extendedRecordingEnabled);
                    continueRecordingCheckBox.setSelected(savedContinueRecording);
                }
            } else {
                // Leaving the current-time end saves the tick, then clears and disables the box.
                // The settings therefore never combine continue-recording with another end mode,
                // which the ExportSettings constructor would reject.
                if(continueRecordingCheckBox.isEnabled()) {
                    savedContinueRecording = continueRecordingCheckBox.isSelected();
                    continueRecordingCheckBox.setSelected(false);
                    continueRecordingCheckBox.setEnabled(false);}
            }
        });

        // By default, start is at the current time when recording and at the file start when
        // exporting. The end is current time and instruments are All in both modes.
        if(recordingMode) {
            currentTimeStartRadio.setSelected(true);
        } else {
            startOfFileRadio.setSelected(true);
        }
        currentTimeEndRadio.setSelected(true);
        allInstrumentsRadio.setSelected(true);
        // The spinners are synced explicitly because selecting the other radios leaves the custom
        // radios' models untouched, so their listeners do not run here.
        endSpinner.setEnabled(customTimeEndRadio.isSelected());
        startSpinner.setEnabled(customTimeStartRadio.isSelected());
        continueRecordingCheckBox.setEnabled(currentTimeEndRadio.isSelected());

        updateInstrumentsEnabled();

        // The progress bar and the "Exporting feed..." label start hidden. Empty spacer labels of
        // the same size hold their cells, so the layout keeps room for them until startExport
        // swaps them in.
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressSpacerLabel = new JLabel("");
        progressSpacerLabel.setMinimumSize(progressBar.getMinimumSize());
        progressSpacerLabel.setPreferredSize(progressBar.getPreferredSize());
        progressSpacerLabel.setMaximumSize(progressBar.getMaximumSize());
        progressBar.setVisible(false);

        exportingFeedLabel = new JLabel("Exporting feed...");
        exportingFeedSpacerLabel = new JLabel("");
        exportingFeedSpacerLabel.setMinimumSize(exportingFeedLabel.getMinimumSize());
        exportingFeedSpacerLabel.setPreferredSize(exportingFeedLabel.getPreferredSize());
        exportingFeedSpacerLabel.setMaximumSize(exportingFeedSpacerLabel.getMaximumSize());
        exportingFeedLabel.setVisible(false);

        

        // The row counter advances once per full-width row. The custom-time radio and its spinner
        // share one row, so it is advanced separately after each pair.
        int row = 1;

        GridBagConstraints fromLabelConstraints = new GridBagConstraints();
        fromLabelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        fromLabelConstraints.gridx = 1;
        fromLabelConstraints.gridy = row;
        fromLabelConstraints.weightx = 0.0;
        fromLabelConstraints.gridwidth = 2;
        fromLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(fromLabel, fromLabelConstraints);

        GridBagConstraints startOfFileConstraints = new GridBagConstraints();
        startOfFileConstraints.gridx = 1;
        startOfFileConstraints.gridy = row;
        startOfFileConstraints.weightx = 0.0;
        startOfFileConstraints.gridwidth = 2;
        startOfFileConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(startOfFileRadio, startOfFileConstraints);

        startRadioConstraints = new GridBagConstraints();
        startRadioConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        startRadioConstraints.gridx = 1;
        startRadioConstraints.gridy = row;
        startRadioConstraints.weightx = 0.0;
        startRadioConstraints.gridwidth = 2;
        startRadioConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(currentTimeStartRadio, startRadioConstraints);

        startCustomConstraints = new GridBagConstraints();
        startCustomConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        startCustomConstraints.gridx = 1;
        startCustomConstraints.gridy = row;
        startCustomConstraints.weightx = 0.0;
        startCustomConstraints.gridwidth = 1;
        startCustomConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(customTimeStartRadio, startCustomConstraints);

        startSpinnerConstraints = new GridBagConstraints();
        startSpinnerConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        startSpinnerConstraints.gridx = 2;
        // Fixed at 4, which equals row at this point: row 1 holds From, 2 the file start, 3 the
        // current time and 4 the custom time.
        startSpinnerConstraints.gridy = 4;
        startSpinnerConstraints.weightx = 0.0;
        startSpinnerConstraints.gridwidth = 1;
        startSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(startSpinner, startSpinnerConstraints);

        row++;

        
        toLabelConstraints = new GridBagConstraints();
        toLabelConstraints.insets = new java.awt.Insets(10, 0, 5, 5);
        toLabelConstraints.gridx = 1;
        toLabelConstraints.gridy = row;
        toLabelConstraints.weightx = 0.0;
        toLabelConstraints.gridwidth = 2;
        toLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(toLabel, toLabelConstraints);
        // Recording mode hides every end-time widget, leaving their grid rows empty.
        toLabel.setVisible(!recordingMode);

        endLabelConstraints = new GridBagConstraints();
        endLabelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        endLabelConstraints.gridx = 1;
        endLabelConstraints.gridy = row;
        endLabelConstraints.weightx = 0.0;
        endLabelConstraints.gridwidth = 2;
        endLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(endOfFileRadio, endLabelConstraints);
        // The end-of-file choice is also hidden when VersionInfo.enabled is set, while the
        // continue-recording box below is shown only in that case.
        endOfFileRadio.setVisible(!recordingMode && !VersionInfo.enabled);

        endCurrentTimeConstraints = new GridBagConstraints();
        endCurrentTimeConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        endCurrentTimeConstraints.gridx = 1;
        endCurrentTimeConstraints.gridy = row;
        endCurrentTimeConstraints.weightx = 0.0;
        endCurrentTimeConstraints.gridwidth = 2;
        endCurrentTimeConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(currentTimeEndRadio, endCurrentTimeConstraints);
        currentTimeEndRadio.setVisible(!recordingMode);

        endCustomTimeConstraints = new GridBagConstraints();
        endCustomTimeConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        endCustomTimeConstraints.gridx = 1;
        endCustomTimeConstraints.gridy = row;
        endCustomTimeConstraints.weightx = 0.0;
        endCustomTimeConstraints.gridwidth = 1;
        endCustomTimeConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(customTimeEndRadio, endCustomTimeConstraints);
        customTimeEndRadio.setVisible(!recordingMode);

        GridBagConstraints endSpinnerConstraints = new GridBagConstraints();
        endSpinnerConstraints.gridx = 2;
        endSpinnerConstraints.gridy = row;
        endSpinnerConstraints.weightx = 0.0;
        endSpinnerConstraints.gridwidth = 1;
        endSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(endSpinner, endSpinnerConstraints);
        endSpinner.setVisible(!recordingMode);

        row++;

        continueRecordingConstraints = new GridBagConstraints();
        continueRecordingConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        continueRecordingConstraints.gridx = 1;
        continueRecordingConstraints.gridy = row;
        continueRecordingConstraints.weightx = 0.0;
        continueRecordingConstraints.gridwidth = 2;
        continueRecordingConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(continueRecordingCheckBox, continueRecordingConstraints);
        continueRecordingCheckBox.setVisible(!recordingMode && VersionInfo.enabled);

        

        instrumentsLabelConstraints = new GridBagConstraints();
        instrumentsLabelConstraints.insets = new java.awt.Insets(10, 0, 5, 5);
        instrumentsLabelConstraints.gridx = 1;
        instrumentsLabelConstraints.gridy = row;
        instrumentsLabelConstraints.weightx = 0.0;
        instrumentsLabelConstraints.gridwidth = 2;
        instrumentsLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(instrumentsLabel, instrumentsLabelConstraints);

        allInstrumentsConstraints = new GridBagConstraints();
        allInstrumentsConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        allInstrumentsConstraints.gridx = 1;
        allInstrumentsConstraints.gridy = row;
        allInstrumentsConstraints.weightx = 0.0;
        allInstrumentsConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(allInstrumentsRadio, allInstrumentsConstraints);

        selectedInstrumentsConstraints = new GridBagConstraints();
        selectedInstrumentsConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        selectedInstrumentsConstraints.gridx = 1;
        selectedInstrumentsConstraints.gridy = row;
        selectedInstrumentsConstraints.weightx = 0.0;
        selectedInstrumentsConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(selectedInstrumentsRadio, selectedInstrumentsConstraints);

        instrumentsPaneConstraints = new GridBagConstraints();
        instrumentsPaneConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        instrumentsPaneConstraints.gridx = 2;
        instrumentsPaneConstraints.gridy = row;
        instrumentsPaneConstraints.weightx = 0.0;
        instrumentsPaneConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(instrumentsScrollPane, instrumentsPaneConstraints);

        

        row++;

        progressConstraints = new GridBagConstraints();
        progressConstraints.insets = new java.awt.Insets(10, 0, 5, 5);
        progressConstraints.gridx = 1;
        progressConstraints.gridy = row;
        progressConstraints.weightx = 0.0;
        progressConstraints.gridwidth = 2;
        progressConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;
        getContentPane().add(progressBar, progressConstraints);

        // The spacer is added with the same constraints, into the same cell as the progress bar;
        // only one of the two is visible at a time.
        getContentPane().add(progressSpacerLabel, progressConstraints);

        exportingFeedConstraints = new GridBagConstraints();
        exportingFeedConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        exportingFeedConstraints.gridx = 1;
        exportingFeedConstraints.gridy = row;
        exportingFeedConstraints.weightx = 0.0;
        exportingFeedConstraints.gridwidth = 2;
        exportingFeedConstraints.fill = GridBagConstraints.HORIZONTAL;
        row++;

        getContentPane().add(exportingFeedLabel, exportingFeedConstraints);
        getContentPane().add(exportingFeedSpacerLabel, exportingFeedConstraints);
        row++;

        

        buttonPanel = new JPanel();
        GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
        buttonPanelConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        buttonPanelConstraints.fill = GridBagConstraints.BOTH;
        buttonPanelConstraints.gridwidth = 2;
        buttonPanelConstraints.gridx = 1;
        buttonPanelConstraints.gridy = row;
        getContentPane().add(buttonPanel, buttonPanelConstraints);

        GridBagLayout buttonLayout = new GridBagLayout();
        buttonLayout.columnWidths = new int[]{100, 0, 100, 0};
        buttonLayout.rowHeights = new int[]{0, 0};
        // Columns are a fixed 100-pixel export button, a stretching gap with weight 1 and a fixed
        // 100-pixel cancel button. The trailing Double.MIN_VALUE weights are the usual
        // GridBagLayout filler.
        buttonLayout.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        buttonLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        buttonPanel.setLayout(buttonLayout);

        exportButton = new JButton(recordingMode?"Start":"Export");
        GridBagConstraints exportButtonConstraints = new GridBagConstraints();
        exportButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
        exportButtonConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        exportButtonConstraints.gridx = 0;
        exportButtonConstraints.gridy = 0;
        buttonPanel.add(exportButton, exportButtonConstraints);
        // Asks the callbacks for a name on each press, and startExport returns at once when that
        // name is null.
        exportButton.addActionListener((event) -> startExport(callbacks.getExportName()));

        cancelButton = new JButton(recordingMode?"Cancel":"Stop export");
        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
        cancelButtonConstraints.gridx = 2;
        cancelButtonConstraints.gridy = 0;
        buttonPanel.add(cancelButton, cancelButtonConstraints);
        // Cancel only raises the flag, which the export code sees through
        // ExportListener.isCancelled. The button stays disabled until startExport begins an
        // export.
        cancelButton.addActionListener((event) -> cancelRequested = true);
        cancelButton.setEnabled(false);

        row++;

        // From here on the enabled state depends only on the feature flags. The end-radio listener
        // disables the box again on later mode changes.
        continueRecordingCheckBox.setEnabled(FeatureFlags.allowRecording || FeatureFlags.extendedRecordingEnabled);
    }

    /**
     * Enabled when All is chosen or at least one instrument box is ticked. With Selected and no
     * ticks, or with no instruments, it is disabled and shows a hint tooltip.
     */
    private void updateExportButton() {
        boolean exportButtonEnabled = false;
        if(allInstrumentsRadio.isSelected()) {
            exportButtonEnabled = true;
        } else {
            for(JCheckBox checkBox : instrumentCheckBoxes.values()) {
                if(checkBox.isSelected()) {exportButtonEnabled = true;}
            }
        }
        exportButton.setEnabled(exportButtonEnabled);
        exportButton.setToolTipText(exportButtonEnabled?null:"You should select at least one instrument to export");
    }

    /**
     * Enables each instrument box only while Selected is chosen. It is called at build time and
     * when Selected is clicked.
     */
    private void updateInstrumentsEnabled() {
        for(Component component : instrumentPanel.getComponents()) {
            component.setEnabled(selectedInstrumentsRadio.isSelected());
        }
    }

    /**
     * Returns 0 for the file and current-time modes, so only the custom mode yields a value.
     * Throws when no radio in the group is selected.
     */
    private long selectedTimeNanos(javax.swing.JRadioButton startOfFile
            , javax.swing.JRadioButton currentTime
            , javax.swing.JRadioButton customTime
            , JSpinner customTimeSpinner
            ) {
        if(startOfFile.isSelected()) {
            return 0;
        } else if(currentTime.isSelected()) {
            return 0;
        } else if(customTime.isSelected()) {
            // SpinnerDateModel holds a Date, so this returns Date.getTime(), milliseconds since
            // the epoch.
            Date date = (Date)customTimeSpinner.getValue();
            return date.getTime();
        } else {
            throw new IllegalStateException("None radiobutton selected");
        }
    }

    /**
     * Maps the selected radio of a group to its TimeMode, checking the radios in the same order as
     * selectedTimeNanos.
     */
    private TimeMode selectedTimeMode(javax.swing.JRadioButton startOfFile
            , javax.swing.JRadioButton currentTime
            , javax.swing.JRadioButton customTime
    ) {
        if(startOfFile.isSelected()) {
            return TimeMode.FILE;
        } else if(currentTime.isSelected()) {
            return TimeMode.CURRENT_TIME;
        } else if(customTime.isSelected()) {
            return TimeMode.CUSTOM;
        } else {
            throw new IllegalStateException("None radiobutton selected");
        }
    }

    /**
     * A null name aborts before anything changes.
     */
    private void startExport(String exportName) {
        if(exportName == null) return;

        // Recording mode always continues recording. Otherwise the box decides, and the box can
        // only be ticked while the end is current time.
        boolean continueRecording = recordingMode || continueRecordingCheckBox.isSelected();

        String whatToBeRecorded;
        if(continueRecording) {
            whatToBeRecorded = "orders";
        } else {
            whatToBeRecorded = "data and orders";
        }

        // Only asks while a recording is running. Any answer other than Yes, including closing the
        // prompt, aborts with the dialog unchanged.
        if(callbacks.isRecording() && JOptionPane.YES_OPTION !=
                JOptionPane.showConfirmDialog(this,
                "Export will stop " + whatToBeRecorded + " recording. Do you want to export feed?"
                , "The recording will be stopped"
                , JOptionPane.YES_NO_OPTION)) {
            return;
        }

        cancelButton.setEnabled(true);

        // From here the export is committed: cancel becomes usable and the spacers give way to the
        // progress bar and label.
        exportingFeedSpacerLabel.setVisible(false);
        exportingFeedLabel.setVisible(true);
        progressSpacerLabel.setVisible(false);
        progressBar.setVisible(true);

        long startTime = selectedTimeNanos(startOfFileRadio, currentTimeStartRadio, customTimeStartRadio, startSpinner);
        long endTime = selectedTimeNanos(endOfFileRadio, currentTimeEndRadio, customTimeEndRadio, endSpinner);
        TimeMode startType = selectedTimeMode(startOfFileRadio, currentTimeStartRadio, customTimeStartRadio);
        // In recording mode the hidden end radios are ignored and CURRENT_TIME is forced, so
        // ExportSettings accepts continueRecording.
        TimeMode endType = recordingMode?TimeMode.CURRENT_TIME
                                        :selectedTimeMode(endOfFileRadio, currentTimeEndRadio, customTimeEndRadio);

        ArrayList<String> aliases = new ArrayList<>();
        // With All chosen, every name is included regardless of ticks. The names come in HashMap
        // iteration order, which is unspecified.
        for(Map.Entry<String, JCheckBox> entry : instrumentCheckBoxes.entrySet()) {
            if(allInstrumentsRadio.isSelected()
                    || entry.getValue().isSelected()) {
                aliases.add(entry.getKey());
            }
        }

        ExportSettings settings = new ExportSettings(
                startType, startTime
              , endType, endTime
              , aliases
              , continueRecording
        );

        // The listener's close hides and disposes the dialog, and isCancelled exposes the cancel
        // flag. The export button is disabled only after export returns.
        callbacks.export(settings, new ExportListener() {

            @Override
            public void close() {
                setVisible(false);
                dispose();
            }

            @Override
            public boolean isCancelled() {
                return cancelRequested;
            }
        }, exportName);
        exportButton.setEnabled(false);
    }

    /**
     * Bounds and value are in nanoseconds and are truncated to milliseconds for the Date model;
     * for example, 1,999,999 ns becomes 1 ms. Throws IllegalArgumentException when min exceeds
     * max.
     */
    private JSpinner createTimeSpinner(long minTime, long maxTime, long timeValue) {
        if(minTime > maxTime) {
            throw new IllegalArgumentException(
                    "Min time should not be higher than max time: " + minTime + " " + maxTime);
        }

        SpinnerDateModel model = new SpinnerDateModel();
        JSpinner spinner = new JSpinner(model);

        // The format shows milliseconds and the zone name, in the time zone from the general
        // settings rather than the JVM default.
        JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, "dd-MMM-yyyy HH:mm:ss.SSS (zzz)");
        editor.getFormat().setTimeZone(SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone());
        spinner.setEditor(editor);

        // Commits each valid keystroke to the model at once and refuses edits that would make the
        // text unparseable.
        JFormattedTextField tf = (JFormattedTextField) spinner.getEditor().getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) tf.getFormatter();
        formatter.setCommitsOnValidEdit(true);
        formatter.setAllowsInvalid(false);

        // Clamps the value into [min, max]: with min 100 and max 500, a value of 50 becomes 100
        // and 900 becomes 500.
        timeValue = Math.min(maxTime, Math.max(minTime, timeValue));
        long timeValueMillis = TimeUnit.NANOSECONDS.toMillis(timeValue);
        long minTimeMillis = TimeUnit.NANOSECONDS.toMillis(minTime);
        long maxTimeMillis = TimeUnit.NANOSECONDS.toMillis(maxTime);

        model.setValue(new Date(timeValueMillis));
        model.setStart(new Date(minTimeMillis));
        model.setEnd(new Date(maxTimeMillis));

        return spinner;
    }

    /**
     * Enter, as judged by isEnterKeyPressed, clicks the export button instead of reaching the
     * focused component; other keys go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ke) {
        if(isEnterKeyPressed(ke)) {
            exportButton.doClick(0);
            return true;
        } else {
            return super.dispatchKeyEvent(ke);
        }
    }

    /**
     * Supplies the data and runs the export. Times from getMinTime, getMaxTime and getCurrentTime
     * are nanoseconds, converted to milliseconds for the spinners. A null from getExportName
     * cancels the export.
     */
    public static interface ExportCallbacks {
        void export(
                ExportSettings settings
              , ExportListener listener
              , String name);
        List<String> getInstrumentNames();
        Set<String> getSelectedInstruments();
        String getExportName();

        long getMinTime();
        long getMaxTime();
        long getCurrentTime();

        boolean isRecording();
    }

    /**
     * Handed to the export code: close ends the dialog, and isCancelled returns true once cancel
     * has been pressed.
     */
    public static interface ExportListener {
        void close();
        boolean isCancelled();
    }
}
