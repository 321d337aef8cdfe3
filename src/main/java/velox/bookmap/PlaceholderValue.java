package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/**
 * Stands in for a stored value the reader filtered out; it keeps only the value's time.
 */
public class PlaceholderValue implements CustomGeneratedEvent {
    private final long time;

    public PlaceholderValue(long time) {
        this.time = time;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public Object clone() {
        return new PlaceholderValue(time);
    }
}
