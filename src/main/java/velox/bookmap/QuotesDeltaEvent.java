/*
 * Event of type QUOTES_DELTA with bid and ask deltas. Its CustomSerializerClass annotation makes
 * EventPageStore's ValueSerializer register a custom serializer for this class instead of using
 * its fallback.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.datastructure.treestruct.serializers.QuotesDeltaEventSerializer;

@CustomSerializerClass(a = QuotesDeltaEventSerializer.class)
public class QuotesDeltaEvent extends Event {

    public int bidDelta = 0;

    public int askDelta = 0;

    public QuotesDeltaEvent(long time, int bidDelta, int askDelta) {
        super(time, EventType.QUOTES_DELTA);
        this.askDelta = askDelta;
        this.bidDelta = bidDelta;
    }

    @Override
    public String toString() {
        return "QD: " + bidDelta + " " + askDelta;
    }

}
