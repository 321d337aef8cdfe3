/*
 * Holds one shared color registry for the chart UI. A static map of built-in defaults, keyed both
 * by "bookmap.*" identifiers and by display names, is filled once when the class loads. User
 * choices live in the ColorSettings taken from SettingsManager at construction, and lookups go to
 * those settings first with the static map as the fallback. Changes reach two weakly held listener
 * lists: color listeners are called at once on the caller's thread, and scheme listeners are
 * queued onto the Swing event thread.
 */
package velox.bookmap;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import velox.colors.ColorsChangedListener;
import velox.config.beans.ColorSettings;

/**
 * Instances share the static defaults but each has its own settings reference and listener lists,
 * so listeners added to one instance are not told about changes made through another.
 */
public class ColorManager {
    private static ColorManager instance;
    
    /**
     * Lazily creates the shared instance on first call; the method lock stops two threads from
     * both seeing null and building two instances.
     */
    public static synchronized ColorManager getInstance() {
        if (instance == null) {
            instance = new ColorManager();
        }
        return instance;
    }
    
    private final ColorSettings settings;
	/**
	 * Listeners are held through WeakReference, so registering does not keep a listener alive;
	 * entries whose referent was collected are pruned during the next notification.
	 */
	private final List<WeakReference<ColorsChangedListener>> changeListeners = new ArrayList<>();
	private final List<WeakReference<ColorSchemeListener>> schemeListeners = new ArrayList<>();

	public static List<Integer> integerList;
	/**
	 * Keys map to colors for the whole process; display-name entries such as "Buyers" hold the
	 * same Color objects as their "bookmap.*" counterparts.
	 */
	public static final Map<String, Color> defaultColors = new HashMap<>();

	public ColorManager() {
		settings = SettingsManager.getInstance().getGeneralSettings().getColorSettings();
	}

	static {
		// Static initializers run in text order, so defaultColors above is already an empty map
		// when this block fills it at class load.
		initColors();
	}

