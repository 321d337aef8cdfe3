package velox.bookmap;

/**
 * Horizontal line at one price, extended both ways from times 0 and 1.
 */
public class InfiniteLine extends ExtendableLine {

	public InfiniteLine(double y, DrawingStyle style) {
		super(new TimePoint(0, y), new TimePoint(1, y), style);
		extendStart = true;
		extendEnd = true;
	}

}
