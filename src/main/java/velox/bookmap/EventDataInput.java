package velox.bookmap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the fields of a recorded text data event: big-endian numbers and modified UTF-8 strings.
 */
public class EventDataInput extends DataInputStream {

    public EventDataInput(InputStream in) {
        super(in);
    }

    public String readString() throws IOException {
        return readUTF();
    }
}
