/*
 * Line item stored as an anchor point plus start and end offsets, with flags that stretch either
 * end far outward. Hit testing first builds an extended copy, then wraps that copy's segment in a
 * four-corner polygon padded on every side. The getters add the anchor back to return absolute
 * coordinates; subclasses only choose which ends extend.
 */
package velox.bookmap;

public abstract class ExtendableLine extends AbstractBookmapItem {
	protected long startOffsetX;
	protected long endOffsetX;
	protected double startOffsetY;
	protected double endOffsetY;

	protected boolean extendStart;
	protected boolean extendEnd;

	public ExtendableLine(TimePoint u, TimePoint v, TimePoint w, DrawingStyle style) {
		super(style);
		if (w == null) {
			this.timestamp = (u.time + v.time) / 2;
			this.price = (u.price + v.price) / 2;
		} else {
			this.timestamp = w.time;
			this.price = w.price;
		}
		// Offsets are relative to the anchor: u (0,10) and v (10,20) with no w give anchor (5,15),
		// start offset (-5,-5) and end offset (5,5).
		this.startOffsetX = u.time - timestamp;
		this.startOffsetY = u.price - price;
		this.endOffsetX = v.time - timestamp;
		this.endOffsetY = v.price - price;
	}

	public ExtendableLine(TimePoint u, TimePoint v, DrawingStyle style) {
		this(u, v, null, style);
	}

	@Override
	public TimePriceShape getItemAt(long x, double y) {
		return extended().buildCorners(x, y);
	}

	private TimePriceShape buildCorners(long x, double y) {
		final double dx = endOffsetX - startOffsetX;
		final double dy = endOffsetY - startOffsetY;
		// Dividing the direction by x and y and then normalizing gives the unit direction (ux,uy);
		// (vx,vy) is that vector turned a quarter, so it points across the line.
		final double sx = dx / x;
		final double sy = dy / y;
		final double s = Math.sqrt(sx * sx + sy * sy);
		final double ux = sx / s;
		final double uy = sy / s;
		final double vx = -uy;
		final double vy = ux;

		final double r = 3 + source.width / 2d;

		final double transA = vx * (x * r);
		final double transB = vy * (y * r);
		final double transC = ux * (x * r);
		final double transD = uy * (y * r);

		final long transL = (long) transA;
		final long transS = (long) transC;

		final Polygon bounds = new Polygon();
		// The corners go start plus side, start minus side, end minus side, end plus side. Each
		// corner is pushed r past its end along the line.
		bounds.add(timestamp + startOffsetX + transL - transS, price + startOffsetY + transB - transD);
		bounds.add(timestamp + startOffsetX - transL - transS, price + startOffsetY - transB - transD);
		bounds.add(timestamp + endOffsetX - transL + transS, price + endOffsetY - transB + transD);
		bounds.add(timestamp + endOffsetX + transL + transS, price + endOffsetY + transB + transD);

		return bounds;
	}

	public ExtendableLine extended() {
		long startX = startOffsetX;
		long endX = endOffsetX;
		double startY = startOffsetY;
		double endY = endOffsetY;

		final long dx = endX - startX;
		final double dy = endY - startY;

		// The multiplier keeps the pushed time offsets within a quarter of the long range and the
		// price offsets within the int range. A zero dx or dy is a double division by zero, giving
		// infinity, so the other bound wins. InfiniteLine has dx 1 and dy 0, so its multiplier is
		// Long.MAX_VALUE/4.
		final long transX = (long) Math.min(Long.MAX_VALUE / 4d / Math.abs(dx), Integer.MAX_VALUE / Math.abs(dy));
		final long transDx = dx * transX;
		final double transDy = dy * transX;
		if (extendStart) {
			startX -= transDx;
			startY -= transDy;
		}
		if (extendEnd) {
			endX += transDx;
			endY += transDy;
		}

		// The copy keeps the same anchor, starts with both extend flags false, and takes the same
		// flipped state.
		ExtendableLine extended = new ExtendableLine(new TimePoint(timestamp + startX, price + startY),
													 new TimePoint(timestamp + endX, price + endY),
													 new TimePoint(timestamp, price),
													 source
		) {
		};
		extended.setFlipped(flipped);
		return extended;
	}

	public long getStartX() {
		return startOffsetX + timestamp;
	}

	public long getEndX() {
		return endOffsetX + timestamp;
	}

	public double getStartY() {
		return startOffsetY + price;
	}

	public double getEndY() {
		return endOffsetY + price;
	}
}
