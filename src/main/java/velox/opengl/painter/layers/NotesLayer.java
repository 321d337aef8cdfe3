/*
 * Runs a notes layer on BufferedLayer. Rows, reference price, adding and removing notes, the
 * highlight price and font size are native calls, and getMinDeleteButtonHeight reads a value back.
 * Java only converts colors: one for column highlighting and an array for backgrounds.
 */
package velox.opengl.painter.layers;

import java.awt.Color;

import velox.bookmap.NoteLayer;
import velox.opengl.painter.data.Note;

public class NotesLayer extends BufferedLayer implements NoteLayer {

	private native void construct(int x, int y, int width, int height);

	protected NotesLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public NotesLayer() {
		this(0, 0, 1, 1);
	}

	@Override
	public native void setRowsCount(int rowsCount);
	@Override
	public native void setRefPrice(int refPrice);
	@Override
	public native void setNote(Note note);
	@Override
	public native void removeNote(int noteId);
	@Override
	public native void setHighlightPrice(int price);

	private native void setColumnHighlightingTargetColor(int columnHighlightingTargetColor);
	@Override
	public void setColor(Color columnHighlightingTargetColor) {
		// The interface's single color is the column highlighting target color.
		setColumnHighlightingTargetColor(columnHighlightingTargetColor.getRGB());
	}

	private native void setBackgroundColor(int[] backgroundColor);
	@Override
	public void setColors(Color[] backgroundColor) {
		// Length and order are kept, so element i of the Color array becomes element i of the int
		// array. An empty array gives an empty one, and a null element throws NullPointerException
		// before the native call.
		int[] backgroundRgb = new int[backgroundColor.length];
		for (int i = 0; i < backgroundColor.length; i++) {
			backgroundRgb[i] = backgroundColor[i].getRGB();
		}
		setBackgroundColor(backgroundRgb);
	}

	@Override
	public native int getMinDeleteButtonHeight();

	private static native void initFieldId();

	static {
		initFieldId();
	}

	@Override
	public native void setFontSize(int fontSize);
}
