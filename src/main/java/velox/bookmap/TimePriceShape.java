/*
 * The contract for shapes: whether a time-price point is inside, plus a bounding rectangle.
 */
package velox.bookmap;

public interface TimePriceShape {
	boolean contains(long timestamp, double price);

	default boolean contains(TimePoint tp) {
		return contains(tp.time, tp.price);
	}

	RectangleShape getBounds();
}
