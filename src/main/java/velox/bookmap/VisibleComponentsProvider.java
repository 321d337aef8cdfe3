/*
 * Builds the "Configure visible components" toolbar button and menu. Each time one is opened, a
 * fresh VisibleComponentsSettings snapshot is filled from the chart settings, the studies dialog
 * and the strategies registry. A VisibilityRegistry is then built from that snapshot, with one
 * component per toggle. Toggling a component writes into the snapshot, and the apply listener
 * copies the snapshot back into the persisted chart settings, the study panels and the strategies
 * before refreshing the chart.
 */
package velox.bookmap;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.Layer1ApiIcebergDisplayer;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.studies.HeatmapPartsVisiblitySettings;
import velox.config.beans.studies.HeatmapSettings;

public class VisibleComponentsProvider {

	private final ChartSettings settings;
	private final String name;
	private final DimensionMarker styleProvider;

	/**
	 * Asked for the dialog each time a menu is built, not once at construction.
	 */
	private final Supplier<StudiesDialog> studiesDialogSupplier;
	private final StrategiesDialog strategyRegistry;
	private final BookMapChart glTable;
	private final boolean extendedHeatmap;
	private final boolean disableBboOnInit;
	
	private JButton button;

	public VisibleComponentsProvider(
			ChartSettings settings,
			String name,
			DimensionMarker styleProvider,
			Supplier<StudiesDialog> studiesDialogSupplier,
			StrategiesDialog strategyRegistry,
			BookMapChart glTable,
			boolean extendedHeatmap,
			boolean disableBboOnInit
	) {
		Objects.requireNonNull(glTable, "BookMapGlTable null when creating visibilirt componenets GUI provider");
		
		this.settings = settings;
		this.name = name;
		this.styleProvider = styleProvider;
		this.studiesDialogSupplier = studiesDialogSupplier;
		this.strategyRegistry = strategyRegistry;
		this.glTable = glTable;
		this.extendedHeatmap = extendedHeatmap;
		this.disableBboOnInit = disableBboOnInit;
		
		this.button = Utils.createButton(
				"resources/icons/newBookmapLAF/toolsbar/visibleComponents.png",
		        null, "Configure visible components",
		        "Configure visible components".toLowerCase(),
		        "Configure visible components".toLowerCase(), styleProvider.getDimension(),
		        null);
		
		// A new popup, with state read afresh, is built on every click and shown just below the
		// button.
		button.addActionListener(e -> {
		    JPopupMenu menu = (JPopupMenu) createComponent(true);
			menu.show(button, 0, button.getHeight());
		});
		
		// With this flag on, the menu also offers an NBBO toggle, and Best Bid/Ask is turned off
		// at once if both were on.
		if (disableBboOnInit) {
			disableDuplicateBbo();
		}
	}

	private void disableDuplicateBbo() {
		// Changes the persisted heatmap-parts settings directly, before any menu exists.
		if (settings.getStudies().getHeatmapPartsVisibility().isBestBidAsk() && isNbboEnabled()) {
			Log.info("Disabling bbo for " + name + " as both NBBO and BBO were enabled");
			settings.getStudies().getHeatmapPartsVisibility().setBestBidAsk(false);
		}
	}

	public JButton getButton() {
		return button;
	}
	
	public JMenu getMenu() {
		return (JMenu) createComponent(false);
	}



