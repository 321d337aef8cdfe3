/*
 * Single-color setting exposed through the indicator color interface; color-change notices do
 * nothing.
 */
package velox.bookmap;

import java.awt.Color;

import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;

abstract class ColorSetting implements IndicatorColorInterface, ColorsChangedListener {
	@Override
	public void onColorsChanged() {
	}

	/**
	 * The name is ignored here, and getOrDefault ignores its default, so every name maps to the
	 * one color from getColor.
	 */
	public void set(String name, Color color) {
		setColor(color);
	}

	public Color getOrDefault(String name, Color _default) {
		return getColor();
	}

	public abstract Color getColor();

	public abstract void setColor(Color color);
}
