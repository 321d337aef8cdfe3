/*
 * Subpixel layer contract for a panel of string labels with four colours, flip, font size, a
 * line-only height and a last minimum width that can be both read and set.
 */
package velox.bookmap;

import java.awt.Color;

public interface LinesPanelLayer extends SubpixelLayer {

	public abstract void update(String[] labels, boolean b);

	public abstract void setLineOnlyHeight(int n);

	public abstract void setColors(Color gridColor, Color normalTextColor, Color bkgdColor, Color highlightTextColor);

	public abstract void setFlip(boolean b);

	public abstract int getLastMinWidth();

	public abstract void setLastMinWidth(int max);

	public abstract void setFontSize(int side);

}
