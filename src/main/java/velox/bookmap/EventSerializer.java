/*
 * Converts timed event values and attribute objects to byte arrays and back, as two independent
 * pairs.
 */
package velox.bookmap;

public interface EventSerializer<V, A> {

    byte[] serializeEvent(EventPageStore.TimedValue<V> timedValue);

    EventPageStore.TimedValue<V> deserializeEvent(byte[] eventBytes);

    byte[] serializeAttribute(A attribute);

    A deserializeAttribute(byte[] attributeBytes);

}
