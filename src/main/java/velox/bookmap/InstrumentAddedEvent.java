/*
 * Carries an instrument that became available through the event stream as an
 * INSTRUMENT_ADDED_EVENT, holding its alias and description alongside the time passed to the base
 * event.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.datastructure.events.Event;

/**
 * An instrument that became available under alias, with its description.
 */
public class InstrumentAddedEvent extends Event {

    public final String alias;
    public final InstrumentInfo instrumentInfo;

    public InstrumentAddedEvent(long time, String alias, InstrumentInfo instrumentInfo) {
        super(time, EventType.INSTRUMENT_ADDED_EVENT);
        this.alias = alias;
        this.instrumentInfo = instrumentInfo;
    }
}
