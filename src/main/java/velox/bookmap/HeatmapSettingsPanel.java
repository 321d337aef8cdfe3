/*
 * Builds the heatmap settings tab and wires its controls to the HeatmapSettings and
 * AutoContrastSettings beans from ChartSettings, to general color settings, and to two dialogs
 * owned by the chart's menu manager. Control listeners write a bean field and call notifyListener,
 * which forwards to the single SettingsChangeListener passed to the constructor. Changes in the
 * market depth dialog and color scheme changes reach that same listener through callbacks
 * registered in the constructor. loadSettingsIntoControls pulls the beans back into the controls
 * and both dialogs, and restoreDefaults resets the beans and dialogs before reloading. The
 * colormap combo, the cut-off panels and the toolbar checkbox come from other objects and are only
 * laid out here.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.config.beans.AutoContrastSettings;
import velox.config.beans.ChartSettings;
import velox.config.beans.studies.HeatmapSettings;
import velox.gui.utils.GuiUtils;

public class HeatmapSettingsPanel extends JPanel {

    /**
     * These controls are read back from the heatmap bean by loadSettingsIntoControls.
     */
    private final JCheckBox aggregateDepthBox;
    private final JRadioButton autoButton;
    private final JRadioButton manualButton;
    private final JRadioButton noneButton;
    /**
     * The slider's range starts at 0, but its listener never stores 0 and bumps it to 1 instead.
     */
    private final JSlider sigmaSlider;
    private JButton restoreButton;

    /**
     * Insets used only for the RESTORE button row.
     */
    private Insets sectionInsets;

    /**
     * Dialog obtained from the menu manager; this panel also places the dialog's cut-off panels
     * and toolbar checkbox in its own layout.
     */
    private final AdvancedColormapDialog colormapDialog;

    private final AdvancedDepthDialog marketDepthDialog;

    /**
     * Single receiver of change notifications; it is called without arguments, so it learns only
     * that something changed.
     */
    private final HeatmapSettingsPanel.SettingsChangeListener changeListener;
    private final AutoContrastSettings autoContrastSettings;
    private final HeatmapSettings heatmapSettings;
    /**
     * The chart, used here for its menu manager and toolbar.
     */
    private final BookMapChart appContext;
    private final ChartSettings chartSettings;

    /**
     * Color scheme callback registered with the ColorManager singleton in the constructor.
     */
    private final ColorManager.ColorSchemeListener colormapListener;

    /**
     * colormapDialog must be assigned before initComponents, which reads its cut-off panels and
     * toolbar checkbox. marketDepthDialog is assigned afterwards, which works because
     * initComponents reads that field only inside a button's click handler.
     */
    public HeatmapSettingsPanel(Frame parentFrame, BookMapChart chart, ChartSettings chartSettings, HeatmapSettingsPanel.SettingsChangeListener changeListener) {
        this.aggregateDepthBox = new JCheckBox("Aggregate Market Depth");
        this.autoButton = new JRadioButton("Auto");
        this.manualButton = new JRadioButton("Manual");
        this.noneButton = new JRadioButton("None");
        this.sigmaSlider = new JSlider(0, 20);
        this.sectionInsets = new Insets(5, 5, 5, 5);
        this.appContext = chart;
        this.changeListener = changeListener;
        this.heatmapSettings = chartSettings.getStudies().getHeatmap();
        this.autoContrastSettings = chartSettings.getAutoContrast();
        this.chartSettings = chartSettings;

        this.colormapDialog = chart.getMenuManager().getContrastDialog();
        this.initComponents();

        this.marketDepthDialog = chart.getMenuManager().getMarketDepthDialog();
        this.marketDepthDialog.setListener(new AdvancedDepthDialog.SettingsListener() {
            @Override
            public void onSettingsChanged() {
                HeatmapSettingsPanel.this.notifyListener();
            }
        });
        // No radio is selected yet at this point, so this disables the slider; the final
        // loadSettingsIntoControls call sets its real state.
        this.updateSmoothingEnabled();

        this.colormapListener = new ColorManager.ColorSchemeListener() {
            @Override
            public void onColorSchemeChanged(String schemeName) {
                // The name is written to the auto-contrast bean first, so both the listener and
                // the reload below see the new scheme.
                HeatmapSettingsPanel.this.autoContrastSettings.setColorScheme(schemeName);
                HeatmapSettingsPanel.this.notifyListener();
                HeatmapSettingsPanel.this.loadSettingsIntoControls();
            }

            // Scheme reloads, such as the one the legacy colormap box requests, trigger nothing
            // here, so they do not notify the change listener.
            @Override
            public void onColorSchemeReloaded() {
            }
        };
        ColorManager.getInstance().addSchemeListener(this.colormapListener);
        // Final step, so the radios, slider, checkbox and both dialogs show the bean values once
        // every listener is attached.
        this.loadSettingsIntoControls();
    }

    private void initComponents() {
        this.aggregateDepthBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                chartSettings.getStudies().getHeatmap().setAggregateOrderBook(aggregateDepthBox.isSelected());
                notifyListener();
            }
        });

        // Auto, Manual and None map to the Auto, Gaussian and None filter types. Each handler
        // refreshes the slider's enabled state before notifying, so sigma can be edited only under
        // Gaussian.
        this.autoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                chartSettings.getStudies().getHeatmap().setFilterType(HeatmapSettings.FilterType.Auto);
                updateSmoothingEnabled();
                notifyListener();
            }
        });

        this.manualButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                chartSettings.getStudies().getHeatmap().setFilterType(HeatmapSettings.FilterType.Gaussian);
                updateSmoothingEnabled();
                notifyListener();
            }
        });

        this.noneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                chartSettings.getStudies().getHeatmap().setFilterType(HeatmapSettings.FilterType.None);
                updateSmoothingEnabled();
                notifyListener();
            }
        });

        this.sigmaSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
                // A sigma of zero is not allowed; bump it to 1, which fires this listener again
                if (sigmaSlider.getValue() == 0) {
                    sigmaSlider.setValue(1);
                } else {
                    // This fires on every value change, including each step of a drag and setValue
                    // calls from loadSettingsIntoControls, so each one stores sigma and notifies
                    // separately.
                    chartSettings.getStudies().getHeatmap().setGaussianFilterSigma(sigmaSlider.getValue());
                    notifyListener();
                }
            }
        });

        JPanel colormapPanel = new JPanel(new GridBagLayout());
        colormapPanel.setBorder(new TitledLineBorder("Colormap"));
        // The colormap selector is supplied by the menu manager and only placed in this panel.
        ColormapSelector colormapCombo = this.appContext.getMenuManager().getExtra();
        JButton advancedColormapButton = new JButton("Advanced colormap settings");
        advancedColormapButton.addActionListener(e -> this.colormapDialog.setVisible(true));

        JCheckBox displayOnToolbarBox = new JCheckBox("Display on toolbar");
        // These two boxes are backed by general color settings rather than ChartSettings; they are
        // set once here, and loadSettingsIntoControls never refreshes them.
        displayOnToolbarBox.setSelected(SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable().isDisplayColormapOnToolbar());
        displayOnToolbarBox.addActionListener(e -> {
            SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable().setDisplayColormapOnToolbar(displayOnToolbarBox.isSelected());
            // The flag is stored and also applied to the toolbar at once.
            this.appContext.getToolbar().setColormapVisible(displayOnToolbarBox.isSelected());
            this.notifyListener();
        });

        JCheckBox legacyColormapBox = new JCheckBox("Include legacy colormap");
        legacyColormapBox.setSelected(SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable().isUseLegacyColormaps());
        legacyColormapBox.addActionListener(e -> {
            SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable().setUseLegacyColormaps(legacyColormapBox.isSelected());
            Log.info("Include legacy colormap: " + legacyColormapBox.isSelected());
            // No notifyListener call follows: the scheme reload is the only follow-up, and this
            // panel's onColorSchemeReloaded does nothing.
            ColorManager.getInstance().reloadColorScheme();
        });

        GridBagConstraints gbcColormap = GuiUtils.getCommonGbc(0, 0, 1);
        gbcColormap.anchor = GridBagConstraints.WEST;
        gbcColormap.fill = GridBagConstraints.NONE;
        gbcColormap.insets = new Insets(5, 0, 5, 5);
        colormapPanel.add(colormapCombo, gbcColormap);

        GridBagConstraints gbcAdvanced = GuiUtils.getCommonGbc(1, 0, 1);
        gbcAdvanced.fill = GridBagConstraints.NONE;
        gbcAdvanced.anchor = GridBagConstraints.EAST;
        colormapPanel.add(advancedColormapButton, gbcAdvanced);

        colormapPanel.add(displayOnToolbarBox, GuiUtils.getCommonGbc(0, 1, 1));

        GridBagConstraints gbcLegacyBox = GuiUtils.getCommonGbc(1, 1, 1);
        gbcLegacyBox.fill = GridBagConstraints.NONE;
        gbcLegacyBox.anchor = GridBagConstraints.EAST;
        colormapPanel.add(legacyColormapBox, gbcLegacyBox);

        // A Swing component has a single parent, so adding these dialog-owned components below
        // moves them out of any container they were in before.
        JPanel lowerCutOffPanel = this.colormapDialog.getLowerCutOffPanel();
        JPanel upperCutOffPanel = this.colormapDialog.getUpperCutOffPanel();
        JCheckBox toolbarCheckBox = this.colormapDialog.getToolbarCheckBox();

        // Auto, Manual and None share this group, which keeps exactly one selected once any is
        // chosen; None joins further down, after the slider setup.
        ButtonGroup contrastButtonGroup = new ButtonGroup();
        contrastButtonGroup.add(this.autoButton);
        contrastButtonGroup.add(this.manualButton);
        this.manualButton.setToolTipText("Gaussian filter");

        this.sigmaSlider.setToolTipText("Smoothing (Gaussian filter) sigma [px]");
        // With a range of 0 to 20 and spacing of 10, the painted labels fall at 0, 10 and 20.
        this.sigmaSlider.setMajorTickSpacing(10);
        this.sigmaSlider.setPaintLabels(true);
        this.sigmaSlider.setPaintTicks(false);

        contrastButtonGroup.add(this.noneButton);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0d;

        JPanel verticalSmoothingPanel = new JPanel(new GridBagLayout());
        verticalSmoothingPanel.setBorder(new TitledLineBorder("Vertical smoothing / averaging"));

        JPanel smoothingRowPanel = new JPanel(new GridBagLayout());

        JPanel sliderWrapper = new JPanel();
        sliderWrapper.setLayout(new BoxLayout(sliderWrapper, BoxLayout.X_AXIS));
        sliderWrapper.add(new JLabel("Strength of smoothing:"));
        sliderWrapper.add(Box.createHorizontalStrut(5));
        sliderWrapper.add(this.sigmaSlider);

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1.0d;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 0, 5, 5);
        smoothingRowPanel.add(sliderWrapper, gbc);

        // GridBagLayout copies the constraints when a component is added, so changing gbc for this
        // second cell leaves the slider cell unchanged.
        gbc.gridy = 0;
        gbc.gridx = 1;
        gbc.weightx = 1.0d;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(5, 5, 5, 0);
        smoothingRowPanel.add(createSizedLabel(Utils.createHtmlPane("<a href='https://docs.example/api/v1/redirect/studies/heatmap' style=\"color: #FFFFFF\">Click here to learn more</a>")), gbc);

        verticalSmoothingPanel.add(this.autoButton, GuiUtils.getCommonGbc(0, 0, 1));
        verticalSmoothingPanel.add(this.manualButton, GuiUtils.getCommonGbc(1, 0, 1));
        verticalSmoothingPanel.add(this.noneButton, GuiUtils.getCommonGbc(2, 0, 1));
        verticalSmoothingPanel.add(smoothingRowPanel, GuiUtils.getCommonGbc(0, 1, 3));

        JPanel toolbarPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbcToolbarCheck = new GridBagConstraints();
        gbcToolbarCheck.gridy = 0;
        gbcToolbarCheck.gridx = 0;
        gbcToolbarCheck.weightx = 1.0d;
        gbcToolbarCheck.gridwidth = 1;
        gbcToolbarCheck.fill = GridBagConstraints.HORIZONTAL;
        gbcToolbarCheck.anchor = GridBagConstraints.WEST;
        gbcToolbarCheck.insets = new Insets(10, 5, 5, 5);
        toolbarPanel.add(toolbarCheckBox, gbcToolbarCheck);

        GridBagConstraints gbcToolbarLink = new GridBagConstraints();
        gbcToolbarLink.gridy = 0;
        gbcToolbarLink.gridx = 1;
        gbcToolbarLink.weightx = 1.0d;
        gbcToolbarLink.gridwidth = 1;
        gbcToolbarLink.insets = new Insets(5, 5, 5, 10);
        gbcToolbarLink.fill = GridBagConstraints.NONE;
        gbcToolbarLink.anchor = GridBagConstraints.EAST;
        toolbarPanel.add(createSizedLabel(Utils.createHtmlPane("<a href='https://docs.example/api/v1/redirect/studies/heatmap' style=\"color: #FFFFFF\">Click here to learn more</a>")), gbcToolbarLink);


        new GridBagConstraints();

        // The row index walks down the main grid: colormap at 0, cut-offs at 2, toolbar at 4,
        // smoothing at 6, depth at 8 and RESTORE at 10, with a separator on each odd row between
        // them.
        int row = 0;

        JPanel depthPanel = new JPanel(new GridBagLayout());
        depthPanel.add(this.aggregateDepthBox, GuiUtils.getCommonGbc(0, 0, 1));

        JButton advancedDepthButton = new JButton("Advanced market depth settings");
        // toFront brings the dialog forward even when it is already open behind other windows.
        advancedDepthButton.addActionListener(e -> {
            this.marketDepthDialog.setVisible(true);
            this.marketDepthDialog.toFront();
        });

        GridBagConstraints gbcDepth = GuiUtils.getCommonGbc(1, 0, 1);
        gbcDepth.fill = GridBagConstraints.NONE;
        gbcDepth.anchor = GridBagConstraints.EAST;
        depthPanel.add(advancedDepthButton, gbcDepth);

        JPanel cutOffRowPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbcCutoff = new GridBagConstraints();
        gbcCutoff.gridy = 0;
        gbcCutoff.gridx = 0;
        gbcCutoff.weightx = 1.0d;
        gbcCutoff.gridwidth = 1;
        gbcCutoff.fill = GridBagConstraints.HORIZONTAL;
        cutOffRowPanel.add(lowerCutOffPanel, gbcCutoff);

        GridBagConstraints gbcSep = new GridBagConstraints();
        gbcSep.gridy = 0;
        gbcSep.gridx = 1;
        gbcSep.weightx = 1.0d;
        gbcSep.gridwidth = 1;
        gbcSep.insets = new Insets(0, 1, 0, 0);
        // The vertical separator fills the row's height between the lower and upper cut-off
        // panels.
        gbcSep.fill = GridBagConstraints.VERTICAL;
        cutOffRowPanel.add(new JSeparator(JSeparator.VERTICAL), gbcSep);

        gbcCutoff = new GridBagConstraints();
        gbcCutoff.gridy = 0;
        gbcCutoff.gridx = 2;
        gbcCutoff.weightx = 1.0d;
        gbcCutoff.gridwidth = 1;
        gbcCutoff.fill = GridBagConstraints.HORIZONTAL;
        cutOffRowPanel.add(upperCutOffPanel, gbcCutoff);

        this.restoreButton = new JButton("RESTORE");
        this.restoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Resets dialogs and beans, then reloads the controls.
                restoreDefaults();
            }
        });

        // The main grid is three columns wide, and most sections span all three.
        int numColumns = 3;
        this.setLayout(new GridBagLayout());

        GridBagConstraints gbcMain = new GridBagConstraints();
        gbcMain.gridy = row;
        gbcMain.gridx = 0;
        gbcMain.weightx = 1.0d;
        gbcMain.gridwidth = numColumns;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        this.add(colormapPanel, gbcMain);

        ++row;
        this.addSeparatorRow(row, numColumns);

        ++row;
        gbcMain = new GridBagConstraints();
        gbcMain.gridy = row;
        gbcMain.gridx = 0;
        gbcMain.weightx = 1.0d;
        gbcMain.gridwidth = 3;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        this.add(cutOffRowPanel, gbcMain);

        ++row;
        this.addSeparatorRow(row, numColumns);

        ++row;
        gbcMain = new GridBagConstraints();
        gbcMain.gridy = row;
        gbcMain.gridx = 0;
        gbcMain.weightx = 1.0d;
        gbcMain.gridwidth = 2;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        this.add(toolbarPanel, gbcMain);

        ++row;
        this.addSeparatorRow(row, numColumns);

        ++row;
        gbcMain = new GridBagConstraints();
        gbcMain.gridy = row;
        gbcMain.gridx = 0;
        gbcMain.gridwidth = numColumns;
        gbcMain.weightx = 1.0d;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        this.add(verticalSmoothingPanel, gbcMain);

        ++row;
        this.addSeparatorRow(row, numColumns);

        ++row;
        gbcMain = new GridBagConstraints();
        gbcMain.gridy = row;
        gbcMain.gridx = 0;
        gbcMain.gridwidth = numColumns;
        gbcMain.weightx = 1.0d;
        gbcMain.fill = GridBagConstraints.HORIZONTAL;
        this.add(depthPanel, gbcMain);

        ++row;
        this.addSeparatorRow(row, numColumns);

        ++row;
        gbcMain = new GridBagConstraints();
        gbcMain.gridy = row;
        gbcMain.gridx = 0;
        gbcMain.gridwidth = numColumns;
        gbcMain.weightx = 1.0d;
        gbcMain.insets = this.sectionInsets;
        gbcMain.fill = GridBagConstraints.NONE;
        gbcMain.anchor = GridBagConstraints.EAST;
        this.add(this.restoreButton, gbcMain);

        ++row;
    }

    // Empty label taking the size of the given component
    private JLabel createSizedLabel(JComponent component) {
        JLabel label = new JLabel("");
        label.setPreferredSize(component.getPreferredSize());
        label.setMinimumSize(component.getMinimumSize());
        label.setMaximumSize(component.getMaximumSize());
        return label;
    }

    /**
     * Adds a separator spanning every column on its own row, with 10 px of space below it.
     */
    private void addSeparatorRow(int rowIndex, int numColumns) {
        GridBagConstraints separatorConstraints = new GridBagConstraints();
        separatorConstraints.gridy = rowIndex;
        separatorConstraints.gridx = 0;
        separatorConstraints.gridwidth = numColumns;
        separatorConstraints.weightx = 1.0d;
        separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        separatorConstraints.insets = new Insets(0, 0, 10, 0);
        this.add(new JSeparator(), separatorConstraints);
    }

    /**
     * The order here matters: both dialogs and the heatmap bean are reset first, then the controls
     * reload from them, and one notification goes out last. The reload can also fire the slider
     * listener, which notifies on its own when sigma changes.
     */
    private void restoreDefaults() {
        this.colormapDialog.restoreDefaults(false);
        this.marketDepthDialog.restoreDefaults();
        this.heatmapSettings.loadDefaultSettings();
        this.loadSettingsIntoControls();
        this.notifyListener();
    }

    public void loadSettingsIntoControls() {
        // setSelected on checkboxes and radios fires no action events, so loading neither writes
        // the bean back nor notifies.
        this.aggregateDepthBox.setSelected(this.heatmapSettings.isAggregateOrderBook());
        HeatmapSettings.FilterType filterType = this.heatmapSettings.getFilterType();

        // "Auto" is the fallback when the filter type is neither Gaussian nor None
        this.autoButton.setSelected(true);
        // Selecting Manual or None here deselects Auto through the button group.
        if (filterType == HeatmapSettings.FilterType.Gaussian) {
            this.manualButton.setSelected(true);
            this.sigmaSlider.setEnabled(this.manualButton.isSelected());
        } else if (filterType == HeatmapSettings.FilterType.None) {
            this.noneButton.setSelected(true);
        }

        // The slider ends up enabled only for Gaussian, the same rule updateSmoothingEnabled
        // applies after a click.
        this.sigmaSlider.setValue(this.heatmapSettings.getGaussianFilterSigma());
        this.sigmaSlider.setEnabled(this.heatmapSettings.getFilterType() == HeatmapSettings.FilterType.Gaussian);

        // Both dialogs also reload their own parts of the settings.
        this.colormapDialog.loadSettings();
        this.marketDepthDialog.updateFromSettings();
    }

    private void updateSmoothingEnabled() {
        // Enabled only while Manual, the Gaussian filter, is selected.
        this.sigmaSlider.setEnabled(this.manualButton.isSelected());
    }

    /**
     * Every change made in this panel, in the market depth dialog or through a scheme change ends
     * up here.
     */
    private void notifyListener() {
        this.changeListener.onChanged();
    }

    public void refreshDialogs() {
        // Passes straight through to the colormap dialog, which reformats its cut-off fields;
        // nothing in this panel changes.
        this.colormapDialog.formatCutOffFields();
    }

    /**
     * Callback for any change in this panel, with no argument describing what changed.
     */
    public interface SettingsChangeListener {
        void onChanged();
    }
}
