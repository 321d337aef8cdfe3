package velox.bookmap;

/**
 * Custom data sent by an add-on at a time; data of type "TextData" is recorded to the event tree
 * unless skipRecording is set.
 */
public class CustomDataMessage {
    public final String type;
    public final byte[] data;
    public final boolean skipRecording;
    private final long time;

    public CustomDataMessage(String type, byte[] data, long time, boolean skipRecording) {
        this.type = type;
        this.data = data;
        this.time = time;
        this.skipRecording = skipRecording;
    }

    public long getTime() {
        return time;
    }
}
