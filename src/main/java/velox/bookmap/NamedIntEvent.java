/*
 * Event of type NAMED_INT that pairs a string label with one int value.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class NamedIntEvent extends Event {

    public String label;

    public int value;

    public NamedIntEvent(long time, String label, int value) {
        super(time, EventType.NAMED_INT);
        this.label = label;
        this.value = value;
    }
}
