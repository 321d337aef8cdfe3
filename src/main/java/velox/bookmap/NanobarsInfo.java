package velox.bookmap;

/**
 * Sent up by a feed reader that found the file holds nanobars: the bar filter every instrument
 * of the replay then uses.
 */
public class NanobarsInfo {

    private final IntervalFilter filter;

    public NanobarsInfo(IntervalFilter filter) {
        this.filter = filter;
    }

    public IntervalFilter getFilter() {
        return filter;
    }
}
