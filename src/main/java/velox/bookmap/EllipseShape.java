/*
 * Tests whether a time-price point lies strictly inside the ellipse inscribed in the box given by
 * left, top, width and height. getBounds returns that box, and grow enlarges the box about its
 * center.
 */
package velox.bookmap;

public class EllipseShape implements TimePriceShape {
	private long left;
	private double top;
	private long width;
	private double height;

	public EllipseShape(long x, double y, long width, double height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean contains(long timestamp, double price) {
		// width / 2. keeps the half unit: width 5 puts the center at left + 2.5, matching semiA.
		double ovalCenterX = getLeft() + width / 2.;
		double ovalCenterY = getTop() + height / 2;
		double semiA = width / 2.;
		double semiB = height / 2.;
		double dx = (timestamp - ovalCenterX) / semiA;
		double dy = (price - ovalCenterY) / semiB;
		double q = dx * dx + dy * dy;
		// Strict comparison, so points exactly on the outline count as outside.
		return q < 1.;
	}

	@Override
	public RectangleShape getBounds() {
		return new RectangleShape(left, top, width, height);
	}

	/**
	 * Moves every edge outward by the given amounts, so the center stays put: left 10, width 4 and
	 * timeDiff 3 give left 7 and width 10.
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
}
