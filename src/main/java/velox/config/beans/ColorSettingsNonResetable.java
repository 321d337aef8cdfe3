/*
 * Holds two color flags, whether legacy colormaps are used and whether the colormap is shown on
 * the toolbar, along with their defaults and a copy constructor.
 */
package velox.config.beans;

public class ColorSettingsNonResetable {

	public static final boolean DEFAULT_IS_USE_LEGACY_COLORSCHEMES = false;
	public static final boolean DEFAULT_IS_DISPLAY_COLORMAP_ON_TOOLBAR = true;

	private boolean isUseLegacyColormaps;
	private boolean isDisplayColormapOnToolbar;

	public ColorSettingsNonResetable() {
		loadDefaultSettings();
	}

	/**
	 * Reads one flag through its getter and the other directly; both copy the same stored boolean.
	 */
	public ColorSettingsNonResetable(ColorSettingsNonResetable other) {
		isUseLegacyColormaps = other.isUseLegacyColormaps();
		isDisplayColormapOnToolbar = other.isDisplayColormapOnToolbar;
	}

	/**
	 * Restores both flags to the public DEFAULT constants and returns this for chaining; the
	 * no-argument constructor relies on it.
	 */
	public ColorSettingsNonResetable loadDefaultSettings() {
		isUseLegacyColormaps = DEFAULT_IS_USE_LEGACY_COLORSCHEMES;
		isDisplayColormapOnToolbar = DEFAULT_IS_DISPLAY_COLORMAP_ON_TOOLBAR;
		return this;
	}

	public boolean isUseLegacyColormaps() {
		return isUseLegacyColormaps;
	}

	public void setUseLegacyColormaps(boolean isUseLegacyColormaps) {
		this.isUseLegacyColormaps = isUseLegacyColormaps;
	}

	public boolean isDisplayColormapOnToolbar() {
		return isDisplayColormapOnToolbar;
	}
	
	public void setDisplayColormapOnToolbar(boolean isDisplayColormapOnToolbar) {
		this.isDisplayColormapOnToolbar = isDisplayColormapOnToolbar;
	}

}
