/*
 * Converts a LevelStatisticEvent to and from bytes. On write, value goes to SerializerUtils.a at
 * offset 0 and count at offset 4; on read, SerializerUtils.c reads them back from the same
 * offsets. The buffer is 8 bytes plus serializedByValueLength more, which this code leaves
 * untouched.
 */
package velox.datastructure.treestruct.serializers;

import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializer;
import velox.api.layer1.datastructure.treestruct.serializers.SerializerUtils;
import velox.bookmap.LevelStatisticEvent;

public class LltStatisticEventSerializer implements CustomSerializer {

    @Override
    public byte[] a(Object object, int serializedByValueLength) {

        LevelStatisticEvent evt = (LevelStatisticEvent) object;

        int idx = 0;
        int size = 4 /* value */ + 4 /* count */ +
                serializedByValueLength;

        byte[] rawObj = new byte[size];
        SerializerUtils.a(rawObj, idx, evt.value);
        idx += 4;
        SerializerUtils.a(rawObj, idx, evt.count);
        return rawObj;
    }

    @Override
    public Object a(byte[] raw, long evtTimestamp) {
        int idx = 0;
        int value = SerializerUtils.c(raw, idx);
        idx += 4;
        int count = SerializerUtils.c(raw, idx);
        // The timestamp is not in the bytes; it comes from the caller's argument.
        return new LevelStatisticEvent(evtTimestamp, value, count);
    }

}
