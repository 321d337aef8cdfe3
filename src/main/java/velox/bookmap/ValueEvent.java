/*
 * Event of type VALUE that holds the StorageEntry reference it was given, without copying it.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class ValueEvent extends Event {

    public StorageEntry value;

    public ValueEvent(long time, String alias, StorageEntry value) {
        super(time, EventType.VALUE);
        this.value = value;
    }
}
