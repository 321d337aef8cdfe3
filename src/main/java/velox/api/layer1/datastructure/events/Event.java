package velox.api.layer1.datastructure.events;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.bookmap.EventType;

/**
 * A stored feed event: its time in nanoseconds and its kind, which readers switch on before
 * casting.
 */
public class Event implements CustomGeneratedEvent {
    public final long time;
    public final EventType eventType;

    public Event(long time, EventType eventType) {
        this.time = time;
        this.eventType = eventType;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * Shallow copy; subclasses holding mutable state copy it themselves.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
