/*
 * Builds the candlestick study tab and keeps its controls in step with the CandleSticksSettings
 * bean held inside ChartSettings. The constructor builds the widgets. It then runs bindListeners,
 * which groups the mode radios, loads the bean into the controls and only then attaches the
 * spinner and combo listeners. Last, it calls applyBarSettings to write width and interval back.
 * Each listener writes one bean field and ends in notifyChanged, which saves the whole
 * ChartSettings and asks the host window to relayout. In live mode the IntervalFilter narrows the
 * interval list, so the bean can end up holding a different interval than the one it was loaded
 * with.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.config.beans.ChartSettings;
import velox.config.beans.studies.CandleSticksSettings;

/**
 * Study tab for candlesticks. Every edit is written to CandleSticksSettings, then the chart
 * settings are saved and relayoutAndUpdate is called.
 */
public class CandlestickSettingsPanel extends AbstractSectionPanel implements StudyPanel {

    /**
     * The owning chart settings; notifyChanged saves this whole object, not only the candlestick
     * part.
     */
    private final ChartSettings chartSettings;
    /**
     * Candlestick bean taken from chartSettings once in the constructor; every control reads from
     * and writes to this instance.
     */
    private final CandleSticksSettings candleSettings;

    private JSpinner barWidthSpinner;
    private JComboBox<CandleInterval> intervalComboBox;
    private JRadioButton tradesRadio;
    private JRadioButton bboHighAskRadio;
    private JRadioButton bboHighBidRadio;
    private JCheckBox totalVwapBox;
    private JCheckBox bidAskVwapBox;

    /**
     * Decides which intervals the combo offers; it is read only while initComponents builds that
     * list.
     */
    private IntervalFilter intervalFilter;

    /**
     * Window asked to relayout and redraw after each saved change.
     */
    private final MainWindow studyHost;

    /**
     * Order matters here: the widgets must exist before bindListeners, and the closing
     * applyBarSettings stores whatever interval the combo ended up selecting, then saves and
     * relayouts once.
     */
    public CandlestickSettingsPanel(MainWindow studyHost, ChartSettings chartSettings, IntervalFilter intervalFilter) {
        // The superclass receives the bean's stored active flag as its starting state.
        super(chartSettings.getStudies().getCandleSticksSettings().isActive());
        this.studyHost = studyHost;
        this.chartSettings = chartSettings;
        this.candleSettings = chartSettings.getStudies().getCandleSticksSettings();
        this.intervalFilter = intervalFilter;
        this.initComponents();
        this.bindListeners();
        this.applyBarSettings();
    }

