/*
 * Study panel for the volume imbalance view. Its initial selection needs both the saved active
 * flag and the allowImbalance feature flag. Building it, or changing its activation, saves the
 * chart settings and shows or hides the controller's window to match the selection.
 */
package velox.bookmap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import velox.config.beans.ChartSettings;

public class VolumeImbalancePanel extends AbstractSectionPanel implements StudyPanel {

	private MainWindow controller;
	private ChartSettings chartSettings;

	public VolumeImbalancePanel(MainWindow controller, ChartSettings chartSettings) {
		// Starts selected only when the saved study is active and the feature flag allows it.
		super(chartSettings.getStudies().getVolumeImbalance().isActive() && FeatureFlags.ChartOptions.allowImbalance);

		this.setSize(300, 210);
		this.controller = controller;
		this.chartSettings = chartSettings;

		// Constructing the panel already saves the settings and applies window visibility, not
		// just user toggles.
		persistAndRefresh();
	}

	@Override
	public boolean isAvailable() {
		return FeatureFlags.ChartOptions.allowImbalance && true;
	}

	private void persistAndRefresh() {
		SettingsManager.getInstance().saveChartSettings(chartSettings);
		// Window visibility always follows the current selected state.
		controller.setWindowVisible(selected);
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// Stores selected as updated by super.setActive, not the raw argument, so the saved flag
		// matches the panel's state.
		chartSettings.getStudies().getVolumeImbalance().setActive(selected);
		persistAndRefresh();
	}

	@Override
	public String getStudyName() {
		return "Volume Imbalance";
	}

	public JPanel asComponent() {
		return this;
	}

	@Override
	public String getDescription() {
		return "Displays the ratio between the BUY / SELL aggressor volume, computed on the chart range time"
				+ " period. For more information <a href=\'https://www.vendor.example/api/v1/redirect/studies/volume-imbalance\' style=\"color: #FFFFFF\">click here</a>.";
	}

	@Override
	public JComponent getComponent() {
		return asComponent();
	}
}
