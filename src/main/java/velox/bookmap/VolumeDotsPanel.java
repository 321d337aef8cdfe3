/*
 * Builds the Swing settings panel for the volume dots study: controls start from
 * VolumeDotsSettings, and each user change is written back, saved and shown on the chart through
 * refreshChart. The constructor runs initComponents, addListeners, layoutComponents and a full
 * refresh in that order, so the seeding calls in initComponents happen before the listeners added
 * in addListeners exist. Volume thresholds are stored as integers and shown divided by priceScale.
 * Clustering settings can be copied to or from the volume bars settings. refresh, loadSettings and
 * restoreDefaults push stored settings back into the controls.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.api.layer1.common.Log;
import velox.config.beans.ChartSettings;
import velox.config.beans.studies.ClusteringType;
import velox.config.beans.studies.VolumeBarSettings;
import velox.config.beans.studies.VolumeDotsDrawingType;
import velox.config.beans.studies.VolumeDotsSettings;

public class VolumeDotsPanel extends AbstractSectionPanel implements SettingsReloadListener, StudyPanel, ClusteringWidgets {

    /**
     * Options of the clustering combo, in display order; showClusteringControl decides which extra
     * controls each one shows.
     */
    public static final ClusteringType[] CLUSTERING_TYPES = {ClusteringType.NONE, ClusteringType.SMART,
            ClusteringType.BY_TIME, ClusteringType.BY_VOLUME, ClusteringType.BY_PRICE};

    /**
     * Shape the curve in smartParamFromSlider; SMART_MAX is the ratio reached at slider position
     * 100.
     */
    protected static final double SMART_MAX = 2.1465;
    protected static final double SMART_MAX_GAMMA = 0.3D;
    protected static final double SMART_MAX_LINEAR = 1.8D;
    protected static final double SMART_MAX_QUADRATIC = 2.0D;
    protected static final double SMART_QUADRATIC_KOEF = 10.0D;
    protected static final double SMART_TAN_ARGMULT = 1.37D;
    protected static final double SMART_TAN_KOEF = 5.0D;

    private JPanel buttonPanel;
    private JPanel transparencyPanel;
    private JPanel sizePanel;
    private JPanel displayPanel;
    private JPanel clusteringPanel;
    private JSpinner minPixelVolumeSpinner;
    private JSpinner minTradeSizeSpinner;
    private JButton applyPixelVolumeButton;
    private JButton applyTradeSizeButton;
    private JSlider alphaSlider;
    private JSlider circleSizeSlider;
    private JCheckBox showSizeOnToolbarCheckBox;
    public final JRadioButton dotsRadio = new JRadioButton("2D Dots");
    public final JRadioButton bubblesRadio = new JRadioButton("3D Bubbles");
    public final JRadioButton totalVolumeRadio = new JRadioButton("Total volume");
    public final JRadioButton volumeDeltaRadio = new JRadioButton("Volume delta (buy minus sell)");
    /**
     * Filled in initComponents with two entries, SECTORS to dotsRadio and SPHERES to bubblesRadio;
     * it drives selection, restore and the drawing-type listeners.
     */
    public final Map<VolumeDotsDrawingType, JRadioButton> drawingTypeRadios = new HashMap<>();
    private JComboBox<ClusteringType> clusteringTypeCombo;
    private JSlider smartParamSlider;
    private JComboBox<TimeClusteringItem> timeClusteringCombo;
    private JComboBox<Integer> volumeParamCombo;
    private JButton inheritButton;
    private JCheckBox smartOnTopCheckBox;
    private JButton applyToBarsButton;
    private JButton restoreButton;

    private MainWindow chartContext;
    private ChartSettings settings;
    /**
     * Set through setRefreshListener and told to reload only after APPLY TO BARS has changed the
     * bar settings.
     */
    private SettingsReloadListener refreshListener;
    private IntervalFilter intervalProvider;
    private double priceScale; // taken from the depth provider

    /**
     * @param chartContext    chart that is refreshed when settings change
     * @param settings        settings that are changed
     * @param intervalFilter  filter for the time clustering intervals
     */
    public VolumeDotsPanel(BookMapChart chartContext, ChartSettings settings, final IntervalFilter intervalFilter) {
        super(settings.getStudies().getVolumeDots().isActive());
        setSize(300, 210);
        this.chartContext = chartContext;
        this.settings = settings;
        // Must be set before initComponents, which divides the stored thresholds by it to build
        // the spinners.
        this.priceScale = chartContext.getProvider().getPrice(chartContext.getSymbol());
        this.intervalProvider = intervalFilter;
        initComponents();
        addListeners();
        layoutComponents();
        refreshChart(true);
    }

    private void initComponents() {
        VolumeDotsSettings curSettings = settings.getStudies().getVolumeDots();
        // Transparency is limited to 0..80, circle size to 0..100.
        circleSizeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, curSettings.getCurrentCircleSize());
        alphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 80, curSettings.getCurrentCircleAlpha());
        showSizeOnToolbarCheckBox = new JCheckBox("Display slider on the toolbar", curSettings.isShowCircleSizeOnToolbar());

        // The spinner shows the stored integer divided by priceScale, so with priceScale 4 a
        // stored 10 shows as 2.5.
        minTradeSizeSpinner = TimerFactory.createSpinner(
                curSettings.getMinTradeSize() / priceScale, 1 / priceScale, 2_147_483_647, 1 / priceScale, priceScale);
        minPixelVolumeSpinner = TimerFactory.createSpinner(
                curSettings.getMinPixelVolume() / priceScale, 1 / priceScale, 2_147_483_647, 1 / priceScale, priceScale);
        applyPixelVolumeButton = new JButton("APPLY");
        applyTradeSizeButton = new JButton("APPLY");

        // Clamped because the JSlider constructor rejects a starting value outside 0..100.
        smartParamSlider = new JSlider(JSlider.HORIZONTAL,
                0, 100, TimerFactory.clamp(curSettings.getCurrentClusteringSmartParamSliderValue(), 0, 100));
        timeClusteringCombo = createIntervalBox(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        curSettings.setTimeClusteringItem((TimeClusteringItem) timeClusteringCombo.getSelectedItem());
                        refreshChart(true);
                    }
                }, intervalProvider);
        // Selects the interval that matches the stored item among those the filter allows.
        timeClusteringCombo.setSelectedIndex(indexOfInterval(curSettings.getTimeClusteringItem(), intervalProvider));
        volumeParamCombo = createVolumeBox(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // A non-Integer item throws ClassCastException and leaves val at 0, which
                        // the next line raises to 1.
                        int val = 0;
                        try {
                            val = (int) volumeParamCombo.getSelectedItem();
                        } catch (ClassCastException e) {
                            Log.error("data format problems", e);
                        }
                        val = Math.max(1, val);
                        curSettings.setClusteringVolumeParam(val);
                        // The value is added to the history and then selected again, so the combo
                        // shows the value as stored, at least 1.
                        curSettings.addClusteringVolumeHistoryEntry(val);
                        selectVolumeParam(volumeParamCombo, curSettings);
                        refreshChart(true);
                    }
                }, settings.getStudies().getVolumeDots());
        volumeParamCombo.setSelectedItem(settings.getStudies().getVolumeDots().getClusteringVolumeParam());
        inheritButton = new JButton("INHERIT FROM BARS");
        applyToBarsButton = new JButton("APPLY TO BARS");
        smartOnTopCheckBox = new JCheckBox("Apply smart clustering on top");
        smartOnTopCheckBox.setSelected(curSettings.isApplySmartClusteringOnTop());
        restoreButton = new JButton("RESTORE");

        sizePanel = new JPanel();
        sizePanel.setBorder(new TitledLineBorder("Size", TitledLineBorder.DEFAULT_JUSTIFICATION));
        transparencyPanel = new JPanel(new BorderLayout());
        transparencyPanel.setBorder(new TitledLineBorder("Transparency", TitledLineBorder.DEFAULT_JUSTIFICATION));
        transparencyPanel.add(alphaSlider, BorderLayout.CENTER);

        // Makes the two drawing-type radios exclusive; the next line selects the one whose key
        // equals the stored type, or none if no key matches.
        ButtonGroup bg = new ButtonGroup();
        drawingTypeRadios.put(VolumeDotsDrawingType.SECTORS, dotsRadio);
        drawingTypeRadios.put(VolumeDotsDrawingType.SPHERES, bubblesRadio);
        drawingTypeRadios.values().forEach(bg::add);
        drawingTypeRadios.entrySet().forEach(e -> e.getValue().setSelected(e.getKey() == curSettings.getDrawingType()));

        // A separate group, so the total/delta choice is independent of the drawing type.
        ButtonGroup bgDelta = new ButtonGroup();
        bgDelta.add(volumeDeltaRadio);
        bgDelta.add(totalVolumeRadio);
        volumeDeltaRadio.setSelected(curSettings.isDifferential());
        totalVolumeRadio.setSelected(!curSettings.isDifferential());
        displayPanel = new JPanel();
        displayPanel.setBorder(new TitledLineBorder("Volume display options ", TitledLineBorder.DEFAULT_JUSTIFICATION));

        clusteringTypeCombo = new JComboBox<>(CLUSTERING_TYPES);
        clusteringTypeCombo.setSelectedItem(curSettings.getClusteringType());
        clusteringPanel = buildControlPanel(clusteringTypeCombo, inheritButton, applyToBarsButton,
                smartParamSlider, timeClusteringCombo, volumeParamCombo, smartOnTopCheckBox);
        clusteringPanel.setBorder(new TitledLineBorder("Clustering", TitledLineBorder.DEFAULT_JUSTIFICATION));
        // Shows only the controls that the stored clustering type uses.
        showClusteringControl(curSettings.getClusteringType(), clusteringPanel,
                smartParamSlider, timeClusteringCombo, volumeParamCombo, smartOnTopCheckBox);

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(restoreButton);
    }

    private void addListeners() {
        // Arrow steps commit at once; the button is enabled first because doClick on a disabled
        // button fires no action.
        minTradeSizeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applyTradeSizeButton.setEnabled(true);
                applyTradeSizeButton.doClick(0);
            }
        });
        JFormattedTextField tf = ((JSpinner.DefaultEditor) minTradeSizeSpinner.getEditor()).getTextField();
        // While the user types, APPLY is enabled only when the text parses as a number that
        // differs from the formatted stored value; empty text leaves the button as it is.
        tf.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                String textClean = stripSpaces(tf.getText());
                if (textClean.isEmpty())
                    return;
                try {
                    Double.parseDouble(textClean);
                    boolean isModified = !textClean.equals(TimerFactory.formatNumber(settings.getStudies().getVolumeDots().getMinTradeSize() / priceScale));
                    applyTradeSizeButton.setEnabled(isModified);
                } catch (Exception ex) {
                    applyTradeSizeButton.setEnabled(false);
                }
            }

            // remove non-breaking spaces, the spinner text may contain them
            private String stripSpaces(final String s) {
                StringBuilder sb = new StringBuilder();
                for (char c : s.toCharArray()) {
                    // \u00a0 == nbsp
                    if (c != '\u00a0') sb.append(c);
                }
                return sb.toString();
            }
        });

        minPixelVolumeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applyPixelVolumeButton.setEnabled(true);
                applyPixelVolumeButton.doClick(0);
            }
        });
        JFormattedTextField tfp = ((JSpinner.DefaultEditor) minPixelVolumeSpinner.getEditor()).getTextField();
        // Same check as for the trade size field, compared against the stored pixel volume.
        tfp.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                String textClean = stripSpaces(tfp.getText());
                if (textClean.isEmpty())
                    return;
                try {
                    Double.parseDouble(textClean);
                    boolean isModified = !textClean.equals(TimerFactory.formatNumber(settings.getStudies().getVolumeDots().getMinPixelVolume() / priceScale));
                    applyPixelVolumeButton.setEnabled(isModified);
                } catch (Exception ex) {
                    applyPixelVolumeButton.setEnabled(false);
                }
            }

            // remove non-breaking spaces, the spinner text may contain them
            private String stripSpaces(final String s) {
                StringBuilder sb = new StringBuilder();
                for (char c : s.toCharArray()) {
                    // \u00a0 == nbsp
                    if (c != '\u00a0') sb.append(c);
                }
                return sb.toString();
            }
        });

        // Both APPLY buttons start disabled and turn off again after each commit.
        applyPixelVolumeButton.setEnabled(false);
        applyPixelVolumeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Converts back to stored units by multiplying by priceScale and rounding, e.g.
                // 2.5 with priceScale 4 stores 10; the cast expects a Double in the spinner model.
                settings.getStudies().getVolumeDots().setMinPixelVolume(
                        (int) Math.round((double) minPixelVolumeSpinner.getValue() * priceScale));
                refreshChart(true);
                applyPixelVolumeButton.setEnabled(false);
            }
        });
        applyTradeSizeButton.setEnabled(false);
        applyTradeSizeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.getStudies().getVolumeDots().setMinTradeSize(
                        (int) Math.round((double) minTradeSizeSpinner.getValue() * priceScale));
                refreshChart(true);
                applyTradeSizeButton.setEnabled(false);
            }
        });
        // The size is mirrored to the toolbar control so both stay in step.
        circleSizeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int newVal = circleSizeSlider.getValue();
                settings.getStudies().getVolumeDots().setCurrentCircleSize(newVal);
                chartContext.getToolbar().getTradeControlPanel().setDotSizeValue(newVal);
                refreshChart(true);
            }
        });
        showSizeOnToolbarCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean value = showSizeOnToolbarCheckBox.isSelected();
                settings.getStudies().getVolumeDots().setShowCircleSizeOnToolbar(value);
                chartContext.getToolbar().getTradeControlPanel().setDotSizeVisible(value);
                refreshChart(true);
            }
        });
        alphaSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                settings.getStudies().getVolumeDots().setCurrentCircleAlpha(alphaSlider.getValue());
                // Transparency needs only a redraw, not the full relayoutAndUpdate.
                refreshChart(false);
            }
        });
        // Stores both the raw slider position and the derived parameter from smartParamFromSlider,
        // which refreshControls and loadSettings later read back.
        smartParamSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int val = smartParamSlider.getValue();
                settings.getStudies().getVolumeDots().setCurrentClusteringSmartParamSliderValue(val);
                double realValue = smartParamFromSlider(val);
                settings.getStudies().getVolumeDots().setClusteringSmartParam(realValue);
                refreshChart(true);
            }
        });
        // Changing the type also shows or hides the type-specific controls before the chart is
        // redrawn.
        clusteringTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClusteringType newValue = (ClusteringType) clusteringTypeCombo.getSelectedItem();
                settings.getStudies().getVolumeDots().setClusteringType(newValue);
                showClusteringControl(newValue, clusteringPanel,
                        smartParamSlider, timeClusteringCombo, volumeParamCombo, smartOnTopCheckBox);
                refreshChart(true);
            }
        });
        // Copies six clustering values from the bar settings into the dot settings, then sets the
        // controls from the dot settings so the panel shows what was inherited.
        inheritButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                VolumeDotsSettings dotSettings = settings.getStudies().getVolumeDots();
                VolumeBarSettings barSettings = settings.getStudies().getVolumeBars();
                dotSettings.setClusteringSmartParam(barSettings.getClusteringSmartParam());
                dotSettings.setTimeClusteringItem(barSettings.getTimeClusteringItem());
                dotSettings.setClusteringVolumeParam(barSettings.getClusteringVolumeParam());
                dotSettings.setCurrentClusteringSmartParamSliderValue(barSettings.getClusteringSmartParamSliderValue());
                dotSettings.setClusteringType(barSettings.getClusteringType());
                dotSettings.setApplySmartClusteringOnTop(barSettings.isApplySmartClusteringOnTop());
                smartParamSlider.setValue(dotSettings.getCurrentClusteringSmartParamSliderValue());
                timeClusteringCombo.setSelectedIndex(indexOfInterval(dotSettings.getTimeClusteringItem(), intervalProvider));
                volumeParamCombo.setSelectedItem(dotSettings.getClusteringVolumeParam());
                clusteringTypeCombo.setSelectedItem(dotSettings.getClusteringType());
                smartOnTopCheckBox.setSelected(dotSettings.isApplySmartClusteringOnTop());
                refreshChart(true);
            }
        });
        // The reverse copy; the bars panel, if registered as refreshListener, reloads to show the
        // new values.
        applyToBarsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                VolumeDotsSettings dotSettings = settings.getStudies().getVolumeDots();
                VolumeBarSettings barSettings = settings.getStudies().getVolumeBars();
                barSettings.setClusteringSmartParam(dotSettings.getClusteringSmartParam());
                barSettings.setTimeClusteringItem(dotSettings.getTimeClusteringItem());
                barSettings.setClusteringVolumeParam(dotSettings.getClusteringVolumeParam());
                barSettings.setClusteringSmartParamSliderValue(dotSettings.getCurrentClusteringSmartParamSliderValue());
                barSettings.setClusteringType(dotSettings.getClusteringType());
                barSettings.setApplySmartClusteringOnTop(dotSettings.isApplySmartClusteringOnTop());
                refreshChart(true);
                if (refreshListener != null)
                    refreshListener.refresh();
            }
        });
        smartOnTopCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getStudies().getVolumeDots().setApplySmartClusteringOnTop(smartOnTopCheckBox.isSelected());
                refreshChart(true);
            }
        });
        restoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restoreDefaults();
                refreshChart(true);
            }
        });

        // Each radio's listener captures its own map entry, so a click stores that entry's drawing
        // type, resyncs the sliders and records a comma-separated diagnostics event with the
        // symbol, the default type and the chosen type.
        drawingTypeRadios.entrySet().forEach((e) -> {
            e.getValue().addActionListener(l -> {
                settings.getStudies().getVolumeDots().setDrawingType(e.getKey());
                refreshControls();
                refreshChart(true);
                DiagnosticsLogs.recordKeyEvent(
                        StatisticKey.EXPERIMENTAL_SETTINGS_CHANGED,
                        "default-dots-drawing-type," + this.settings.getSymbol() + "," + "" +
                                VolumeDotsSettings.DEFAULT_VOLUME_DOTS_DRAWING_TYPE.get().name() +
                                "," + e.getKey().name());
            });
        });

        // One listener serves both delta radios; reading volumeDeltaRadio alone is enough because
        // their group keeps them exclusive.
        ActionListener listener = (l) -> {
            settings.getStudies().getVolumeDots().setDifferential(volumeDeltaRadio.isSelected());
            refreshChart(true);
        };

        volumeDeltaRadio.addActionListener(listener);
        totalVolumeRadio.addActionListener(listener);
    }

    private void layoutComponents() {
        //Hierarchy
        setLayout(new GridBagLayout());
        // Row counter; each section takes the next gridy, starting at 1.
        int ix = 0;
        Insets internalInsets = new java.awt.Insets(5, 3, 5, 3);

        // A single constraints object is reused for each add; GridBagLayout stores a copy on each
        // add, so later changes don't move earlier rows.
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = internalInsets;
        gc.weightx = 1;
        gc.gridwidth = 2;

        // row 1
        ix++;
        gc.gridy = ix;
        add(displayPanel, gc);
        // row 1.5
        ix++;
        gc.gridy = ix;
        add(sizePanel, gc);
        gc.gridwidth = 1;
        // row 2
        ix++;
        gc.gridy = ix;
        gc.gridx = 1;
        // Resets the width set on the line above, so transparency starts at column 1 and spans two
        // columns; gridx then goes back to 0 for the rows below.
        gc.gridwidth = 2;
        add(transparencyPanel, gc);
        gc.gridx = 0;
        // row 3
        ix++;
        gc.gridy = ix;
        add(clusteringPanel, gc);

        //Pixel volume
        GridBagConstraints gcf = new java.awt.GridBagConstraints();
        JPanel pixVolPanel = new JPanel(new GridBagLayout());
        gcf.fill = GridBagConstraints.HORIZONTAL;
        gcf.insets = internalInsets;
        pixVolPanel.setBorder(new TitledLineBorder("Minimal displayed volume:", TitledLineBorder.DEFAULT_JUSTIFICATION));
        gcf.gridx = 0;
        gcf.weightx = 1;
        pixVolPanel.add(minPixelVolumeSpinner, gcf);
        gcf.gridx = 1;
        pixVolPanel.add(applyPixelVolumeButton, gcf);
        ix++;
        gc.gridy = ix;
        add(pixVolPanel, gc);


        //min trade size
        GridBagConstraints mtf = new java.awt.GridBagConstraints();
        JPanel minTradePanel = new JPanel(new GridBagLayout());
        mtf.fill = GridBagConstraints.HORIZONTAL;
        mtf.insets = internalInsets;
        minTradePanel.setBorder(new TitledLineBorder("Minimal trade size:", TitledLineBorder.DEFAULT_JUSTIFICATION));
        mtf.gridx = 0;
        mtf.weightx = 1;
        minTradePanel.add(minTradeSizeSpinner, mtf);
        mtf.gridx = 1;
        minTradePanel.add(applyTradeSizeButton, mtf);
        ix++;
        gc.gridy = ix;
        add(minTradePanel, gc);

        JSeparator sep = new JSeparator();

        ix++;
        gc.gridy = ix;
        add(sep, gc);

        ix++;
        gc.gridy = ix;
        add(buttonPanel, gc);

        // add spring to abolish stretching
        ix++;
        gc.gridy = ix;
        gc.weightx = 1;
        gc.weighty = 1;
        add(Box.createVerticalBox(), gc);

        //radio buttons on the panel
        GridBagLayout drawingLayout = new GridBagLayout();
        // The outer columns take the spare width, which centers the radios placed in columns 1 and
        // 2.
        drawingLayout.columnWeights = new double[]{1, 0, 0, 1};
        displayPanel.setLayout(drawingLayout);

        GridBagConstraints gc1 = new GridBagConstraints();
        gc1.gridx = 1;
        gc1.weightx = 1;
        gc1.anchor = GridBagConstraints.WEST;
        gc1.insets = internalInsets;
        displayPanel.add(dotsRadio, gc1);

        gc1.gridx = 2;
        // A local of the same name that holds the same object as the field.
        JRadioButton bubblesRadio = this.bubblesRadio;
        displayPanel.add(bubblesRadio, gc1);

        gc1.gridx = 0;
        gc1.gridy = 1;
        // The separator spans all four columns between the drawing-type row and the volume-mode
        // row.
        gc1.gridwidth = 4;
        gc1.fill = GridBagConstraints.HORIZONTAL;
        JSeparator sep1 = new JSeparator();
        displayPanel.add(sep1, gc1);

        gc1.gridx = 1;
        gc1.gridy = 2;
        gc1.gridwidth = 1;
        gc1.fill = GridBagConstraints.NONE;
        displayPanel.add(totalVolumeRadio, gc1);

        gc1.gridx = 2;
        displayPanel.add(volumeDeltaRadio, gc1);


        //size slider and toolbar check box
        GridBagLayout sizePanelLayout = new GridBagLayout();
        sizePanel.setLayout(sizePanelLayout);
        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.fill = GridBagConstraints.HORIZONTAL;
        gc2.insets = internalInsets;
        gc2.gridx = 0;
        gc2.weightx = 1;
        // A small preferred width lets weightx split the row evenly instead of giving more room to
        // the wider component.
        circleSizeSlider.setPreferredSize(new Dimension(10, circleSizeSlider.getPreferredSize().height));
        showSizeOnToolbarCheckBox.setPreferredSize(new Dimension(10, showSizeOnToolbarCheckBox.getPreferredSize().height));
        sizePanel.add(circleSizeSlider, gc2);
        gc2.gridx = 1;
        sizePanel.add(showSizeOnToolbarCheckBox, gc2);
    }

    /**
     * Every change is saved at once. fullUpdate picks the full relayoutAndUpdate; otherwise the chart is
     * only redrawn.
     */
    private void refreshChart(boolean fullUpdate) {
        // Settings are saved before the chart update, on every change.
        SettingsManager.getInstance().saveChartSettings(settings);
        if (fullUpdate) {
            chartContext.relayoutAndUpdate();
        } else {
            chartContext.refresh();
        }
    }

    /**
     * Reloads the defaults into the settings and then into each control; a setter that changes a
     * value may fire that control's listener, which writes the same default back.
     */
    private void restoreDefaults() {
        boolean active = this.isActive(); // the active state is not reset
        VolumeDotsSettings curSettings = settings.getStudies().getVolumeDots();
        curSettings.loadDefaultSettings();
        curSettings.setActive(active);
        minTradeSizeSpinner.setValue(curSettings.getMinTradeSize() / priceScale);
        minPixelVolumeSpinner.setValue(curSettings.getMinPixelVolume() / priceScale);
        circleSizeSlider.setValue(curSettings.getCurrentCircleSize());
        alphaSlider.setValue(curSettings.getCurrentCircleAlpha());
        showSizeOnToolbarCheckBox.setSelected(curSettings.isShowCircleSizeOnToolbar());
        drawingTypeRadios.entrySet().forEach(e -> e.getValue().setSelected(e.getKey() == curSettings.getDrawingType()));
        volumeDeltaRadio.setSelected(curSettings.isDifferential());
        totalVolumeRadio.setSelected(!curSettings.isDifferential());
        // Set directly because setSelected on the check box fires no ActionEvent, so its own
        // listener would not update the toolbar.
        chartContext.getToolbar().getTradeControlPanel().setDotSizeVisible(showSizeOnToolbarCheckBox.isSelected());
        loadSettings(curSettings);
        refreshChart(true);
    }

    /**
     * Pushes the clustering settings into their controls; used by restoreDefaults and refresh.
     */
    private void loadSettings(VolumeDotsSettings curSettings) {
        timeClusteringCombo.setSelectedIndex(indexOfInterval(curSettings.getTimeClusteringItem(), intervalProvider));
        selectVolumeParam(volumeParamCombo, curSettings);
        clusteringTypeCombo.setSelectedItem(curSettings.getClusteringType());
        smartOnTopCheckBox.setSelected(curSettings.isApplySmartClusteringOnTop());
        smartParamSlider.setValue(curSettings.getCurrentClusteringSmartParamSliderValue());
    }

    /**
     * Re-reads the three slider values after a drawing-type change; a slider fires its change
     * listener only if the value actually changes.
     */
    private void refreshControls() {
        VolumeDotsSettings curSettings = settings.getStudies().getVolumeDots();
        circleSizeSlider.setValue(curSettings.getCurrentCircleSize());
        alphaSlider.setValue(curSettings.getCurrentCircleAlpha());
        smartParamSlider.setValue(curSettings.getCurrentClusteringSmartParamSliderValue());
    }

    // Maps the slider position (0..100) to the smart clustering parameter
    public static double smartParamFromSlider(int sliderValue) {
        double ratio = (double) sliderValue / 100D * SMART_MAX;
        return (Math.tan(SMART_TAN_ARGMULT * (ratio - 1)) / SMART_TAN_KOEF + 1) * Math.pow(ratio, SMART_MAX_GAMMA) +
                SMART_QUADRATIC_KOEF * Math.pow(Math.max(0, ratio - SMART_MAX_LINEAR), SMART_MAX_QUADRATIC);
    }


    @Override
    public String getDescription() {
        return "Volume dots represent the volume, traded at time period, " +
                "represented by monitor resolution and current chart zoom. " +
                "For more information <a href='https://www.charting.example/api/v1/redirect/studies/volume-dots'" +
                " style=\"color: #FFFFFF\">click here</a>.";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Keeps the base panel state and the stored study flag in step, then does a full refresh.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        settings.getStudies().getVolumeDots().setActive(active);
        refreshChart(true);
    }

    @Override
    public String getStudyName() {
        return "Volume Dots";
    }

    public JPanel getPanel() {
        return this;
    }

    public void setRefreshListener(SettingsReloadListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Goes through the slider, so its listener saves the size, updates the toolbar and refreshes;
     * an unchanged value fires nothing.
     */
    public void setCircleSize(int value) {
        circleSizeSlider.setValue(value);
    }

    /**
     * Reloads the stored settings into the controls, then shows the controls for whatever type the
     * combo now holds.
     */
    @Override
    public void refresh() {
        loadSettings(settings.getStudies().getVolumeDots());
        showClusteringControl((ClusteringType) clusteringTypeCombo.getSelectedItem(), clusteringPanel,
                smartParamSlider, timeClusteringCombo, volumeParamCombo, smartOnTopCheckBox);
    }

    @Override
    public JComponent getComponent() {
        return getPanel();
    }

}
