/*
 * An Event carrying only a timestamp, tagged as EventType.TIME.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class TimeEvent extends Event {

    public TimeEvent(long time) {
        super(time, EventType.TIME);
    }
}
