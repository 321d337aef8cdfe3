/*
 * Holds an event together with the alias it belongs to, both fixed at construction.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class AliasedEvent {
    public final String alias;
    public final Event event;

    public AliasedEvent(String alias, Event event) {
        this.alias = alias;
        this.event = event;
    }
}
