/*
 * Event of type TEXT that carries a single string.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class TextEvent extends Event {

    public String text;

    public TextEvent(long time, String text) {
        super(time, EventType.TEXT);
        this.text = text;
    }

}
