/*
 * Draws horizontal lines horizontalGap pixels apart across the layer's width. They start one gap
 * above the bottom pixel row and stop at the top of the layer's height band. The color, stroke
 * width and gap come from the setters.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class GridLines extends BaseLayer implements GapLineLayer {

	protected Color color;

	protected int lineWidth = 1;
	protected int horizontalGap = 1;

	public GridLines() {
		this(0, 0, 1, 1);
	}

	private GridLines(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	@Override
	public void onChange() {
	}

	@Override
	public void paint(Dimension size, Graphics2D g) {
		if (!visible) {
			return;
		}
		int clientHeight = size.height - 1;
		// For example, with size.height 100, height 100 and gap 20, lines go at 79, 59, 39 and 19.
		// The next value, -1, fails the loop test.
		int y = clientHeight - this.horizontalGap;
		g.setColor(color);
		g.setStroke(new BasicStroke(this.lineWidth));
		// The gap must be positive for y to fall and the loop to end.
		while (y > size.height - this.height) {
			g.drawLine(this.x, y, this.x + this.width, y);
			y -= this.horizontalGap;
		}
	}

	@Override
	public void setHoriontalGap(int pixels) {
		this.horizontalGap = pixels;
	}

	@Override
	public int getHorizontalGap() {
		return this.horizontalGap;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void setLineWidth(int width) {
		this.lineWidth = width;
	}

	@Override
	public void paintContent(Dimension size, Graphics2D g) {
	}

}