	/**
	 * Runs in three phases whose order matters: identifier keys first, then display-name aliases
	 * that read those keys back, then edition overrides that replace some aliases. If an alias
	 * line ran before its identifier was stored, get would return null and the alias would hold
	 * null. Calling this again overwrites every entry with put.
	 */
	public static void initColors() {
		// Each value comes from TimerFactory.getColorOrDefault, given the same key and a built-in
		// Color as its second argument.
		defaultColors.put("bookmap.EQUIPE_COLOR_BID", TimerFactory.getColorOrDefault("bookmap.EQUIPE_COLOR_BID", new Color(0x00BFE6)));
		defaultColors.put("bookmap.EQUIPE_COLOR_ASK", TimerFactory.getColorOrDefault("bookmap.EQUIPE_COLOR_ASK", new Color(0xF22825)));
		defaultColors.put("bookmap.EQUIPE_COLOR_SELL_TRADES_CIRCLES", TimerFactory.getColorOrDefault("bookmap.EQUIPE_COLOR_SELL_TRADES_CIRCLES", new Color(0xF22825)));
		defaultColors.put("bookmap.EQUIPE_COLOR_BUY_TRADES_CIRCLES", TimerFactory.getColorOrDefault("bookmap.EQUIPE_COLOR_BUY_TRADES_CIRCLES", new Color(0x00BFE6)));

		defaultColors.put("bookmap.DEFAULT_COLOR_BID", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_BID", new Color(46, 204, 113)));
		defaultColors.put("bookmap.DEFAULT_COLOR_ASK", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_ASK", new Color(231, 76, 60)));
		defaultColors.put("bookmap.DEFAULT_COLOR_LAST_PRICE", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_LAST_PRICE", Color.WHITE));
		defaultColors.put("bookmap.DEFAULT_COLOR_HIDDEN_VOLUME", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_HIDDEN_VOLUME", Color.RED));
		defaultColors.put("bookmap.DEFAULT_COLOR_TEXT_HIGHLIGHT", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_TEXT_HIGHLIGHT", new Color(255, 0, 0)));
		defaultColors.put("bookmap.DEFAULT_COLOR_NOW_LINE", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_NOW_LINE", new Color(204, 204, 204)));
		defaultColors.put("bookmap.DEFAULT_COLOR_PRICE_BOX_FOREGROUND", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_PRICE_BOX_FOREGROUND", new Color(204, 204, 204)));
		defaultColors.put("bookmap.DEFAULT_COLOR_TIME_AXIS", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_TIME_AXIS", new Color(204, 204, 204)));
		defaultColors.put("bookmap.DEFAULT_COLOR_TRADING_HOURS_CLOSED", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_TRADING_HOURS_CLOSED", new Color(112,0,0)));

		defaultColors.put("bookmap.DEFAULT_COLOR_BUY_ORDER", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_BUY_ORDER", new Color(0xECD879)));
		defaultColors.put("bookmap.DEFAULT_COLOR_SELL_ORDER", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_SELL_ORDER", new Color(0xB794FE)));
		defaultColors.put("bookmap.DEFAULT_COLOR_PENDING_ORDER", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_PENDING_ORDER", new Color(246, 3, 192)));
		defaultColors.put("bookmap.DEFAULT_COLOR_ORDER_QUEUE", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_ORDER_QUEUE", new Color(230, 230, 0)));
		defaultColors.put("bookmap.DEFAULT_COLOR_MAX_ORDER_SIZE", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_MAX_ORDER_SIZE", new Color(255, 255, 255)));
		defaultColors.put("bookmap.DEFAULT_COLOR_BUY_TRADES_CIRCLES", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_BUY_TRADES_CIRCLES", new Color(0x48FE95)));
		defaultColors.put("bookmap.DEFAULT_COLOR_SELL_TRADES_CIRCLES", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_SELL_TRADES_CIRCLES", new Color(0xFF5746)));
		defaultColors.put("bookmap.DEFAULT_COLOR_VWAP_LINE", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_VWAP_LINE", Color.WHITE));

		defaultColors.put("bookmap.DEFAULT_COLOR_CROSSHAIR_LINES", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_CROSSHAIR_LINES", new Color(0xEBEFF2)));
		defaultColors.put("bookmap.DEFAULT_ACTIVE_DRAWING_FRAME", TimerFactory.getColorOrDefault("bookmap.DEFAULT_ACTIVE_DRAWING_FRAME",new Color(0xff6633)));

		// With the hasAlpha flag true, the top byte is the alpha, here 0xff, so this green is
		// fully opaque.
		defaultColors.put("bookmap.DEFAULT_COLOR_CANDLE_UP", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_CANDLE_UP", new Color(0xff00ff00, true)));
		defaultColors.put("bookmap.DEFAULT_COLOR_CANDLE_DOWN", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_CANDLE_DOWN", new Color(0xffff0000, true)));
		defaultColors.put("bookmap.DEFAULT_COLOR_CANDLE_SHADOW", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_CANDLE_SHADOW", new Color(0xffffffff, true)));

		defaultColors.put("bookmap.DEFAULT_COLOR_OLHC_OPEN", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_OLHC_OPEN", Color.YELLOW));
		defaultColors.put("bookmap.DEFAULT_COLOR_OLHC_CLOSE", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_OLHC_CLOSE", Color.YELLOW));
		defaultColors.put("bookmap.DEFAULT_COLOR_OLHC_HIGH", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_OLHC_HIGH", Color.YELLOW));
		defaultColors.put("bookmap.DEFAULT_COLOR_OLHC_LOW", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_OLHC_LOW", Color.YELLOW));

		defaultColors.put("bookmap.DEFAUKT_COLOR_INTRINSIC_MARKET_PRICE", TimerFactory.getColorOrDefault("bookmap.DEFAUKT_COLOR_INTRINSIC_MARKET_PRICE", new Color(0, 0, 255)));

		// Without the hasAlpha flag, Color ignores the top byte and uses alpha 255, so the leading
		// ff has no effect here.
		defaultColors.put("bookmap.DEFAULT_COLOR_WIDGET_BACKGROUND", TimerFactory.getColorOrDefault("bookmap.DEFAULT_COLOR_WIDGET_BACKGROUND", new Color(0xff516c77)));

		defaultColors.put("bookmap.A_LITTLE_BRIGHTER_THEN_BG", TimerFactory.getColorOrDefault("bookmap.A_LITTLE_BRIGHTER_THEN_BG", new Color(66, 83, 93)));
		// Alpha 0 makes this fully transparent whatever the RGB values.
		defaultColors.put("bookmap.TRANSPARENT", TimerFactory.getColorOrDefault("bookmap.TRANSPARENT", new Color(0, 0, 0, 0)));

		defaultColors.put("bookmap.TABLE_GRID_ON", TimerFactory.getColorOrDefault("bookmap.TABLE_GRID_ON", new Color(65, 90, 101)));
		defaultColors.put("bookmap.TABLE_GRID_ON_HEATMAP", TimerFactory.getColorOrDefault("bookmap.TABLE_GRID_ON_HEATMAP", new Color(65, 90, 101)));
		defaultColors.put("bookmap.TEXT_BACKGROUND", TimerFactory.getColorOrDefault("bookmap.TEXT_BACKGROUND", Color.black));
		defaultColors.put("bookmap.TEXT_FOREGROUND", TimerFactory.getColorOrDefault("bookmap.TEXT_FOREGROUND", new Color(235, 239, 242)));
		defaultColors.put("bookmap.WARN_RELOADING", TimerFactory.getColorOrDefault("bookmap.WARN_RELOADING", Color.orange));
		// Unlike most entries, this and "background" pass no fallback color to TimerFactory.
		defaultColors.put("bookmap.blinking.color", TimerFactory.getUiColor("bookmap.blinking.color"));
		defaultColors.put("bookmap.BOTTOM_CHART_HORIZONTAL_LINES", TimerFactory.getColorOrDefault("bookmap.BOTTOM_CHART_HORIZONTAL_LINES",new Color(100, 131, 147)));
		defaultColors.put("bookmap.rewind_panel_pin_hover.color", TimerFactory.getColorOrDefault("bookmap.rewind_panel_pin_hover.color", new Color(0x84D9FF)));
		defaultColors.put("bookmap.instrument_tab.default.color", TimerFactory.getColorOrDefault("bookmap.instrument_tab.default.color", new Color(199, 214, 222)));
		defaultColors.put("bookmap.instrument_tab.selected.color", TimerFactory.getColorOrDefault("bookmap.instrument_tab.selected.color", new Color(199, 214, 222)));
		defaultColors.put("bookmap.instrument_tab.hover.color", TimerFactory.getColorOrDefault("bookmap.instrument_tab.hover.color", Color.WHITE));
		defaultColors.put("bookmap.instrument_tab_separator.color", TimerFactory.getColorOrDefault("bookmap.instrument_tab_separator.color", new Color(69, 90, 100)));

		defaultColors.put("bookmap.CLOSE_INSTRUMENT_HIGHLIGHTED_COLOR", TimerFactory.getColorOrDefault("bookmap.CLOSE_INSTRUMENT_HIGHLIGHTED_COLOR", new Color(255, 35, 35)));
		defaultColors.put("bookmap.TABLE_COLUMNS_HIGHLIGHTED_COLOR", TimerFactory.getColorOrDefault("bookmap.TABLE_COLUMNS_HIGHLIGHTED_COLOR", Color.white));

		defaultColors.put("bookmap.BOTTOM_PANEL_BACKGROUND_COLOR", TimerFactory.getColorOrDefault("bookmap.BOTTOM_PANEL_BACKGROUND_COLOR", new Color(54, 71, 79)));
		defaultColors.put("bookmap.TIME_AXIS_BACKGROUND_COLOR", TimerFactory.getColorOrDefault("bookmap.TIME_AXIS_BACKGROUND_COLOR", new Color(34, 51, 59)));
		defaultColors.put("background", TimerFactory.getUiColor("background"));
		defaultColors.put("bookmap.TABLE_COLUMNS_COLOR", TimerFactory.getColorOrDefault("bookmap.TABLE_COLUMNS_COLOR", new Color(54, 71, 79)));
		defaultColors.put("bookmap.CURRENT_PRICES_BACKGROUND_COLOR", TimerFactory.getColorOrDefault("bookmap.CURRENT_PRICES_BACKGROUND_COLOR", new Color(54, 71, 79)));

		// Aliases copy the Color already stored under the identifier key; if an identifier key is
		// later changed in the map, the alias keeps the old object.
		defaultColors.put("Time Axis", defaultColors.get("bookmap.DEFAULT_COLOR_TIME_AXIS"));
		defaultColors.put("Closed trading hours", defaultColors.get("bookmap.DEFAULT_COLOR_TRADING_HOURS_CLOSED"));
		defaultColors.put("Time Line", defaultColors.get("bookmap.DEFAULT_COLOR_NOW_LINE"));
		defaultColors.put("Price Foreground", defaultColors.get("bookmap.DEFAULT_COLOR_PRICE_BOX_FOREGROUND"));
		defaultColors.put("Crosshair", defaultColors.get("bookmap.DEFAULT_COLOR_CROSSHAIR_LINES"));
		defaultColors.put("Buyers", defaultColors.get("bookmap.DEFAULT_COLOR_BID"));
		defaultColors.put("Sellers", defaultColors.get("bookmap.DEFAULT_COLOR_ASK"));
		defaultColors.put("OLHC Open price", defaultColors.get("bookmap.DEFAULT_COLOR_OLHC_OPEN"));
		defaultColors.put("OLHC Close price", defaultColors.get("bookmap.DEFAULT_COLOR_OLHC_CLOSE"));
		defaultColors.put("OLHC High price", defaultColors.get("bookmap.DEFAULT_COLOR_OLHC_HIGH"));
		defaultColors.put("OLHC Low price", defaultColors.get("bookmap.DEFAULT_COLOR_OLHC_LOW"));
		defaultColors.put("VWAP Line", defaultColors.get("bookmap.DEFAULT_COLOR_VWAP_LINE"));
		defaultColors.put("Intrinsic market price", defaultColors.get("bookmap.DEFAUKT_COLOR_INTRINSIC_MARKET_PRICE"));
		defaultColors.put("Candlestick up", defaultColors.get("bookmap.DEFAULT_COLOR_CANDLE_UP"));
		defaultColors.put("Candlestick down", defaultColors.get("bookmap.DEFAULT_COLOR_CANDLE_DOWN"));
		defaultColors.put("Candlestick shadow", defaultColors.get("bookmap.DEFAULT_COLOR_CANDLE_SHADOW"));
		defaultColors.put("Sell Orders", defaultColors.get("bookmap.DEFAULT_COLOR_SELL_ORDER"));
		defaultColors.put("Last Price", defaultColors.get("bookmap.DEFAULT_COLOR_LAST_PRICE"));
		defaultColors.put("Buy Trades Circles", defaultColors.get("bookmap.DEFAULT_COLOR_BUY_TRADES_CIRCLES"));
		defaultColors.put("Sell Trades Circles", defaultColors.get("bookmap.DEFAULT_COLOR_SELL_TRADES_CIRCLES"));
		defaultColors.put("Buy Orders", defaultColors.get("bookmap.DEFAULT_COLOR_BUY_ORDER"));
		defaultColors.put("Pending Orders", defaultColors.get("bookmap.DEFAULT_COLOR_PENDING_ORDER"));
		defaultColors.put("Active drawing frame", defaultColors.get("bookmap.DEFAULT_ACTIVE_DRAWING_FRAME"));
		defaultColors.put("Text Highlight", defaultColors.get("bookmap.DEFAULT_COLOR_TEXT_HIGHLIGHT"));
		defaultColors.put("Order Queue", defaultColors.get("bookmap.DEFAULT_COLOR_ORDER_QUEUE"));
		defaultColors.put("Hidden Volume", defaultColors.get("bookmap.DEFAULT_COLOR_HIDDEN_VOLUME"));
		defaultColors.put("Large Lot Tracker", defaultColors.get("bookmap.DEFAULT_COLOR_MAX_ORDER_SIZE"));
		defaultColors.put("Widget Background", defaultColors.get("bookmap.DEFAULT_COLOR_WIDGET_BACKGROUND"));
		// Best bid and ask lines share the Buyers and Sellers colors unless an edition block below
		// assigns them separately.
		defaultColors.put("Best bid line", defaultColors.get("bookmap.DEFAULT_COLOR_BID"));
		defaultColors.put("Best ask line", defaultColors.get("bookmap.DEFAULT_COLOR_ASK"));

		// Edition overrides replace alias entries only; the identifier keys keep the values set
		// above. For EQUIPE, "Buyers" ends up as the EQUIPE_COLOR_BID value, not the
		// DEFAULT_COLOR_BID one.
		if (FeatureFlags.edition == FeatureFlags.EditionKind.EQUIPE) {
			defaultColors.put("Buy Trades Circles", defaultColors.get("bookmap.EQUIPE_COLOR_BUY_TRADES_CIRCLES"));
			defaultColors.put("Sell Trades Circles", defaultColors.get("bookmap.EQUIPE_COLOR_SELL_TRADES_CIRCLES"));
			defaultColors.put("Buyers", defaultColors.get("bookmap.EQUIPE_COLOR_BID"));
			defaultColors.put("Sellers", defaultColors.get("bookmap.EQUIPE_COLOR_ASK"));
			defaultColors.put("Best bid line", defaultColors.get("bookmap.EQUIPE_COLOR_BID"));
			defaultColors.put("Best ask line", defaultColors.get("bookmap.EQUIPE_COLOR_ASK"));
		} else if(FeatureFlags.edition == FeatureFlags.EditionKind.CT) {
			// CT overrides use fixed opaque ARGB literals and do not go through TimerFactory.
			defaultColors.put("VWAP Line", new Color(0xff00ffff, true));
			defaultColors.put("Last Price", new Color(0xffffcc00, true));
			defaultColors.put("Buyers", new Color(0xff03a2eb, true));
			defaultColors.put("Sellers", new Color(0xfff1603f, true));
			defaultColors.put("Buy Trades Circles", new Color(0xff5de733, true));
			defaultColors.put("Sell Trades Circles", new Color(0xffed3303, true));
			defaultColors.put("Best bid line", new Color(0xff1f6b3f, true));
			defaultColors.put("Best ask line", new Color(0xff8b2217, true));
		}
	}

	/**
	 * A color equal to the key's default, or null, is passed to settings as null instead of the
	 * color. Example: setting "Buyers" to a Color equal to the stored default sends null. Color
	 * listeners are notified only when settings.set returns true.
	 */
	public void setColor(String name, Color color) {
		if(settings.set(name, isDefaultColor(name, color) ? null : color)) {
			notifyColorsChanged();
		}
	}

	/**
	 * The default is looked up before the settings call, so a name missing from defaultColors
	 * gives null as the fallback.
	 */
	public Color getColor(String name) {
		return settings.getOrDefault(name, defaultColors.get(name));
	}

	/**
	 * Skips defaultColors entirely; the caller's fallback is used instead of the built-in one.
	 */
	public Color getColorOrDefault(String name, Color defaultColor) {
		return settings.getOrDefault(name, defaultColor);
	}

	/**
	 * Listeners run on the calling thread while the list lock is held. Calling addColorsListener
	 * from inside a callback still works, because the lock is reentrant and size() is read on
	 * every pass, so the new listener is also called in this round.
	 */
	public void notifyColorsChanged() {
		synchronized (changeListeners) {
			// Cleared references are collected and removed after the loop so the list is not
			// changed under the index being walked.
			List<WeakReference<ColorsChangedListener>> toRemove = new ArrayList<>();
			for (int i = 0; i < changeListeners.size(); i++) {
				WeakReference<ColorsChangedListener> changeListenerReference = changeListeners.get(i);
				ColorsChangedListener listener = changeListenerReference.get();
				if (listener != null) {
					listener.onColorsChanged();
				} else {
					toRemove.add(changeListenerReference);
				}
			}
			for (WeakReference<ColorsChangedListener> element : toRemove) {
				// WeakReference does not override equals, so remove matches this exact reference
				// object.
				changeListeners.remove(element);
			}
		}
	}

	/**
	 * Calls the given action for each live scheme listener, always later on the Swing event thread
	 * rather than inside this lock.
	 */
	private void notifySchemeListeners(Consumer<ColorSchemeListener> notificationFunction) {
		synchronized (schemeListeners) {
			List<WeakReference<ColorSchemeListener>> toRemove = new ArrayList<>();
			// The forEach loop only queues work; listener code runs after the lock is released, so
			// it cannot change this list during the iteration.
			schemeListeners.forEach(changeListenerReference -> {
				ColorSchemeListener listener = changeListenerReference.get();
				if (listener != null) {
					// The lambda holds a strong reference to the listener until the queued task
					// runs, so it cannot be collected in between.
					SwingUtilities.invokeLater(() -> notificationFunction.accept(listener));
				} else {
					toRemove.add(changeListenerReference);
				}
			});
			// Pruning happens after forEach because removing inside it would throw
			// ConcurrentModificationException.
			for (WeakReference<ColorSchemeListener> element : toRemove) {
				schemeListeners.remove(element);
			}
		}
	}

	public void notifyColorSchemeChanged() {
		// getColorScheme is read when each queued task runs on the event thread, not when this
		// method is called, so a listener sees the scheme current at that moment.
		notifySchemeListeners(listener -> listener.onColorSchemeChanged(settings.getColorScheme()));
	}

	private void notifyColorSchemeReset() {
		notifySchemeListeners(ColorSchemeListener::onColorSchemeReloaded);
	}

	public void addColorsListener(ColorsChangedListener colorsChangedListener) {
		synchronized (changeListeners) {
			changeListeners.add(new WeakReference<>(colorsChangedListener));
		}
	}

	public void addSchemeListener(ColorSchemeListener colorSchemeListener) {
		synchronized (schemeListeners) {
			schemeListeners.add(new WeakReference<>(colorSchemeListener));
		}
	}

	/**
	 * Scheme listeners are only queued here while color listeners run at once, so color listeners
	 * finish first even though the scheme call comes first in the code. Nothing is notified when
	 * setColorScheme returns false.
	 */
	public void setColorScheme(String colorScheme) {
		if (settings.setColorScheme(colorScheme)) {
			notifyColorSchemeChanged();
			notifyColorsChanged();
		}
	}

	public String getColorScheme() {
		return settings.getColorScheme();
	}

	public boolean isColorSchemeSet() {
		return settings.isColorSchemeSet();
	}

	/**
	 * Only color listeners are told; scheme listeners get no callback for a reset to defaults.
	 */
	public void resetToDefaultSettings() {
		settings.loadDefaultSettings();
		notifyColorsChanged();
	}

	/**
	 * Only scheme listeners are told, through onColorSchemeReloaded; color listeners are not
	 * called.
	 */
	public void reloadColorScheme() {
		notifyColorSchemeReset();
	}

	/**
	 * Null counts as default for any key. A non-null color under a key absent from defaultColors
	 * is never default, since equals(null) is false. Color.equals compares the packed ARGB value,
	 * so an alpha difference alone makes the color non-default.
	 */
	public static boolean isDefaultColor(String key, Color color) {
		return color == null || color.equals(defaultColors.get(key));
	}

	/**
	 * Both callbacks are delivered on the Swing event thread through notifySchemeListeners, so
	 * implementations may touch Swing components directly.
	 */
	public interface ColorSchemeListener {
		void onColorSchemeChanged(String colorScheme);

		void onColorSchemeReloaded();
	}
}
