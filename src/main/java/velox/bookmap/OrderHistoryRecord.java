package velox.bookmap;

/**
 * One stored order history entry: the value key, its raw bytes and its time (nanoseconds).
 */
public class OrderHistoryRecord {
    public final String key;
    public final byte[] data;
    private final long time;
    public boolean live;

    public OrderHistoryRecord(String key, byte[] data, long time) {
        this.key = key;
        this.data = data;
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
