/*
 * Settings panel for the VWAP study: a line color picker plus a list of reset points, both backed
 * by the VwapSettings object inside the chart settings. Every edit writes VwapSettings first and
 * then calls notifyChanged, which saves the chart settings. Reset point and activation changes
 * make the chart relayout, while a color change only refreshes it. refreshResetPoints rebuilds the
 * visible rows from the settings each time, leaving out session-start points while that option is
 * off.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import velox.common.MutablePair;
import velox.config.beans.ChartSettings;
import velox.config.beans.studies.VwapSettings;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.utils.GuiUtils;

public class VwapPanel extends AbstractSectionPanel implements StudyPanel {

	private final BookMapChart controller;
	private final ChartSettings chartSettings;
	/**
	 * Taken from chartSettings, so edits here are persisted whenever chartSettings is saved.
	 */
	private final VwapSettings vwapSettings;

	private JPanel resetPointsPanel;
	private ColorsConfigItem colorItem;
	private ResetPointPanel.ResetPointListener resetPointListener;

	public VwapPanel(BookMapChart controller, ChartSettings chartSettings) {
		// Starts selected only when the saved VWAP flag is on and the allowVwap feature flag is
		// set.
		super(chartSettings.getStudies().getVwapSettings().isActive() && FeatureFlags.ChartOptions.allowVwap);
		this.controller = controller;
		this.chartSettings = chartSettings;
		this.vwapSettings = chartSettings.getStudies().getVwapSettings();
		buildLayout();
	}

	private void buildLayout() {
		JPanel settingsPanel = buildSettingsPanel();
		// The settings panel fills the width of this panel's single grid cell at row 0.
		settingsPanel.setBorder(new TitledLineBorder("Settings", TitledLineBorder.DEFAULT_STYLE));
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(settingsPanel, gbc);
	}

	private JPanel buildSettingsPanel() {
		JPanel result = new JPanel();
		JPanel colorsPanel = new JPanel();
		// Row counter for the result panel: colors at row 0, the reset list at row 1, the controls
		// at row 2.
		int gridy = 0;

		colorsPanel.setBorder(new TitledLineBorder("Color settings", TitledLineBorder.DEFAULT_STYLE));

		// A color change goes through onColorChanged, which saves and refreshes without a
		// relayout.
		colorItem = new ColorsConfigItem("VWAP Line", "Line color",
				ColorManager.getInstance().getColor("bookmap.DEFAULT_COLOR_VWAP_LINE"),
				ColorSettingsDialog.indicatorColors, () -> onColorChanged());

		// Reset points
		MutablePair resetPointsData = GuiUtils.getPanelResetPoints();
		// The pair's first value is the container that refreshResetPoints fills with rows; the
		// second value is the component actually placed in the layout.
		resetPointsPanel = (JPanel) resetPointsData.first;
		// One listener is shared by every reset point row.
		resetPointListener = new ResetPointPanel.ResetPointListener() {
			@Override
			public void onChanged() {
				// An edit in a row saves the settings and relayouts the chart.
				notifyChanged(true);
			};

			@Override
			public void onRemove(VwapResetPoint resetPoint) {
				vwapSettings.removeResetPoint(resetPoint);
				refreshResetPoints();
			};

			@Override
			public void onEditRequested() {
				// Hands the chart's provider a dialog request for this symbol.
				controller.getProvider().setContext(new DialogRequest(controller.getSymbol(), null));
			};
		};
		// Wires add, clear, current-time lookup and the session-start toggle; the toggle's initial
		// state comes from the saved settings.
		JPanel resetControlPanel = GuiUtils.getResetControlPanel(new GuiUtils.ResetControlListener() {
			@Override
			public void onAdd(VwapResetPoint resetPoint) {
				addResetPoint(resetPoint);
			}

			@Override
			public void onClear() {
				clearResetPoints();
			}

			@Override
			public long getCurrentTime() {
				return controller.getCurrentTime();
			}

			@Override
			public void onSessionStartToggled(boolean value) {
				// Turning session start off does not delete session-start points;
				// refreshResetPoints just stops showing them.
				vwapSettings.setSessionStartTimeEnabled(value);
				refreshResetPoints();
			}
		}, resetPointsPanel, vwapSettings.isSessionStartTimeEnabled());

		result.setLayout(new GridBagLayout());

		colorsPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		colorsPanel.add(colorItem, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		result.add(colorsPanel, gbc);

		gridy++;

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		result.add((Component) resetPointsData.second, gbc);

		gridy++;

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		result.add(resetControlPanel, gbc);

		gridy++;
		// Fills the rows from the settings; this also runs notifyChanged, so building the panel
		// saves the settings and relayouts the chart.
		refreshResetPoints();

		return result;
	}

	private void addResetPoint(VwapResetPoint resetPoint) {
		vwapSettings.addResetPoint(resetPoint);
		refreshResetPoints();
	}

	private void clearResetPoints() {
		vwapSettings.clearResetPoints();
		refreshResetPoints();
	}

	@SuppressWarnings ( {"rawtypes", "unchecked"})
	public void refreshResetPoints() {
		// Rows are collected first and removed afterwards, so the index scan is not shifted by
		// removals; children that are not ResetPointPanel stay.
		List<Component> dataPanels = new ArrayList();
		for (int i = 0, l = resetPointsPanel.getComponentCount(); i < l; i++) {
			Component comp = resetPointsPanel.getComponent(i);
			if (comp instanceof ResetPointPanel) {
				dataPanels.add(comp);
			}
		}
		for (Component component : dataPanels) {
			resetPointsPanel.remove(component);
		}
		for (VwapResetPoint resetPoint : vwapSettings.getResetPoints()) {
			// Session-start points are skipped while that option is disabled but remain in the
			// settings.
			if (resetPoint.isSessionStart()) {
				if (!vwapSettings.isSessionStartTimeEnabled()) {
					continue;
				}
			}
			resetPointsPanel.add(new ResetPointPanel(resetPoint, resetPointListener));
		}
		// revalidate and repaint are queued on the event thread, after this batch of removals and
		// additions.
		SwingUtilities.invokeLater(() -> {
			resetPointsPanel.revalidate();
			resetPointsPanel.repaint();
		});

		notifyChanged(true);
	}

	private void notifyChanged(boolean needRepaint) {
		SettingsManager.getInstance().saveChartSettings(chartSettings);
		// true triggers relayoutAndUpdate on the chart; false only calls refresh.
		if (needRepaint) {
			controller.relayoutAndUpdate();
		} else {
			controller.refresh();
		}
	}

	private void onColorChanged() {
		notifyChanged(false);
	}

	@Override
	public boolean isAvailable() {
		return FeatureFlags.ChartOptions.allowVwap && true;
	}

	@Override
	public String getStudyName() {
		return "VWAP";
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setActive(boolean active) {
		// When VWAP is unavailable the call is ignored: neither the panel state nor the settings
		// change, and nothing is saved.
		if (isAvailable()) {
			super.setActive(active);
			vwapSettings.setActive(active);
			notifyChanged(true);
		}
	}

	public void reload() {
		// Rebuilds the rows from the current settings, which also saves them and relayouts the
		// chart.
		refreshResetPoints();
	}

	@Override
	public String getDescription() {
		return "Calculates volume weighted average price. For more information <a href=\'https://www.vendor.example/api/v1/redirect/studies/vwap\' style=\"color: #FFFFFF\">click here</a>.";
	}
}
