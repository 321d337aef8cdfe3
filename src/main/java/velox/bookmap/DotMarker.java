/*
 * Draws one filled circle at a column offset and at a value mapped onto the layer's bar layout.
 * Callers set the color, radius, position and row count through the setters. Paint does nothing
 * until reset gives a nonzero count. The vertical position is a linear interpolation between the
 * centers of the first and last bars of a BarGeometry.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class DotMarker extends BaseLayer implements DotLayer {

	// specified in setColor
	private Color color = Color.BLACK;

	// specified in setDotPosition
	private int dotIndex;
	private double dotValue;

	// specified in reset
	private int count = 0;

	// specified in setRadius
	private int radius;

	public DotMarker() {
		this(0, 0, 1, 1);
	}

	private DotMarker(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	@Override
	public void onChange() {
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void reset(int rowCount) {
		this.count = rowCount;
	}

	@Override
	public void setDotPosition(int x, double y) {
		this.dotIndex = x;
		this.dotValue = y;
	}

	@Override
	public void setRadius(int radius) {
		this.radius = radius;
	}

	@Override
	public void paint(Dimension size, Graphics2D g) {
		if (!visible || count == 0) {
			return;
		}
		g.setColor(color);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int clientHeight = size.height - this.y - 1;

		BarGeometry geom = new BarGeometry(super.dataProvider, this.height, this.count);
		int pixelMin = geom.indexToCenter(0.0);
		
		// Pixels per unit of value: the distance between the first and last bar centers divided by
		// the count - 1 gaps between them. For example, centers 5 and 95 with count 10 give 10.0.
		double yStep = (double) (geom.indexToCenter(count - 1) - pixelMin) / (count - 1);
		double y = valueToY(clientHeight, pixelMin, yStep, dotValue);
		if (Double.isNaN(y)) {
			return;
		}

		// The radius is subtracted on both axes, so the center of the oval's bounding box lands on
		// the point.
		g.fillOval(this.x + this.dotIndex - this.radius, (int) Math.round(y) - this.radius, 2 * this.radius, 2 * this.radius);
	}

	/**
	 * Maps a value to a screen y measured up from clientHeight, truncating the scaled offset to
	 * int first. NaN passes straight through so paint can skip drawing.
	 */
	private double valueToY(int clientHeight, int pixelMin, double yStep, double value) {
		if (Double.isNaN(value)) {
			return Double.NaN;
		} else {
			return clientHeight - (double) (pixelMin + (int) (yStep * value));
		}
	}

}
