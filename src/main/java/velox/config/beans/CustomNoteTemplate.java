/*
 * Carries a named note text with an optional background colour, foreground colour and alignment.
 * Instances cannot change after construction. The two-argument constructor leaves all three
 * optional values null, so the getters for those values can return null.
 */
package velox.config.beans;

import java.awt.Color;

public class CustomNoteTemplate {

	private String name;
	private String note;
	private Color background;
	private Color foreground;
	/**
	 * Boxed, so it can be null when no alignment is given.
	 */
	private Integer alignment;
	
	public CustomNoteTemplate(String name, String note, Color background, Color foreground, Integer alignment) {
		this.name = name;
		this.note = note;
		this.background = background;
		this.foreground = foreground;
		this.alignment = alignment;
	}
	
	public CustomNoteTemplate(String name, String note) {
		this(name, note, null, null, null);
	}
	
	public String getName() {
		return name;
	}
	
	public String getNote() {
		return note;
	}
	
	public Color getBackground() {
		return background;
	}
	
	public Color getForeground() {
		return foreground;
	}
	
	public Integer getAlignment() {
		return alignment;
	}
}
