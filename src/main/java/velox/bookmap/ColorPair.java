/*
 * Holds a first and a second color, set once in the constructor, with no setters to change them.
 */
package velox.bookmap;

import java.awt.Color;

public class ColorPair {
	private Color firstColor;
	private Color secondColor;

	public ColorPair(Color first, Color second) {
		firstColor = first;
		secondColor = second;
	}

	public Color getFirstColor() {
		return firstColor;
	}

	public Color getSecondColor() {
		return secondColor;
	}
}
