/*
 * Stores a note's alignment, as an enum constant name, and its foreground and background colours
 * as packed ARGB ints. The no-argument constructor leaves align null and both colours 0.
 * loadDefaultSettings sets left alignment with white text on black and returns this, so it can be
 * chained after construction.
 */
package velox.config.beans;

import java.awt.Color;

import velox.opengl.painter.data.Alignment;

public class CustomNoteSettings {

	private static final String DEFAULT_ALIGNMENT = Alignment.left.name();
	/**
	 * Color.getRGB packs alpha into the top byte, so opaque white is 0xFFFFFFFF, which is -1 as an
	 * int.
	 */
	private static final int DEFAULT_FOREGROUND_COLOR = Color.WHITE.getRGB();
	private static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK.getRGB();

	
	private String align;
	private int foreground;
	private int background;
	
	public CustomNoteSettings() {
	}
	
	public CustomNoteSettings(CustomNoteSettings other) {
		align = other.getAlign();
		foreground = other.getForeground();
		background = other.getBackground();
	}
	
	public String getAlign() {
		return align;
	}

	public int getForeground() {
		return foreground;
	}

	public int getBackground() {
		return background;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public void setForeground(int foreground) {
		this.foreground = foreground;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public CustomNoteSettings loadDefaultSettings() {
		align = DEFAULT_ALIGNMENT;
		foreground = DEFAULT_FOREGROUND_COLOR;
		background = DEFAULT_BACKGROUND_COLOR;
		return this;
	}
	
}