	/**
	 * The popup flag decides the returned type, and callers cast to JPopupMenu or JMenu to match.
	 */
	private JComponent createComponent(boolean popup) {
		VisibleComponentsSettings visibleSettings = new VisibleComponentsSettings(settings.getStudies().getHeatmapPartsVisibility());
		StudiesDialog studiesDialog = studiesDialogSupplier.get();
		visibleSettings.setVolumeDots(studiesDialog.findItem(VolumeDotsPanel.class).isActive());
		visibleSettings.setVolumeBars(studiesDialog.findItem(VolumeBarsSettingsPanel.class).isActive());
		// Without extended heatmap support the flag is always false and no Extended toggle is
		// added.
		visibleSettings.setExtended(extendedHeatmap ? settings.getStudies().getHeatmap().isShowExtended() : false);
		visibleSettings.setVwap(settings.getStudies().getVwapSettings().isActive());
		visibleSettings.setCandlestickBars(settings.getStudies().getCandleSticksSettings().isActive());
		visibleSettings.setVwap(studiesDialog.findItem(VwapPanel.class).isActive());
		Map<String, String> strategiesMap = strategyRegistry.rebuild();
		// Icebergs are dropped from the map when the chart cannot show them, so they get neither a
		// setting nor a toggle.
		if (this.glTable.areIcebergsUnsupported()) {
			strategiesMap.remove(Layer1ApiIcebergDisplayer.class.getName());
		}
		strategiesMap.keySet().forEach(strategy -> {
			if (strategy.equals(Layer1ApiIcebergDisplayer.class.getName())) {
				// Iceberg state comes from the studies dialog; every other strategy's state comes
				// from the strategies registry.
				visibleSettings.setStrategyEnabled(strategy, studiesDialog.isIcebergActive());
			} else {
				visibleSettings.setStrategyEnabled(strategy, strategyRegistry.isStrategyEnabledByName(strategy));
			}
		});

		VisibilityRegistry registry = new VisibilityRegistry();
		addComponents(registry, visibleSettings, strategiesMap);

		VisibilityListener listener = createApplyListener(studiesDialog, strategyRegistry);
		if (popup) {
			return new VisibleComponentsPopup(listener, visibleSettings, registry);
		} else {
			return new VisibleComponentsMenu(
					"Configure visible components",
					listener, visibleSettings, registry);
		}
	}

	private void addComponents(VisibilityRegistry registry, VisibleComponentsSettings visibleSettings,
							   Map<String, String> strategiesMap) {

		// With trading on, the orders toggle below is forced to shown and its control is locked,
		// since controlEnabled is false.
		boolean tradingEnabled = this.glTable.isAnyTradingEnabled();

		// The second argument is the default that resetStates returns a component to.
		registry.addComponent(new VisibilityComponent("Last price", false, visibleSettings.isShowLastPrice(), true,
				v -> visibleSettings.setShowLastPrice(v)));
		registry.addComponent(new VisibilityComponent("Candlestick Bars", false, visibleSettings.getCandlestickBars(), true,
				v -> visibleSettings.setCandlestickBars(v)));
		registry.addComponent(new VisibilityComponent("Volume Dots", true, visibleSettings.getVolumeDots(), true,
				v -> visibleSettings.setVolumeDots(v)));
		registry.addComponent(new VisibilityComponent("Volume Bars", true, visibleSettings.getVolumeBars(), true,
				v -> visibleSettings.setVolumeBars(v)));
		// The default is off when the NBBO toggle exists. Best Bid/Ask and NBBO name each other as
		// dependencies, so whichever one is on locks the other's control while that one is off.
		registry.addComponent(new VisibilityComponent("Best Bid/Ask", !disableBboOnInit, visibleSettings.isBestBidAsk(), true,
				v -> visibleSettings.setBestBidAsk(v)).setDependencies("NBBO"));
		if (!BuildFlags.hideOrders) {
			registry.addComponent(new VisibilityComponent("Buy/Sell Orders", true,
					tradingEnabled ? true : visibleSettings.isOrders(), !tradingEnabled,
					v -> visibleSettings.setOrders(v)));
		}
		if (disableBboOnInit) {
			boolean nbboEnabled = isNbboEnabled();
			registry.addComponent(new VisibilityComponent("NBBO", true, nbboEnabled, true,
					this::applyNbbo).setDependencies("Best Bid/Ask"));
		}
		// Strategy toggles are labelled with the map's display name, while the map key is used to
		// store their state.
		strategiesMap.forEach((strategy, strategyName) -> {
			registry.addComponent(new VisibilityComponent(strategyName, true, visibleSettings.isStrategyEnabled(strategy),
					true, v -> {
						visibleSettings.setStrategyEnabled(strategy, v);
					}));
		});
		registry.addComponent(new VisibilityComponent("Heatmap", true, visibleSettings.isHeatmap(), true,
				v -> visibleSettings.setHeatmap(v)));
		if (extendedHeatmap) {
			registry.addComponent(new VisibilityComponent("Extended", true, visibleSettings.getExtended(), true,
					v -> visibleSettings.setExtended(v)));
		}
		if (FeatureFlags.ChartOptions.allowVwap) {
			registry.addComponent(new VisibilityComponent("VWAP", false, visibleSettings.getVwap(), true,
					v -> visibleSettings.setVwap(v)));
		}
		// Sorting by label fixes the menu order, whatever order the components were added in.
		registry.sortComponents();
	}

