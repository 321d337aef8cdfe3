/*
 * An axis-aligned box in time and price that includes its left and top edges and excludes its
 * right and bottom ones. It is its own bounds, tests overlap with another box, and grows about its
 * center.
 */
package velox.bookmap;

public class RectangleShape implements TimePriceShape {
	private long left;
	private double top;
	private long width;
	private double height;

	public RectangleShape(long left, double top, long width, double height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean contains(long timestamp, double price) {
		return timestamp >= left && price >= top && timestamp < (left + width) && price < (top + height);
	}

	@Override
	public RectangleShape getBounds() {
		// Returns this object, not a copy, so calling grow on the result also changes this shape.
		return this;
	}

	public boolean intersects(RectangleShape other) {
		// Orders the two boxes along each axis. They overlap only if the earlier box's far edge
		// passes the later box's near edge, so left 0 width 5 against left 5 does not intersect.
		RectangleShape leftMost = this.left < other.left ? this : other;
		RectangleShape rightMost = this.left < other.left ? other : this;

		RectangleShape topMost = this.top < other.top ? this : other;
		RectangleShape bottomMost = this.top < other.top ? other : this;

		return leftMost.left + leftMost.width > rightMost.left && topMost.top + topMost.height > bottomMost.top;
	}

	/**
	 * Moves each edge outward by the given amount: left 10, width 4 and timeDiff 2 give left 8 and
	 * width 8.
	 */
	public void grow(long timeDiff, double priceDiff) {
		left -= timeDiff;
		top -= priceDiff;
		width += 2 * timeDiff;
		height += 2 * priceDiff;
	}

	public long getLeft() {
		return left;
	}

	public double getTop() {
		return top;
	}

	public long getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
