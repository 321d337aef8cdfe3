/*
 * Event of type MARKER that carries nothing but its time.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class MarkerEvent extends Event {

    public MarkerEvent(long time) {
        super(time, EventType.MARKER);
    }
}
