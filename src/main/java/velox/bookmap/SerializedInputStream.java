package velox.bookmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of a {@link SerializedEventMessage}: big-endian numbers, and byte arrays and
 * strings as an int length followed by the bytes (UTF-8 for strings), length -1 standing for
 * null.
 */
public class SerializedInputStream extends DataInputStream {

    public SerializedInputStream(InputStream in) {
        super(in);
    }

    public byte[] readByteArray() throws IOException {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        readFully(bytes);
        return bytes;
    }

    public String readString() throws IOException {
        byte[] bytes = readByteArray();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
