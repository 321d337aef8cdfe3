package velox.bookmap;

/**
 * Straight line between two points, with neither end extended.
 */
public class LineSegment extends ExtendableLine {

	public LineSegment(TimePoint u, TimePoint v, DrawingStyle style) {
		super(u, v, style);
	}

}
