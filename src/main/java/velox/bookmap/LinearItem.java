/*
 * Builds a line between two points at one timestamp, at prices 0 and 1, with both extend flags
 * set.
 */
package velox.bookmap;

public class LinearItem extends ExtendableLine {
	public LinearItem(long timestamp, DrawingStyle style) {
		super(new TimePoint(timestamp, 0.), new TimePoint(timestamp, 1.), style);
		extendStart = true;
		extendEnd = true;
	}
}
