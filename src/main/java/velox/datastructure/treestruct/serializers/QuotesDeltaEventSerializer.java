/*
 * Converts a QuotesDeltaEvent to and from bytes, with bidDelta at offset 0 and askDelta at offset
 * 4. They are passed to SerializerUtils.a on write and read with SerializerUtils.c. The buffer
 * reserves serializedByValueLength extra bytes after these 8, which this code does not fill.
 */
package velox.datastructure.treestruct.serializers;

import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializer;
import velox.api.layer1.datastructure.treestruct.serializers.SerializerUtils;
import velox.bookmap.QuotesDeltaEvent;

public class QuotesDeltaEventSerializer implements CustomSerializer {

    @Override
    public byte[] a(Object object, int serializedByValueLength) {
        QuotesDeltaEvent evt = (QuotesDeltaEvent) object;

        int idx = 0;
        int size = 4 /* bidDelta */ + 4 /* askDelta */ +
                serializedByValueLength;

        byte[] rawObj = new byte[size];
        SerializerUtils.a(rawObj, idx, evt.bidDelta);
        idx += 4;
        SerializerUtils.a(rawObj, idx, evt.askDelta);
        return rawObj;
    }

    @Override
    public Object a(byte[] raw, long nanos) {
        int idx = 0;
        int bidDelta = SerializerUtils.c(raw, idx);
        idx += 4;
        int askDelta = SerializerUtils.c(raw, idx);
        // The nanos argument supplies the event time, which is not stored in the bytes.
        return new QuotesDeltaEvent(nanos, bidDelta, askDelta);
    }

}
