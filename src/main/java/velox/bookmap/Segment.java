/*
 * Holds a line segment with a long time as x and a double price as y. clip trims the segment to a
 * RectangleShape and returns a new segment, or null when no part lies inside. The clipped x range
 * includes the rectangle's right edge, and the resulting ends are whole x values.
 */
package velox.bookmap;

public class Segment {
	protected long startX, endX;
	protected double startY, endY;

	public Segment(long startX, double startY, long endX, double endY) {
		super();
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	public long getStartX() {
		return startX;
	}

	public long getEndX() {
		return endX;
	}

	public double getStartY() {
		return startY;
	}

	public double getEndY() {
		return endY;
	}

	public Segment clip(RectangleShape rectangle) {
		double startX = this.startX, startY = this.startY;
		double endX = this.endX, endY = this.endY;
		// Swaps the ends so that start has the smaller x.
		if (startX > endX) {
			double temp;
			temp = startX;
			startX = endX;
			endX = temp;
			temp = startY;
			startY = endY;
			endY = temp;
		}
		// A vertical segment has no slope, so only its y range is intersected with the rectangle.
		if (startX == endX) {
			// vertical line
			if ((startX < rectangle.getLeft()) || (startX >= (rectangle.getLeft() + rectangle.getWidth()))) {
				// line outside
				return null;
			}
			double minTop = Math.min(startY, endY);
			double minBottom = Math.max(startY, endY);
			double minNewTop = Math.max(minTop, rectangle.getTop());
			double maxNewBottom = Math.min(minBottom, rectangle.getTop() + rectangle.getHeight());
			// The segment's y range and the rectangle's do not overlap.
			if (minNewTop > maxNewBottom) {
				return null;
			}

			return new Segment(Math.round(startX), minNewTop, Math.round(endX), maxNewBottom);
		}
		// Describes the segment as y = slope * x + b.
		double slope = (endY - startY) / (endX - startX);
		double b = startY - slope * startX;
		// Despite their names, minRight and maxLeft hold the lower and upper x limits, first
		// narrowed to the rectangle's left and right edges.
		double minRight = Math.min(startX, endX);
		double maxLeft = Math.max(startX, endX);
		minRight = Math.max(minRight, rectangle.getLeft());
		maxLeft = Math.min(maxLeft, rectangle.getLeft() + rectangle.getWidth());
		// A horizontal segment survives only if its y lies within [top, top + height).
		if (slope == 0) {
			// horizontal line
			if ((startY < rectangle.getTop()) || (startY >= (rectangle.getTop() + rectangle.getHeight()))) {
				// line outside
				return null;
			}
		} else {
			// other lines
			double topX = (rectangle.getTop() - b) / slope;
			double bottomX = (rectangle.getTop() + rectangle.getHeight() - b) / slope;
			minRight = Math.max(minRight, Math.min(topX, bottomX));
			maxLeft = Math.min(maxLeft, Math.max(topX, bottomX));
		}
		// The start is rounded up and the end floored, so both stay inside the clipped range.
		// y is recomputed so the ends stay on the line.
		long newStartX = Math.round(Math.ceil(minRight));
		long newEndX = Math.round(Math.floor(maxLeft));
		// Rounding can empty a range narrower than one unit, which leaves nothing to return.
		if (newStartX > newEndX) {
			return null;
		}
		double newStartY = newStartX * slope + b;
		double newEndY = newEndX * slope + b;
		return new Segment(newStartX, newStartY, newEndX, newEndY);
	}
}