    private void initComponents() {
        this.tradesRadio = new JRadioButton("OHLC by Trades");
        this.bboHighAskRadio = new JRadioButton("OC by Trades, \"H\" by highest Ask, \"L\" by lowest Bid");
        this.bboHighBidRadio = new JRadioButton("OC by Trades \"H\" by highest Bid, \"L\" by lowest Ask");

        JLabel widthLabel = new JLabel("Body width (px):");
        this.barWidthSpinner = new JSpinner();
        // Width starts at 10 px and moves in steps of 1 between 5 and 100; because the model is
        // built from int values, the spinner returns Integer, which applyBarSettings casts.
        this.barWidthSpinner.setModel(new SpinnerNumberModel(10, 5, 100, 1));
        SwingUtils.setFixedWidth(200, this.barWidthSpinner);

        JLabel intervalLabel = new JLabel("Interval:");
        this.intervalComboBox = new JComboBox<>();
        List<CandleInterval> availableIntervals = new ArrayList<>();
        // In live mode only live intervals not shorter than the minimum are offered
        for (CandleInterval r : CandleInterval.values()) {
            if (this.intervalFilter.isLive()) {
                // Durations are compared in nanoseconds. A minimum of 5 seconds becomes
                // 5,000,000,000, so an interval lasting 1,000,000,000 ns is dropped. A null
                // minimum lets every live-capable interval through.
                if (r.allowsLive && (this.intervalFilter.getMinIntervalSeconds() == null || r.getDuration() >= TimeUnit.SECONDS.toNanos(this.intervalFilter.getMinIntervalSeconds()))) {
                    availableIntervals.add(r);
                }
            } else if (r.allowsHistory) {
                // Outside live mode the minimum is ignored and only the history flag counts.
                availableIntervals.add(r);
            }
        }
        // A DefaultComboBoxModel built from a non-empty array selects its first element, so the
        // combo already has a selection before loadSettings runs; an empty list leaves it with
        // none.
        this.intervalComboBox.setModel(new DefaultComboBoxModel<CandleInterval>(availableIntervals.toArray(new CandleInterval[0])));
        SwingUtils.setFixedWidth(200, this.intervalComboBox);

        this.totalVwapBox = new JCheckBox("Display total VWAP");
        this.bidAskVwapBox = new JCheckBox("Display bid/ask VWAP");

        GridBagConstraints gbcWidth = new GridBagConstraints();
        this.setLayout(new GridBagLayout());

        // Three titled groups are stacked in rows 0 to 2 of this panel: mode radios, then width
        // and interval, then the VWAP boxes.
        JPanel modePanel = new JPanel(new GridBagLayout());
        modePanel.setBorder(new TitledLineBorder("Mode", TitledLineBorder.SECONDARY_STYLE));

        JPanel sizePanel = new JPanel(new GridBagLayout());
        sizePanel.setBorder(new TitledLineBorder("Settings", TitledLineBorder.SECONDARY_STYLE));

        JPanel vwapPanel = new JPanel(new GridBagLayout());
        vwapPanel.setBorder(new TitledLineBorder("VWAP", TitledLineBorder.SECONDARY_STYLE));

        GridBagConstraints gbcMode = new GridBagConstraints();
        gbcMode.insets = new Insets(5, 5, 5, 5);
        gbcMode.fill = GridBagConstraints.HORIZONTAL;
        gbcMode.weightx = 1.0;
        gbcMode.gridx = 0;
        gbcMode.gridy = 0;
        modePanel.add(this.tradesRadio, gbcMode);

        gbcMode = new GridBagConstraints();
        gbcMode.insets = new Insets(5, 5, 5, 5);
        gbcMode.fill = GridBagConstraints.HORIZONTAL;
        gbcMode.weightx = 1.0;
        gbcMode.gridx = 0;
        gbcMode.gridy = 1;
        modePanel.add(this.bboHighAskRadio, gbcMode);

        gbcMode = new GridBagConstraints();
        gbcMode.insets = new Insets(5, 5, 5, 5);
        gbcMode.fill = GridBagConstraints.HORIZONTAL;
        gbcMode.weightx = 1.0;
        gbcMode.gridx = 0;
        gbcMode.gridy = 2;
        modePanel.add(this.bboHighBidRadio, gbcMode);

        gbcWidth = new GridBagConstraints();
        gbcWidth.insets = new Insets(5, 5, 5, 5);
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        // Only the label column carries weightx, so it absorbs extra width and the spinner and
        // combo keep their fixed 200 px.
        gbcWidth.anchor = GridBagConstraints.EAST;
        gbcWidth.weightx = 1.0;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 0;
        sizePanel.add(widthLabel, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.insets = new Insets(5, 5, 5, 5);
        gbcWidth.gridx = 1;
        gbcWidth.gridy = 0;
        sizePanel.add(this.barWidthSpinner, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.insets = new Insets(5, 5, 0, 5);
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        gbcWidth.anchor = GridBagConstraints.EAST;
        gbcWidth.weightx = 1.0;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 1;
        sizePanel.add(intervalLabel, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.insets = new Insets(5, 5, 5, 5);
        gbcWidth.gridx = 1;
        gbcWidth.gridy = 1;
        sizePanel.add(this.intervalComboBox, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.insets = new Insets(5, 5, 5, 5);
        gbcWidth.weightx = 1.0;
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 0;
        vwapPanel.add(this.totalVwapBox, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.insets = new Insets(5, 5, 5, 5);
        gbcWidth.weightx = 1.0;
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 1;
        vwapPanel.add(this.bidAskVwapBox, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        gbcWidth.anchor = GridBagConstraints.EAST;
        gbcWidth.weightx = 1.0;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 0;
        this.add(modePanel, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        gbcWidth.anchor = GridBagConstraints.EAST;
        gbcWidth.weightx = 1.0;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 1;
        this.add(sizePanel, gbcWidth);

        gbcWidth = new GridBagConstraints();
        gbcWidth.fill = GridBagConstraints.HORIZONTAL;
        gbcWidth.anchor = GridBagConstraints.EAST;
        gbcWidth.weightx = 1.0;
        gbcWidth.gridx = 0;
        gbcWidth.gridy = 2;
        this.add(vwapPanel, gbcWidth);
    }

    private void bindListeners() {
        // The group makes the three radios mutually exclusive. The handlers are ActionListeners,
        // which fire on user clicks but not on setSelected, so loadSettings does not write the
        // mode back or save.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.tradesRadio);
        buttonGroup.add(this.bboHighAskRadio);
        buttonGroup.add(this.bboHighBidRadio);
        this.tradesRadio.addActionListener(e -> {
            CandlestickSettingsPanel.this.candleSettings.setMode(CandleSticksSettings.CandlestickMode.TRADES);
            this.notifyChanged();
        });
        this.bboHighAskRadio.addActionListener(e -> {
            CandlestickSettingsPanel.this.candleSettings.setMode(CandleSticksSettings.CandlestickMode.BBO_HIGH_ASK_LOW_BID);
            this.notifyChanged();
        });
        this.bboHighBidRadio.addActionListener(e -> {
            CandlestickSettingsPanel.this.candleSettings.setMode(CandleSticksSettings.CandlestickMode.BBO_HIGH_BID_LOW_ASK);
            this.notifyChanged();
        });
        // This must run before the spinner and combo listeners exist: setValue and setSelectedItem
        // fire change and action events, which would otherwise call applyBarSettings and save
        // partway through construction.
        this.loadSettings();
        // The listener sits on the spinner's model, so any value change, from the arrows or from
        // typing, stores width and interval together and saves.
        this.barWidthSpinner.getModel().addChangeListener(e -> this.applyBarSettings());
        this.intervalComboBox.addActionListener(e -> this.applyBarSettings());
        // The VWAP boxes write only their own flag and leave width and interval alone.
        this.totalVwapBox.addActionListener(e -> {
            CandlestickSettingsPanel.this.candleSettings.setShowTotalVwap(CandlestickSettingsPanel.this.totalVwapBox.isSelected());
            this.notifyChanged();
        });
        this.bidAskVwapBox.addActionListener(e -> {
            CandlestickSettingsPanel.this.candleSettings.setShowBidAskVwap(CandlestickSettingsPanel.this.bidAskVwapBox.isSelected());
            this.notifyChanged();
        });
    }

    @Override
    public boolean isAvailable() {
        // Always true, so this tab is offered in every case.
        return true;
    }

    /**
     * Width is always stored. The interval is stored only when the combo has a selected item,
     * which an empty combo lacks; the stored interval is then kept.
     */
    private void applyBarSettings() {
        // This cast relies on the SpinnerNumberModel having been built from int values.
        int width = (Integer) this.barWidthSpinner.getValue();
        CandleInterval selectedInterval = (CandleInterval) this.intervalComboBox.getSelectedItem();

        this.candleSettings.setBarWidth(width);
        if (selectedInterval != null) {
            // Stored as the interval's duration, the same value fromDuration maps back to an entry
            // in loadSettings.
            this.candleSettings.setInterval(selectedInterval.getDuration());
        }
        this.notifyChanged();
    }

    private void notifyChanged() {
        // Saving comes before the relayout, and the entire ChartSettings is saved each time, so
        // every click or spinner step writes settings once.
        SettingsManager.getInstance().saveChartSettings(this.chartSettings);
        this.studyHost.relayoutAndUpdate();
    }

    /**
     * Pushes the bean into the controls. After construction the spinner and combo listeners are
     * attached, so calling this again can run applyBarSettings: a changed width does so, and
     * setSelectedItem does so on every call.
     */
    public void loadSettings() {
        this.tradesRadio.setSelected(this.candleSettings.getMode() == CandleSticksSettings.CandlestickMode.TRADES);
        this.bboHighAskRadio.setSelected(this.candleSettings.getMode() == CandleSticksSettings.CandlestickMode.BBO_HIGH_ASK_LOW_BID);
        this.bboHighBidRadio.setSelected(this.candleSettings.getMode() == CandleSticksSettings.CandlestickMode.BBO_HIGH_BID_LOW_ASK);
        this.barWidthSpinner.setValue(this.candleSettings.getBarWidth());

        // When fromDuration finds no entry, the selection is skipped. When the entry is not among
        // the offered ones, a non-editable JComboBox ignores it and keeps its current selection.
        // In both cases, the constructor's applyBarSettings then stores that current selection
        // instead.
        CandleInterval interval = CandleInterval.fromDuration(this.candleSettings.getInterval());
        if (interval != null) {
            this.intervalComboBox.setSelectedItem(interval);
        }

        this.totalVwapBox.setSelected(this.candleSettings.isShowTotalVwap());
        this.bidAskVwapBox.setSelected(this.candleSettings.isShowBidAskVwap());
    }

    /**
     * The bean's active flag comes from selected after super.setActive runs, not from state
     * directly. applyBarSettings then saves and refreshes.
     */
    @Override
    public void setActive(boolean state) {
        super.setActive(state);
        this.candleSettings.setActive(this.selected);
        // This runs even when only the active flag changed, so width and interval are stored again
        // and the settings are saved with the new flag.
        this.applyBarSettings();
    }

    @Override
    public String getStudyName() {
        return "Candlesticks";
    }

    /**
     * The panel is its own content; getComponent returns this same object.
     */
    public JPanel getPanel() {
        return this;
    }

    @Override
    public String getDescription() {
        // Returned as HTML markup that contains a link.
        return "Displays candlestick chart. For more information <a href='https://docs.example/api/v1/redirect/studies/candlesticks' style=\"color: #FFFFFF\">click here</a>.";
    }

    @Override
    public JComponent getComponent() {
        return this.getPanel();
    }
}
