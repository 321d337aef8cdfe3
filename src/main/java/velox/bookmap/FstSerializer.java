/*
 * Converts objects to bytes with FST and then compresses them; deserializeObject undoes these two
 * steps in reverse order. The no-argument constructor uses the shared
 * FstSerializationUtils.fstConfig.
 */
package velox.bookmap;

import org.nustaq.serialization.FSTConfiguration;

public class FstSerializer<V, A> implements ByteSerializer<V, A> {

    private final FSTConfiguration configuration;

    public FstSerializer(FSTConfiguration configuration) {
        this.configuration = configuration;
    }

    public FstSerializer() {
        this(FstSerializationUtils.fstConfig);
    }

    @Override
    public byte[] serializeObject(Object value) {
        byte[] data = configuration.asByteArray(value);
        data = FstSerializationUtils.compress(data);
        return data;
    }

    @Override
    public Object deserializeObject(byte[] data) {
        data = FstSerializationUtils.decompress(data);
        return configuration.asObject(data);
    }
}
