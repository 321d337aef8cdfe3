/*
 * Implements the four event and attribute conversions of EventSerializer on top of one generic
 * object-to-bytes pair, so an implementer supplies only serializeObject and deserializeObject.
 */
package velox.bookmap;

public interface ByteSerializer<V, A> extends EventSerializer<V, A> {

    byte[] serializeObject(Object object);

    Object deserializeObject(byte[] objectBytes);

    @Override
    default byte[] serializeEvent(EventPageStore.TimedValue<V> timedValue) {
        return serializeObject(timedValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    default EventPageStore.TimedValue<V> deserializeEvent(byte[] objectBytes) {
        return (EventPageStore.TimedValue<V>) deserializeObject(objectBytes);
    }

    @Override
    default byte[] serializeAttribute(A attribute) {
        return serializeObject(attribute);
    }

    @SuppressWarnings("unchecked")
    @Override
    default A deserializeAttribute(byte[] attributeBytes) {
        // A is erased to Object here, so this cast checks nothing at runtime; a value of the wrong
        // type fails only where the caller uses it.
        return (A) deserializeObject(attributeBytes);
    }
}
