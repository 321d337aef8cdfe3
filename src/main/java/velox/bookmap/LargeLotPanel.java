/*
 * Settings panel for the large lot tracker study: two sliders set the level and order-book
 * thresholds as whole percentages, and a Restore button reloads defaults. Settings store each
 * threshold as a fraction, so the sliders multiply by 100 when reading and by 0.01 when writing.
 * Each slider change, activation toggle and restore goes through refreshChart, which saves chart
 * settings and repaints the main window without a relayout.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.bookmap.FeatureFlags.ChartOptionsFlags;
import velox.config.beans.ChartSettings;

public class LargeLotPanel extends AbstractSectionPanel implements StudyPanel {
    private JPanel levelPanel = new JPanel(new BorderLayout());
    private JPanel bookPanel = new JPanel(new BorderLayout());
    private JPanel buttonPanel = new JPanel(new BorderLayout());
    private JButton restoreButton;
    private JSlider levelSlider;
    private JSlider totalSlider;
    private MainWindow controller;
    private ChartSettings settings;

    public LargeLotPanel(MainWindow mainWindow, ChartSettings chartSettings) {
        // The section starts selected only if the study is stored active and its feature flag is
        // on.
        super(chartSettings.getStudies().getLargeLotTracker().isActive() && ChartOptionsFlags.largeLotTrackerEnabled);
        setSize(300, 210);
        this.controller = mainWindow;
        this.settings = chartSettings;
        createSliders();
        attachListeners();
        layoutPanels();
        // Saves and repaints once at construction, before any user edit.
        refreshChart();
    }

    @Override
    public boolean isAvailable() {
        return ChartOptionsFlags.largeLotTrackerEnabled;
    }

    @Override
    public void setActive(boolean z) {
        super.setActive(z);
        this.settings.getStudies().getLargeLotTracker().setActive(z);
        refreshChart();
    }

    @Override
    public String getStudyName() {
        return "Large Lot Tracker";
    }

    @Override
    public String getDescription() {
        return "Displays the size of the largest order at price level. For more information <a href='https://help.vendor.example/api/v1/redirect/studies/llt' style=\"color: #FFFFFF\"'>click here</a>.";
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    private void createSliders() {
        this.levelPanel.setBorder(new TitledLineBorder("Minimum percentage at price level", TitledLineBorder.DEFAULT_STYLE));
        this.bookPanel.setBorder(new TitledLineBorder("Minimum percentage in Order Book", TitledLineBorder.DEFAULT_STYLE));
        this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // A default JSlider runs from 0 to 100, which matches the percentage scale.
        this.levelSlider = new JSlider();
        this.levelSlider.setMajorTickSpacing(20);
        this.levelSlider.setMinorTickSpacing(5);
        this.levelSlider.setPaintLabels(true);
        this.levelSlider.setPaintTicks(false);
        // When dragged, the slider snaps to the 5-point minor ticks, so user-set thresholds land
        // on multiples of 5 percent.
        this.levelSlider.setSnapToTicks(true);
        // Converts the stored fraction to a percent with rounding, e.g. 0.333 becomes 33. No
        // listener exists yet, so this setValue triggers no save.
        this.levelSlider.setValue((int) Math.round(this.settings.getStudies().getLargeLotTracker().getLevelThreshold() * 100.0d));
        this.totalSlider = new JSlider();
        this.totalSlider.setMajorTickSpacing(20);
        this.totalSlider.setMinorTickSpacing(5);
        this.totalSlider.setPaintLabels(true);
        this.totalSlider.setPaintTicks(false);
        this.totalSlider.setSnapToTicks(true);
        this.totalSlider.setValue((int) Math.round(this.settings.getStudies().getLargeLotTracker().getTotalThreshold() * 100.0d));
        this.restoreButton = new JButton();
        this.restoreButton.setText("Restore");
        this.levelPanel.add(this.levelSlider, "Center");
        this.bookPanel.add(this.totalSlider, "Center");
        // FlowLayout alignment 2 is RIGHT, so Restore sits at the right edge.
        this.buttonPanel.setLayout(new FlowLayout(2));
        this.buttonPanel.add(this.restoreButton);
    }

    private void attachListeners() {
        this.restoreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                LargeLotPanel.this.restoreDefaults();
                LargeLotPanel.this.refreshChart();
            }
        });
        this.levelSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                // Converts the slider percent back to a fraction, e.g. 40 becomes 0.4. The
                // listener fires on every value change, including during a drag, so each step
                // saves and repaints.
                LargeLotPanel.this.settings.getStudies().getLargeLotTracker().setLevelThreshold(LargeLotPanel.this.levelSlider.getValue() * 0.01d);
                LargeLotPanel.this.refreshChart();
            }
        });
        this.totalSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                // Same conversion, for the order-book threshold.
                LargeLotPanel.this.settings.getStudies().getLargeLotTracker().setTotalThreshold(LargeLotPanel.this.totalSlider.getValue() * 0.01d);
                LargeLotPanel.this.refreshChart();
            }
        });
    }

    private void layoutPanels() {
        // One column holds the level slider, the book slider and the button row, then a
        // full-weight filler box that takes the spare height.
        setLayout(new GridBagLayout());
        add(this.levelPanel, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        add(this.bookPanel, new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.0d, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        add(this.buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0d, 0.0d, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        add(Box.createVerticalBox(), new GridBagConstraints(0, 3, 1, 1, 1.0d, 1.0d, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void restoreDefaults() {
        // loadDefaultSettings replaces the stored values, so the current active flag is read first
        // and written back afterwards, leaving the study on or off as before.
        boolean active = isActive();
        this.settings.getStudies().getLargeLotTracker().loadDefaultSettings();
        this.settings.getStudies().getLargeLotTracker().setActive(active);
        // The listeners are attached by now, so if these values change they fire, write the same
        // fractions back, and each save and repaint.
        this.levelSlider.setValue((int) Math.round(this.settings.getStudies().getLargeLotTracker().getLevelThreshold() * 100.0d));
        this.totalSlider.setValue((int) Math.round(this.settings.getStudies().getLargeLotTracker().getTotalThreshold() * 100.0d));
        refreshChart();
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    /**
     * All edit paths end here: settings are saved first, then the main window is repainted with
     * refresh rather than relayoutAndUpdate.
     */
    private void refreshChart() {
        SettingsManager.getInstance().saveChartSettings(this.settings);
        this.controller.refresh();
    }
}
