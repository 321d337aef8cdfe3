/*
 * Fills the layer's rectangle with a left-to-right gradient from startColor to endColor. The
 * rectangle is placed y pixels up from the bottom of the paint area.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class GradientBar extends BaseLayer implements ColoredLayer {

	// specified in setColors
	private Color startColor = Color.WHITE;
	private Color endColor = Color.BLACK;

	public GradientBar(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public GradientBar() {
		this(0, 0, 1, 1);
	}

	@Override
	public void setColors(Color startColor, Color endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}

	@Override
	public void onChange() {
	}

	@Override
	public void paint(Dimension size, Graphics2D g) {
		if (!visible) {
			return;
		}
		super.paint(size, g);

		// Both gradient points share y = 0, so the color changes only along x. Column x gets
		// startColor and column x + width - 1 gets endColor.
		GradientPaint p = new GradientPaint(this.x, 0, startColor, this.x + this.width - 1, 0, endColor);
		g.setPaint(p);
		// The top edge is size.height - y - height, so y acts as the distance from the bottom.
		g.fill(new Rectangle(this.x, size.height - this.y - this.height, this.width, this.height));
	}
}
