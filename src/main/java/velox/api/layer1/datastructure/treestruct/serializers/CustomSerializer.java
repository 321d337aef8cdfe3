package velox.api.layer1.datastructure.treestruct.serializers;

/**
 * Compact binary form of one event class, chosen through {@link CustomSerializerClass}.
 */
public interface CustomSerializer {

    /**
     * Encodes the object, leaving the given number of zero bytes at the end for the caller.
     */
    byte[] a(Object object, int serializedByValueLength);

    /**
     * Decodes an object encoded by {@link #a(Object, int)}; the time comes from the caller.
     */
    Object a(byte[] raw, long nanos);
}
