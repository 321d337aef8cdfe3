package velox.bookmap;

/**
 * Line from its first point through its second, extended beyond the second.
 */
public class RayLine extends ExtendableLine {

	public RayLine(TimePoint u, TimePoint v, DrawingStyle style) {
		super(u, v, style);
		extendEnd = true;
	}

}
