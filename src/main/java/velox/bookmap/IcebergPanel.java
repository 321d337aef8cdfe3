/*
 * Section panel for the iceberg detector study, whose content comes from an attached displayer.
 * Until attachDisplayer is called, activation only updates and saves chart settings and the panel
 * stays empty. Once a displayer is attached, activation is forwarded to it under this panel's key,
 * and the GUI is built from its custom GUI descriptions through the supplied factory.
 */
package velox.bookmap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import velox.api.layer1.layers.Layer1ApiIcebergDisplayer;
import velox.bookmap.FeatureFlags.ChartOptionsFlags;
import velox.config.beans.ChartSettings;
import velox.gui.StrategyPanel;

public class IcebergPanel extends AbstractSectionPanel implements StudyPanel {
    private ChartSettings chartSettings;
    private final String key;
    private Layer1ApiIcebergDisplayer displayer;
    private Object settingsLock = new Object();
    private StrategyPanel[] guiDescriptions;
    private PanelFactory panelFactory;

    public interface PanelFactory {
        JPanel createPanel(StrategyPanel[] strategyPanelArr);
    }

    public IcebergPanel(PanelFactory panelFactory, MainWindow mainWindow, ChartSettings chartSettings, String key) {
        // Starts selected only if the stored study is active and the feature flag is on.
        super(chartSettings.getStudies().getIcebergDetector().isActive() && ChartOptionsFlags.icebergDetectorEnabled);
        this.panelFactory = panelFactory;
        this.key = key;
        setSize(300, 210);
        this.chartSettings = chartSettings;
    }

    @Override
    public boolean isAvailable() {
        return ChartOptionsFlags.icebergDetectorEnabled;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        this.chartSettings.getStudies().getIcebergDetector().setActive(active);
        SettingsManager.getInstance().saveChartSettings(this.chartSettings);
        if (this.displayer != null) {
            this.displayer.a(this.key, active);
        }
    }

    public void toggleActive(boolean z) {
        setActive(z);
    }

    public boolean isDisplayerActive() {
        // Reports the selection only once a displayer exists; before that the result is false.
        if (this.displayer != null) {
            return this.selected;
        }
        return false;
    }

    @Override
    public String getStudyName() {
        return "Iceberg detector";
    }

    public JPanel buildPanel() {
        // Clears old children first, so repeated calls replace the generated panel instead of
        // stacking copies.
        removeAll();
        if (this.displayer != null) {
            // The lock keeps two threads from fetching descriptions and adding panels at the same
            // time.
            synchronized (this.settingsLock) {
                this.guiDescriptions = this.displayer.getCustomGuiFor(this.key, "");
                add(this.panelFactory.createPanel(this.guiDescriptions));
            }
        }
        return this;
    }

    @Override
    public String getDescription() {
        return "Displays hidden volume based on the difference between pending orders size and actual transacted size. For more information <a href='https://help.vendor.example/api/v1/redirect/studies/iceberg' style=\"color: #FFFFFF\">click here</a>.";
    }

    public void attachDisplayer(Layer1ApiIcebergDisplayer layer1ApiIcebergDisplayer) {
        this.displayer = layer1ApiIcebergDisplayer;
        // Pushes the current selection to the new displayer, then clicks the section button with
        // zero press time to run its action.
        layer1ApiIcebergDisplayer.a(this.key, this.selected);
        this.selectedItem.button.doClick(0);
    }

    @Override
    public JComponent getComponent() {
        return buildPanel();
    }
}
