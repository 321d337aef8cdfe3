/*
 * Declares a SubpixelLayer of notes with row count and reference price: set, remove by id,
 * highlight a price, colors, font size and delete-button height.
 */
package velox.bookmap;

import java.awt.Color;

import velox.opengl.painter.data.Note;

public interface NoteLayer extends SubpixelLayer {
	void setRowsCount(int rowsCount);
	
	void setRefPrice(int price);
	
	void setNote(Note note);
	
	void removeNote(int id);

	void setHighlightPrice(int price);

	void setColors(Color[] colors);
	
	void setColor(Color color);
	
	int getMinDeleteButtonHeight();
	
	void setFontSize(int i);
}
