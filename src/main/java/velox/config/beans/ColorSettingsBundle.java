/*
 * Maps color keys to ARGB integers for one color scheme and reports whether a set or removal
 * actually changed anything.
 */
package velox.config.beans;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import velox.common.Utils;

public class ColorSettingsBundle {

	private ColorSettingsBundle() {
	}

	public ColorSettingsBundle(String colorScheme) {
		colors = Utils.getColorMap(colorScheme);
	}

	public ColorSettingsBundle(ColorSettingsBundle other) {
		colors = new HashMap<>(other.colors);
	}

	private Map<String, Integer> colors;

	/**
	 * Set color for the key
	 * @param key
	 * @param color - or null to remove
	 * @return true if scheme was changed
	 */
	public boolean set(String key, Color color) {
		if (color == null) return remove(key);

		Integer prevValue = colors.get(key);
		colors.put(key, color.getRGB());

		// Counts as changed when the key was new or its ARGB value differs, so setting the same
		// color again returns false.
		return prevValue == null || color.getRGB() != prevValue;
	}

	private boolean remove(String key) {
		return colors.remove(key) != null;
	}

	public Color getOrDefault(String key, Color defaultColor) {
		// Colors are rebuilt with hasalpha set to true, so the alpha kept by getRGB survives. With
		// no entry and a null default, the result is null.
		Integer res = colors.getOrDefault(key, defaultColor == null ? null : defaultColor.getRGB());
		return res == null ? null : new Color(res, true);
	}

}
