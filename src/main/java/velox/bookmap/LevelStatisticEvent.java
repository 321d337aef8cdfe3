/*
 * Statistic event carrying a value and a count, serialized through the custom serializer named in
 * its annotation.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.datastructure.treestruct.serializers.LltStatisticEventSerializer;

@CustomSerializerClass(a = LltStatisticEventSerializer.class)
public class LevelStatisticEvent extends Event {
	/**
	 * Set by the constructor and left public, so other code can change them afterwards.
	 */
	public int value, count;
	public LevelStatisticEvent(long time, int value, int count) {
		super(time, EventType.STATISTIC);
		this.value = value;
		this.count = count;
	}
}
