/*
 * Dialog that lists chart studies: built-in study panels plus strategy-backed custom studies
 * registered through addCustomStudy. refresh rebuilds the whole item list each time, wires one
 * radio-button group and the per-item checkboxes, filters and orders the items through sortItems,
 * and clicks the remembered last-selected item so its settings panel is shown. Selecting an item
 * saves its name in the chart settings. Checkbox toggles call setActive on built-in studies but go
 * to the StudyToggleListener for custom ones, and both paths rebuild the list. customStudies can
 * be written from callers off the event thread, so it is guarded by its own monitor.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.correlationtracker.StrategyCorrelationTracker;
import velox.api.layer1.layers.Layer1ApiCvdIndicator;
import velox.api.layer1.layers.Layer1ApiIcebergDisplayer;
import velox.api.layer1.layers.Layer1ApiLargeTradesAlerter;
import velox.api.layer1.layers.absorption.Layer1ApiAbsorptionIndicator;
import velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice;
import velox.config.beans.ChartSettings;
import velox.gui.StrategyPanel;
import velox.gui.utils.GuiUtils;

public class StudiesDialog extends ItemListDialog {

	/**
	 * Serves as a whitelist: sortItems keeps only items whose class string matches an entry, and
	 * addCustomStudy registers only strategies listed here. Entries use the Class.toString() form,
	 * "class pkg.Name", not getName().
	 */
	private static final String[] SUPPORTED_CLASS_NAMES = { IcebergPanel.class.toString(),
			LargeLotPanel.class.toString(), OrderbookImbalanceSettingsPanel.class.toString(),
			VolumeImbalancePanel.class.toString(), Layer1ApiCvdIndicator.class.toString(), HeatmapPanel.class.toString(),
			Layer1ApiTheoreticalAveragePrice.class.toString(), VolumeDotsPanel.class.toString(),
			VolumeBarsSettingsPanel.class.toString(), Layer1ApiLargeTradesAlerter.class.toString(),
			StrategyCorrelationTracker.class.toString(), CandlestickSettingsPanel.class.toString(),
			IntrinsicPricePanel.class.toString(), VwapPanel.class.toString(),
			Layer1ApiAbsorptionIndicator.class.toString() };

	private final StudyToggleListener listener;
	private final String alias;
	private final BookMapChart chartContext;
	private final ChartSettings chartSettings;
	private final boolean allowHeatmap;
	/**
	 * Keyed by entry point class name; registering a second runner with the same key replaces the
	 * first.
	 */
	private Map<String, StrategyRunner> customStudies = new HashMap<String, StrategyRunner>();
	private IcebergPanel customizer;
	/**
	 * Kept apart from customStudies; a non-null value is what enables the customizer-based calls
	 * further down.
	 */
	private StrategyRunner icebergStudy;
	private IntervalFilter sessionOptions;

	public StudiesDialog(StudyToggleListener listener, String alias, Frame parent, BookmapApi api,
			BookMapChart chartContext, ChartSettings chartSettings, IntervalFilter sessionOptions,
			boolean allowHeatmap) {
		// Shown first in the constructor so the dialog comes up filled, with the remembered study
		// selected.
		super(parent, VersionInfo.legacy, false);
		this.listener = listener;
		this.alias = alias;
		this.chartContext = chartContext;
		this.chartSettings = chartSettings;
		this.allowHeatmap = allowHeatmap;
		this.sessionOptions = sessionOptions;

		setTitle("Studies configuration (" + chartContext.getSymbol() + ")");
		setName("studies-dialog");
		setDialogHeight(700);
		refresh();
	}

	public void setOptions(IntervalFilter options) {
		// Stored first because buildLayout only queues refresh for later on the event thread, and
		// that refresh reads sessionOptions.
		sessionOptions = options;
		buildLayout();
	}

	@Override
	protected void refresh() {
		final VolumeDotsPanel volumeDots = new VolumeDotsPanel(chartContext, chartSettings, sessionOptions);
		final VolumeBarsSettingsPanel volumeBars = new VolumeBarsSettingsPanel(chartContext, chartSettings,
				sessionOptions);
		// Links the two volume panels both ways. Both are recreated on every refresh, so any state
		// that must persist lives in chartSettings.
		volumeBars.setChangeListener(volumeDots);
		volumeDots.setRefreshListener(volumeBars);

		customizer = new IcebergPanel(new IcebergPanel.PanelFactory() {
			@Override
			public JPanel createPanel(StrategyPanel[] panels) {
				return buildPanelsPanel(panels);
			}
		}, chartContext, chartSettings, alias);

		// The list is rebuilt from scratch, so items from the previous refresh, custom ones
		// included, are discarded here.
		items.clear();

		if (!chartContext.areIcebergsUnsupported()) {
			items.add(new CustomStudy(customizer, "Iceberg detector", Layer1ApiIcebergDisplayer.class.getName()));
			// The customizer is new on each refresh, so the iceberg displayer has to be attached
			// again.
			if (icebergStudy != null) {
				customizer.attachDisplayer((Layer1ApiIcebergDisplayer) icebergStudy.strategy);
			}
		}
		// Included only when the setting is exactly "1"; a missing setting or any other value
		// leaves this study out.
		if ("1".equals(SettingsStore.getSetting("intrinsic"))) {
			items.add(new StudyItem(new IntrinsicPricePanel(chartContext, chartSettings), "Intrinsic Market Price"));
		}
		items.add(new StudyItem(new LargeLotPanel(chartContext, chartSettings), "Large Lot Tracker"));
		items.add(new StudyItem(new OrderbookImbalanceSettingsPanel(chartContext, chartSettings), "Orderbook Imbalance"));
		items.add(new StudyItem(new VolumeImbalancePanel(chartContext, chartSettings), "Volume Imbalance"));
		items.add(new StudyItem(volumeDots, "Volume Dots"));
		items.add(new StudyItem(volumeBars, "Volume Bars"));
		items.add(new StudyItem(new CandlestickSettingsPanel(chartContext, chartSettings, sessionOptions), "Candlesticks"));
		items.add(new StudyItem(new HeatmapPanel(owner, chartContext, chartSettings, allowHeatmap), "Heatmap"));
		items.add(new StudyItem(new VwapPanel(chartContext, chartSettings), "VWAP"));

		// Defaults to the first item added and is replaced by any item whose name matches the
		// saved last selection.
		ItemPanel toClick = items.get(0);

		final ButtonGroup group = new ButtonGroup();

		for (final ItemPanel item : items) {
			group.add(item.button);
			// The cast assumes every item added above is a StudyItem; custom items are appended
			// only after this loop.
			final StudyPanel study = ((StudyItem) item).owner;
			String name = study.getStudyName();
			item.button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					content.setContent(study.getComponent());
					content.addNote(study.getDescription(), null);
					// The panel is still shown when its study is inactive or unavailable, but with
					// every control disabled.
					if (!study.isActive() || !study.isAvailable()) {
						GuiUtils.setPanelEnabled(content, false);
					}
					// Saved at once, so the next refresh selects this item again.
					chartSettings.getStudies().setLastSelectedStudyItem(name);
					SettingsManager.getInstance().saveChartSettings(chartSettings);
				}
			});

			item.checkBox.setSelected(study.isActive() && study.isAvailable());

			boolean isHeatmap = (study instanceof HeatmapPanel);
			item.checkBox
					.setEnabled(((study.isAvailable() && study.isConfigurable()) || FeatureFlags.studiesAlwaysEditable) && !isHeatmap);

			item.checkBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Checking a restricted study reverts the checkbox without calling setActive.
					// Any other change is applied, then the whole dialog is rebuilt.
					if (item.checkBox.isSelected() && TimerFactory.isRestricted(study.isAvailable())) {
						item.checkBox.setSelected(false);
					} else {
						study.setActive(item.checkBox.isSelected() && study.isAvailable());
						refresh();
					}
				}
			});

			if (name.equals(chartSettings.getStudies().getLastSelectedStudyItem())) {
				toClick = item;
			}
		}

		// Iterated under the same lock that addCustomStudy takes, because registrations can arrive
		// from other threads.
		synchronized (customStudies) {
			for (final StrategyRunner r : customStudies.values()) {

				ClassItemPanel button = new ClassItemPanel(r.name, true, true, event -> {

					Layer1CustomPanelsGetter getter = r.getCustomPanelsGetter();

					// The panel is produced lazily when content.loadPanels calls this supplier; a
					// runner with no getter yields null.
					Supplier getPanel = () -> (getter == null ) ? null : getter.getCustomGuiFor(alias, takePending(r.entryPoint.className)); 
					
					content.loadPanels(getPanel, this::buildPanelsPanel);
					chartSettings.getStudies().setLastSelectedStudyItem(r.name);
					SettingsManager.getInstance().saveChartSettings(chartSettings);
					if (r.strategy instanceof Layer1Descripted) {
						content.addNote(((Layer1Descripted) r.strategy).getDescription(),
								13);
					}
				}, r.entryPoint.className, r.strategy.getClass());

				button.checkBox.addActionListener(event -> {
					// Custom study activation is left to the listener rather than applied here;
					// the rebuild then shows the new state.
					listener.onToggle(r.entryPoint.className, button.checkBox.isSelected());
					refresh();
				});

				group.add(button.button);
				items.add(button);
				// A per-alias enabledStateProvider takes precedence; without one, the runner's own
				// running flag is used.
				boolean running = (r.enabledStateProvider == null) ? r.running
						: r.enabledStateProvider.isStrategyEnabled(alias);
				button.checkBox.setSelected(running);

				if (r.name.equals(chartSettings.getStudies().getLastSelectedStudyItem())) {
					toClick = button;
				}
			}
		}

		// Replaces items with the filtered list sorted by name, before the selection click below.
		sortItems();
		// doClick(0) fires the item's action listener at once, which shows its panel and saves it
		// as the last selection again.
		toClick.button.doClick(0);

		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Mouse movement over the dialog or its content panel marks this dialog's
				// instrument through InstrumentFocusTracker.
				InstrumentFocusTracker.markInstrumentMouseMoved(alias);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				InstrumentFocusTracker.markInstrumentMouseMoved(alias);
			}
		});

		content.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				InstrumentFocusTracker.markInstrumentMouseMoved(alias);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				InstrumentFocusTracker.markInstrumentMouseMoved(alias);
			}
		});

		// Called last so the base dialog lays out the final, sorted items list.
		super.refresh();

	}

	/**
	 * For each supported class string, takes only the first matching item, so at most one item per
	 * class survives and unlisted items are dropped. The survivors are then ordered by a
	 * case-sensitive name comparison, so the array order does not decide display order. Example:
	 * "VWAP" sorts before "Volume Bars" because 'W' (87) comes before 'o' (111).
	 */
	private void sortItems() {
		ArrayList<ItemPanel> sorted = new ArrayList<ItemPanel>();

		for (String className : SUPPORTED_CLASS_NAMES) {
			innerloop:
			for (ItemPanel itemPanel : items) {
				if (itemPanel instanceof StudyItem) {
					if (((StudyItem) itemPanel).owner.getClass().toString().equals(className)) {
						sorted.add(itemPanel);
						break innerloop;
					}
				} else if (itemPanel.getClass() == ClassItemPanel.class
						&& ((ClassItemPanel) itemPanel).type.equals(className)) {
					sorted.add(itemPanel);
					break innerloop;
				}
			}
		}
		Collections.sort(sorted, new Comparator<ItemPanel>() {
			public int compareItems(ItemPanel item1, ItemPanel item2) {
				return item1.name.compareTo(item2.name);
			}

			@Override
			public int compare(ItemPanel o1, ItemPanel o2) {
				return compareItems(o1, o2);
			}
		});
		items = sorted;
	}

	/**
	 * Matches the exact runtime class, so a subclass of type is not found; returns null when no
	 * study item matches.
	 */
	public <T extends StudyPanel> T findItem(Class<T> type) {
		StudyPanel result = null;
		for (JPanel item : items) {
			if (!(item instanceof StudyItem)) {
				continue;
			}
			StudyItem studyItem = (StudyItem) item;
			if (studyItem.owner.getClass() == type) {
				result = studyItem.owner;
				break;
			}
		}
		return (result != null) ? (T) result : null;
	}

	/**
	 * Queues the settings text under typeId before clicking, so the click handler can use it.
	 * Returns whether an item matched. If an item matched or focus is forced, the dialog is
	 * brought to front; if it is hidden, super.setVisible skips this class's refresh, and
	 * requiresDraw false keeps it hidden.
	 */
	public boolean selectStudy(boolean requiresDraw, String typeId, String settings, boolean forceFocus) {
		boolean result = false;
		for (final ItemPanel item : items) {
			if (item.matchesId(typeId)) {
				synchronized (pendingTexts) {
					pendingTexts.put(typeId, settings);
				}
				item.button.doClick(0);
				result = true;
				break;
			}
		}
		if (result || forceFocus) {
			if (this.isVisible()) {
				this.toFront();
			} else {
				super.setVisible(requiresDraw);
			}
		}
		return result;
	}

	/**
	 * Returns the label of the first item matching typeId, or null if none matches.
	 */
	public String getItemLabel(String typeId) {
		for (ItemPanel item : items) {
			if (item.matchesId(typeId)) {
				return item.getItemName();
			}
		}
		return null;
	}

	@Override
	public void setVisible(boolean b) {
		// Showing the dialog rebuilds it and centres it on the owner; hiding it does neither.
		if (b) {
			refresh();
			setLocationRelativeTo(owner);
		}
		super.setVisible(b);
	}

	public void buildLayout() {
		// Queues the rebuild on the Swing event thread, so it can be called from any thread.
		SwingUtilities.invokeLater(() -> {
			refresh();
		});
	}

	public void setCustomEnabled(boolean enabled) {
		// Does nothing until an iceberg runner has been registered.
		if (icebergStudy != null) {
			customizer.toggleActive(enabled);
		}
	}

	public boolean isIcebergActive() {
		if (icebergStudy != null) {
			return customizer.isDisplayerActive();
		} else {
			return false;
		}
	}

	@Override
	protected int getDialogWidth() {
		return 800;
	}

	/**
	 * The iceberg displayer is kept in its own field; other runners are stored only if their
	 * strategy class is whitelisted, and unlisted ones are ignored. Unless waitForSave is set, the
	 * dialog is rebuilt directly on the event thread, or queued there from any other thread.
	 */
	public void addCustomStudy(StrategyRunner run, boolean waitForSave) {
		if (run.strategy.getClass() == Layer1ApiIcebergDisplayer.class) {
			icebergStudy = run;
		} else {
			for (String className : SUPPORTED_CLASS_NAMES) {
				if (run.strategy.getClass().toString().equals(className)) {
					synchronized (customStudies) {
						customStudies.put(run.entryPoint.className, run);
					}
				}
			}
		}
		if (!waitForSave) {
			if (SwingUtilities.isEventDispatchThread()) {
				refresh();
			} else {
				SwingUtilities.invokeLater(() -> {
					refresh();
				});
			}
		}
	}

	public interface StudyToggleListener {
		public void onToggle(String entryPoint, boolean active);
	}
}
