/*
 * Keeps one shared manager that builds a fresh ChartSettings from a caller's holder, saves it
 * through SettingsManager and hands it to the registered ChartManagerBase. It also tracks the set
 * of open symbols. setTrader must be called before any chart is opened, because openChartWith
 * throws otherwise. Opening from a file or by settings name uses those settings as a template,
 * then overwrites symbol, alias, window position and main-window flag from the caller's holder.
 * Each add or remove of an open symbol runs the registered callbacks.
 */
package velox.bookmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;

import velox.common.Utils;
import velox.config.beans.ChartSettings;

public class ChartSettingsManager {

	/**
	 * Created lazily; the synchronized getter keeps concurrent first calls from making two
	 * instances.
	 */
	private static ChartSettingsManager instance;

	public static synchronized ChartSettingsManager getInstance() {
		if (instance == null) {
			instance = new ChartSettingsManager();
		}
		return instance;
	}

	/**
	 * Receives the built settings; stays null until setTrader is called.
	 */
	private ChartManagerBase trader;
	/**
	 * TreeSet keeps symbols sorted and without duplicates; access is guarded by locking on the set
	 * itself.
	 */
	private Set<String> openSymbols = new TreeSet<String>();
	/**
	 * Callbacks run on each open-symbol change; addListener skips a callback that is already
	 * registered.
	 */
	private List<Utils.Callback> listeners = new ArrayList<Utils.Callback>();

	/**
	 * Singleton
	 */
	private ChartSettingsManager() {

	}

	public void setTrader(ChartManagerBase trader) {
		this.trader = trader;
	}

	public void addListener(Utils.Callback callback) {
		synchronized (listeners) {
			if (!listeners.contains(callback)) {
				listeners.add(callback);
			}
		}
	}

	public void removeListener(Utils.Callback callback) {
		synchronized (listeners) {
			listeners.remove(callback);
		}
	}

	/**
	 * Passes no template, so the settings start from ChartSettings defaults plus the holder's
	 * identity fields.
	 */
	public void openChart(SettingsManager.ChartSettingsHolder holder, boolean useBigFont) {
		openChartWith(holder, null, useBigFont);
	}

	/**
	 * Asks SettingsManager for a holder named newName, passing the duplicate flag through, and
	 * uses that holder's settings as the template.
	 */
	public void openChartBySettingsName(SettingsManager.ChartSettingsHolder holder, String newName, boolean duplicate,
			boolean useBigFont) {
		openChartWith(holder, SettingsManager.getInstance().createChartSettingsHolder(newName, duplicate, null),
				useBigFont);
	}

	/**
	 * Falls back to a default ChartSettings when withHolder or its settings is null; either way
	 * the caller's holder decides symbol, alias, window position and main-window placement.
	 */
	private void openChartWith(SettingsManager.ChartSettingsHolder holder, SettingsManager.ChartSettingsHolder withHolder,
			boolean useBigFont) {
		String alias = holder.settings.getSymbol();
		checkTraderSet();
		
		ChartSettings settings = withHolder != null && withHolder.settings != null
				? new ChartSettings(withHolder.settings, false)
				: new ChartSettings();
		
		settings.setSymbol(holder.settings.getSymbol());
		settings.setAlias(holder.settings.getAlias());
		settings.setWindowPosition(holder.settings.getWindowPosition());
		settings.setInMainWindow(holder.settings.isInMainWindow());
		// Clears the recenter reference price on every chart opened here, whatever the template
		// held.
		settings.getBookMapGlTableSettings().getRecenterSettings().setNoneRefPrice(null);

		SettingsManager.getInstance().saveChartSettings(settings);
		SettingsManager.getInstance().saveChartSettingsNoCopy(settings);

		// The key passed to the trader is the holder's symbol, read at the top of the method, not
		// its alias field.
		this.trader.putChartSettings(alias, settings);
		// openChartFromFile passes true here, so charts opened from a file hide the connection
		// view.
		if (useBigFont && trader != null) {
			trader.setConnectionVisible(false);
		}

		if (this.trader != null) {
			this.trader.applyChartSettings(alias, settings);
		}
	}

	/**
	 * setVersion(7) acts on the new object, so the caller's chartSettings keeps its own version.
	 */
	public boolean saveSettingsToFile(ChartSettings chartSettings, File file) {
		ChartSettings settings = new ChartSettings(chartSettings, false);
		settings.setVersion(7);

		return SettingsManager.getInstance().exportChartSettings(settings, file);
	}

	/**
	 * Returns false and opens nothing when the import yields null.
	 */
	public boolean openChartFromFile(SettingsManager.ChartSettingsHolder holder, JFrame mainFrame, File file) {
		ChartSettings draft = SettingsManager.importChartSettings(file, mainFrame);
		boolean isImported = draft != null;
		if (isImported) {
			openChartWith(holder, new SettingsManager.ChartSettingsHolder(draft), true);
		}
		return isImported;
	}

	/**
	 * Listeners are notified even when the symbol was already in the set.
	 */
	public void addOpenSymbol(String symbol) {
		synchronized (openSymbols) {
			openSymbols.add(symbol);
		}
		notifyListeners();
	}

	/**
	 * Listeners are notified even when the symbol was not in the set.
	 */
	public void removeOpenSymbol(String symbol) {
		synchronized (openSymbols) {
			openSymbols.remove(symbol);
		}
		notifyListeners();
	}

	/**
	 * Callbacks run on the caller's thread while the listener lock is held.
	 */
	private void notifyListeners() {
		synchronized (listeners) {
			for (Utils.Callback callback : listeners) {
				callback.call();
			}
		}
	}

	/**
	 * Returns the live set, so callers see later additions and removals.
	 */
	public Set<String> getOpenSymbols() {
		return openSymbols;
	}

	private void checkTraderSet() {
		if (trader == null) {
			throw new IllegalStateException("Please call ChartSettingsManager#setTrader first");
		}
	}
}
