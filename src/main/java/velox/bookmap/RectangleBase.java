/*
 * Rectangle item built from two corners given in any order. It is stored as a center anchor plus
 * the offset of its minimum corner and a non-negative size. The getters and hit testing add the
 * anchor back.
 */
package velox.bookmap;

public abstract class RectangleBase extends AbstractBookmapItem {
	protected long startX;
	protected double startY;
	protected long width;
	protected double height;

	public RectangleBase(long x, double y, long width, double height, DrawingStyle style) {
		this(new TimePoint(x, y), new TimePoint(x + width, y + height), style);
	}

	public RectangleBase(TimePoint u, TimePoint v, DrawingStyle style) {
		super(style);
		long minX = Math.min(u.time, v.time);
		long maxX = Math.max(u.time, v.time);
		double minY = Math.min(u.price, v.price);
		double maxY = Math.max(u.price, v.price);
		startX = minX;
		startY = minY;
		width = maxX - minX;
		height = maxY - minY;
		// u (10,5) and v (2,9) give start (2,5), a size of 8 by 4, anchor (6,7) and offsets
		// (-4,-2). An odd width rounds the time center toward the start.
		timestamp = startX + width / 2;
		price = startY + height / 2;
		startX -= timestamp;
		startY -= price;
	}

	@Override
	public TimePriceShape getItemAt(long x, double y) {
		return new RectangleShape(startX + timestamp, startY + price, width, height);
	}

	public long getX() {
		return startX + timestamp;
	}

	public double getY() {
		return startY + price;
	}

	public long getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
