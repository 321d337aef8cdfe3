/*
 * Hosts the heatmap study's settings editor and, on each edit, saves chart settings and asks the
 * main window to relayout. It also builds the blur filter used for heatmap rendering: a sigma is
 * divided by the scale factor f, and a result below 0.01 means no filter.
 */
package velox.bookmap;

import java.awt.Frame;

import javax.swing.JComponent;

import velox.config.beans.ChartSettings;
import velox.config.beans.studies.HeatmapSettings;

public class HeatmapPanel extends AbstractSectionPanel implements StudyPanel {
    private final MainWindow mainWindow;
    private final ChartSettings chartSettings;
    private final HeatmapSettingsPanel settingsPanel;
    private final HeatmapSettings heatmapSettings;

    public HeatmapPanel(Frame frame, BookMapChart mainWindow, ChartSettings chartSettings, boolean z) {
        super(true);
        setSize(300, 210);
        this.mainWindow = mainWindow;
        this.chartSettings = chartSettings;
        this.heatmapSettings = chartSettings.getStudies().getHeatmap();
        // Each edit in the embedded panel calls applySettings, so every change is saved and laid
        // out at once.
        this.settingsPanel = new HeatmapSettingsPanel(frame, mainWindow, chartSettings, new HeatmapSettingsPanel.SettingsChangeListener() {
            @Override
            public void onChanged() {
                HeatmapPanel.this.applySettings();
            }
        });
        add(this.settingsPanel);
        // Controls are filled from settings before the first save and relayout.
        refresh();
        applySettings();
    }

    public void refresh() {
        this.settingsPanel.loadSettingsIntoControls();
    }

    private void applySettings() {
        SettingsManager.getInstance().saveChartSettings(this.chartSettings);
        this.mainWindow.relayoutAndUpdate();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public String getStudyName() {
        return "Heatmap";
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    public static GaussianBlur createFilter(HeatmapSettings heatmapSettings, float f) {
        double computeFilterScale = computeFilterScale(heatmapSettings, f);
        // Below 0.01 the blur is treated as negligible and null is returned, so callers must
        // handle a null filter.
        if (computeFilterScale < 0.01d) {
            return null;
        }
        return new GaussianBlur(computeFilterScale);
    }

    private static double computeFilterScale(HeatmapSettings heatmapSettings, float f) {
        double d = 0.0d;
        HeatmapSettings.FilterType filterType = heatmapSettings.getFilterType();
        if (HeatmapSettings.FilterType.Auto.equals(filterType)) {
            float gaussianSigma = HeatmapSettings.getDefaultGaussianSigma();
            // Auto blurs only while f is under three default sigmas. E.g. if the default sigma
            // were 2, f=4 gives 0.5, while f=6 or more leaves 0 and so no filter. Filter types
            // other than Auto and Gaussian also stay at 0.
            if (f < 3.0f * gaussianSigma) {
                d = gaussianSigma / f;
            }
        } else if (HeatmapSettings.FilterType.Gaussian.equals(filterType)) {
            d = heatmapSettings.getGaussianFilterSigma() / f;
        }
        return d;
    }

    @Override
    public void onShown() {
        this.settingsPanel.refreshDialogs();
    }
}
