package velox.config.beans;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import velox.bookmap.AppVersion;

/**
 * Color overrides per color scheme. Bundles are keyed by scheme name plus "$" and
 * AppVersion.VERSION, so a bundle stored under another version's key is never reused.
 */
public class ColorSettings {

	public static final String COLOR_SCHEME_DEFAULT = "Bookmap2";

	private Map<String, ColorSettingsBundle> colorSchemeToColorBundle;
	private String colorScheme = null;

	public ColorSettings() {
		loadDefaultSettings();
	}

	public ColorSettings(ColorSettings settings) {
		this.colorScheme = settings.colorScheme;
		this.colorSchemeToColorBundle = new HashMap<>();
		// keys of the source map already carry the version suffix
		settings.colorSchemeToColorBundle
				.forEach((key, bundle) -> this.colorSchemeToColorBundle.put(key, new ColorSettingsBundle(bundle)));
	}

	public ColorSettings loadDefaultSettings() {
		this.colorSchemeToColorBundle = new HashMap<>();
		this.colorScheme = null;
		return this;
	}

	private ColorSettingsBundle getCurrentBundle() {
		// Lookup, creation and insertion happen under one lock, so two callers cannot create
		// separate bundles for the same key.
		synchronized (colorSchemeToColorBundle) {
			ColorSettingsBundle currentBundle = colorSchemeToColorBundle.get(getKey(getColorScheme()));

			// create bundle for new scheme if needed
			if (currentBundle == null) {
				currentBundle = new ColorSettingsBundle(getColorScheme());
				colorSchemeToColorBundle.put(getKey(getColorScheme()), currentBundle);
			}

			return currentBundle;
		}
	}

	private String getKey(String colorScheme) {
		return colorScheme + "$" + AppVersion.VERSION;
	}

	/**
	 * Sets color for current color scheme
	 * @param key
	 * @param color
	 * @return true if color scheme bundle was changed
	 */
	public boolean set(String key, Color color) {
		return getCurrentBundle().set(key, color);
	}

	public Color getOrDefault(String key, Color defaultColor) {
		return getCurrentBundle().getOrDefault(key, defaultColor);
	}

	/**
	 * @return true if a color scheme was set explicitly
	 */
	public boolean isColorSchemeSet() {
		return colorScheme != null;
	}

	public String getColorScheme() {
		return colorScheme == null ? COLOR_SCHEME_DEFAULT : colorScheme;
	}

	/**
	 * The change check compares against the effective scheme. Setting "Bookmap2" while unset
	 * returns false but still marks the scheme as explicitly set. A null argument throws.
	 */
	public boolean setColorScheme(String colorScheme) {
		boolean changed = !colorScheme.equals(getColorScheme());
		this.colorScheme = colorScheme;
		return changed;
	}

}
