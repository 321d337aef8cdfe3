package velox.bookmap;

/**
 * Hit-tests an ellipse built from the item's rectangle as a ring. A hit lies inside the ellipse
 * grown by half the stroke width plus 3, scaled by x and y, and outside the ellipse shrunk by the
 * same amount.
 */
public class TrimmedLine extends RectangleBase {
	private boolean trimOpposite = true;

	public TrimmedLine(long x, double y, long width, double height, DrawingStyle style) {
		super(x, y, width, height, style);
	}

	public TrimmedLine(TimePoint u, TimePoint v, DrawingStyle style) {
		super(u, v, style);
	}

	@Override
	public TimePriceShape getItemAt(long x, double y) {
		final int widthToUnits = source.width / 2 + 3;

		final long dx = widthToUnits * x;
		final double dy = widthToUnits * y;

		final EllipseShape plus = new EllipseShape(getX(), getY(), getWidth(), getHeight());
		plus.grow(dx, dy);

		final EllipseShape minus = new EllipseShape(getX(), getY(), getWidth(), getHeight());
		minus.grow(-dx, -dy);

		return new TimePriceShape() {

			@Override
			public boolean contains(long x, double y) {
				// When trimOpposite is false (it starts true), the inner part counts too, so
				// anywhere in the grown ellipse is a hit.
				return plus.contains(x, y) && (!trimOpposite || !minus.contains(x, y));
			}

			@Override
			public RectangleShape getBounds() {
				return plus.getBounds();
			}
		};
	}

	public void setTrimOpposite(boolean trimOpposite) {
		this.trimOpposite = trimOpposite;
	}

}
