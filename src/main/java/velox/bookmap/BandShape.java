/*
 * Hit-tests a rectangle as an outline band. A point is a hit when it lies inside the rectangle
 * grown by a margin but outside the rectangle shrunk by the same margin.
 */
package velox.bookmap;

public class BandShape extends RectangleBase {

	public BandShape(TimePoint u, TimePoint v, DrawingStyle style) {
		super(u, v, style);
	}

	@Override
	public TimePriceShape getItemAt(long x, double y) {
		// The margin is half the stroke width plus 3, so width 4 gives 5. It is then multiplied by
		// x and y to get the grow amount on each axis.
		final int widthToUnits = source.width / 2 + 3;

		final long dx = widthToUnits * x;
		final double dy = widthToUnits * y;

		final RectangleShape plus = (RectangleShape) super.getItemAt(x, y);
		plus.grow(dx, dy);

		final RectangleShape minus = (RectangleShape) super.getItemAt(x, y);
		minus.grow(-dx, -dy);

		return new TimePriceShape() {

			@Override
			public boolean contains(long x, double y) {
				return plus.contains(x, y) && !minus.contains(x, y);
			}

			@Override
			public RectangleShape getBounds() {
				return plus.getBounds();
			}
		};
	}

}