	/**
	 * NBBO is set through the indicator settings for both getIndicatorName variants, not through
	 * the visibility settings.
	 */
	private void applyNbbo(boolean enabled) {
		settings.getBookmapBottomPanelSettings().setIndicatorSettings(
				IndicatorStrategy.getIndicatorName(true), enabled, true, true,
				-1, false);
		settings.getBookmapBottomPanelSettings().setIndicatorSettings(
				IndicatorStrategy.getIndicatorName(false), enabled, true, true,
				-1, false);
	}

	private boolean isNbboEnabled() {
		// Only the getIndicatorName(true) indicator is read.
		return settings.getBookmapBottomPanelSettings().getIndicatorSettingsCopy(IndicatorStrategy.getIndicatorName(true)).graphIsVisible;
	}

	private VisibilityListener createApplyListener(StudiesDialog studiesDialog, StrategiesDialog strategyRegistry) {
		return newSettings -> {
			HeatmapPartsVisiblitySettings viSettings = settings.getStudies().getHeatmapPartsVisibility();
			HeatmapSettings heatmapSettings = settings.getStudies().getHeatmap();

			// Heatmap-part and extended flags are copied into the chart settings, which are saved
			// before the study panels and strategies are changed.
			viSettings.setShowLastPrice(newSettings.isShowLastPrice());
			viSettings.setBestBidAsk(newSettings.isBestBidAsk());
			viSettings.setOrders(newSettings.isOrders());
			viSettings.setHeatmap(newSettings.isHeatmap());
			viSettings.setOlhc(newSettings.isOlhc());
			heatmapSettings.setShowExtended(newSettings.getExtended());
			
			SettingsManager.getInstance().saveChartSettings(settings);
			studiesDialog.findItem(VolumeDotsPanel.class).setActive(newSettings.getVolumeDots());
			studiesDialog.findItem(VolumeBarsSettingsPanel.class).setActive(newSettings.getVolumeBars());
			studiesDialog.findItem(CandlestickSettingsPanel.class).setActive(newSettings.getCandlestickBars());
			studiesDialog.findItem(VwapPanel.class).setActive(newSettings.getVwap());
			newSettings.getStrategyEnabledMap().forEach((strategy, enabled) -> {
				if (strategy.equals(Layer1ApiIcebergDisplayer.class.getName())) {
					studiesDialog.setCustomEnabled(enabled);
				} else {
					// A strategy is toggled only when its state differs from the registry, so
					// strategies that are unchanged are left alone.
					if (strategyRegistry.isStrategyEnabledByName(strategy) != enabled) {
						strategyRegistry.setStrategyEnabled(strategy, enabled);
					}
				}
			});

			// The heatmap panel, the dialog layout and the chart are refreshed last, after every
			// setting is in place.
			studiesDialog.findItem(HeatmapPanel.class).refresh();
			studiesDialog.buildLayout();
			glTable.refresh();
		};
	}

	

}
