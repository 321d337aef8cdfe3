/*
 * Lays out a small toolbar panel with two rows, a heatmap button beside a contrast slider and a
 * volume dots button beside a dot size slider, centred by weighted empty rows above and below.
 * Slider moves are pushed to the open settings dialog, or for dot size straight into saved chart
 * settings when no dialog is open. Buttons open the matching study through the SettingsNavigator.
 * The updating flag lets outside code move the contrast slider without feeding the value back, and
 * every visibility change reports to the listener whether either slider is still shown.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;

import velox.config.beans.ChartSettings;
import velox.gui.laf.newbookmap.enums.Placement;

public class ChartToolsPanel extends JPanel {
    private static final Dimension BUTTON_SIZE = new Dimension(20, 18);
    private final ChartToolbar.ChartNavigator chart;
    private final Consumer<Boolean> visibilityListener;
    private final SettingsNavigator controls;

    private JSlider contrastSlider;
    private JButton heatmapButton;
    private JButton volumeDotsButton;
    private JSlider dotSizeSlider;

    /**
     * While true, both change listeners return early, so a programmatic setValue is not echoed
     * back to the dialog or settings.
     */
    private boolean updating = false;

    /**
     * The chart is stored as a ChartNavigator but always comes in as a BookMapChart, which the dot
     * size listener casts back to.
     */
    public ChartToolsPanel(BookMapChart chart, Consumer<Boolean> visibilityListener, SettingsNavigator controlPanel) {
        this.chart = chart;
        this.visibilityListener = visibilityListener;
        this.controls = controlPanel;

        BufferedImage contrastImage;
        BufferedImage dotSizeImage;

        try {
            contrastImage = IconLoader.load("resources/icons/newBookmapLAF/toolsbar/contrast_small.png", BuildFlags.iconColor);
            dotSizeImage = IconLoader.load("resources/icons/newBookmapLAF/toolsbar/dot_size_small.png", BuildFlags.iconColor);
        } catch (IOException e) {
            // A missing icon aborts construction rather than showing a button without an image.
            throw new RuntimeException("Resource missing", e);
        }

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
        // Rows 0 and 3 take all extra height with weight 1.0, keeping the two control rows centred
        // vertically.
        gridBagLayout.rowWeights = new double[] { 1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);

        contrastSlider = new JSlider();
        heatmapButton = new JButton(new ImageIcon(contrastImage));
        BuildFlags.placementBinder.accept(heatmapButton, Placement.TOOLSBAR);
        heatmapButton.setPreferredSize(BUTTON_SIZE);
        heatmapButton.setMinimumSize(BUTTON_SIZE);

        GridBagConstraints gbc_contrast = new GridBagConstraints();
        gbc_contrast.fill = GridBagConstraints.VERTICAL;
        gbc_contrast.insets = new Insets(0, 3, 0, 0);
        gbc_contrast.gridx = 0;
        gbc_contrast.gridy = 1;
        this.add(heatmapButton, gbc_contrast);

        // The default JSlider range is 0 to 100; capping it at 80 limits the contrast cut-off the
        // slider can set.
        contrastSlider.setMaximum(80);
        contrastSlider.setToolTipText("Contrast black cut-off");
        contrastSlider.setPreferredSize(new Dimension(80, contrastSlider.getPreferredSize().height));
        GridBagConstraints gbc_slider = new GridBagConstraints();
        gbc_slider.fill = GridBagConstraints.HORIZONTAL;
        gbc_slider.gridx = 1;
        gbc_slider.gridy = 1;
        this.add(contrastSlider, gbc_slider);
        contrastSlider.setMinimumSize(contrastSlider.getPreferredSize());

        volumeDotsButton = new JButton(new ImageIcon(dotSizeImage));
        BuildFlags.placementBinder.accept(volumeDotsButton, Placement.TOOLSBAR);
        volumeDotsButton.setPreferredSize(BUTTON_SIZE);
        volumeDotsButton.setMinimumSize(BUTTON_SIZE);

        GridBagConstraints gbc_circleSize = new GridBagConstraints();
        gbc_circleSize.fill = GridBagConstraints.VERTICAL;
        gbc_circleSize.insets = new Insets(0, 3, 0, 0);
        gbc_circleSize.gridx = 0;
        gbc_circleSize.gridy = 2;
        this.add(volumeDotsButton, gbc_circleSize);

        // The JSlider constructor throws IllegalArgumentException if the stored circle size lies
        // outside 0 to 100.
        dotSizeSlider = new JSlider(0, 100,
                chart.getSettings().getStudies().getVolumeDots().getCurrentCircleSize());

        GridBagConstraints gbc_circleSizeSlider = new GridBagConstraints();
        gbc_circleSizeSlider.fill = GridBagConstraints.HORIZONTAL;
        gbc_circleSizeSlider.gridx = 1;
        gbc_circleSizeSlider.gridy = 2;
        this.add(dotSizeSlider, gbc_circleSizeSlider);
        dotSizeSlider.setToolTipText("Volume dots size");
        dotSizeSlider.setPreferredSize(new Dimension(80, dotSizeSlider.getPreferredSize().height));
        dotSizeSlider.setMinimumSize(dotSizeSlider.getPreferredSize());

        // Visibility is set before bindListeners, so these calls only notify the visibility
        // listener and cannot trigger slider listeners.
        setSettingsVisible(false);
        setDotSizeVisible(chart.getSettings().getStudies().getVolumeDots().isShowCircleSizeOnToolbar());
        bindListeners();

        if (CalloutManager.isEnabled()) {
            CalloutManager.showCallout(7, this.contrastSlider);
        }
    }

    private void bindListeners() {
        contrastSlider.addChangeListener(e -> {
            if (updating) return;
            // Without an open contrast dialog the slider moves but nothing is applied; with one,
            // the cut-off is only written when it actually differs.
            AdvancedColormapDialog colormap = controls.getContrastDialog();
            if (colormap != null) {
                int newValue = contrastSlider.getValue();
                if (newValue != colormap.getLowerCutOff()) {
                    colormap.setLowerCutOff(newValue);
                }
            }
        });

        dotSizeSlider.addChangeListener(e -> {
            if (updating) return;

            StudiesDialog studies = controls.getStudiesDialog();

            int newValue = dotSizeSlider.getValue();
            // No studies dialog: write the size into chart settings, persist it and reapply.
            // Otherwise route it through the dialog's volume dots panel so the dialog stays in
            // sync.
            if (studies == null) {
                ChartSettings settings = ((BookMapChart) chart).getSettings();
                settings.getStudies().getVolumeDots().setCurrentCircleSize(newValue);
                SettingsManager.getInstance().saveChartSettings(settings);
                ((BookMapChart) chart).applySettings();
            } else {
                VolumeDotsPanel panels = studies.findItem(VolumeDotsPanel.class);
                panels.setCircleSize(newValue);
            }
        });

        heatmapButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                controls.openInternalStudy("Heatmap");
            }
        });

        volumeDotsButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                controls.openInternalStudy("Volume Dots");
            }
        });
    }

    private void notifyVisibility() {
        // Reports true while at least one slider is shown, e.g. contrast hidden and dot size shown
        // still gives true.
        boolean isVisible = contrastSlider.isVisible() || dotSizeSlider.isVisible();
        visibilityListener.accept(isVisible);
    }

    public void setSettingsVisible(boolean val) {
        heatmapButton.setVisible(val);
        contrastSlider.setVisible(val);
        notifyVisibility();
    }

    /**
     * Passing isUpdatingByValue false sets updating so the listener ignores this change; passing
     * true lets it forward the value. The old flag is restored afterwards so nested calls keep the
     * outer setting.
     */
    public void setContrastValue(int val, boolean isUpdatingByValue) {
        boolean prev = this.updating;
        this.updating = !isUpdatingByValue;
        contrastSlider.setValue(val);
        this.updating = prev;
    }

    public void setDotSizeVisible(boolean val) {
        volumeDotsButton.setVisible(val);
        dotSizeSlider.setVisible(val);
        notifyVisibility();
    }

    /**
     * This does not set updating, so if the value changes the dot size listener runs and forwards
     * it like a user move.
     */
    public void setDotSizeValue(int val) {
        dotSizeSlider.setValue(val);
    }
}
