package velox.bookmap;

/**
 * Kinds of records in a recorded feed or orders file. Each record is the code as a short, the
 * time in nanoseconds as a long, then the payload RecordWriter writes for that kind.
 */
public enum RecordType {
    OWNER(1),
    INSTRUMENT(2),
    DEPTH(3),
    TRADE(4),
    MBO_SEND(5),
    MBO_REPLACE(6),
    MBO_CANCEL(7),
    OHLC(8),
    FEED_EXECUTION(9),
    USER_DATA(10),
    ORDER_UPDATE(11),
    EXECUTION(12);

    public final short code;

    RecordType(int code) {
        this.code = (short) code;
    }

    /**
     * Null for a code no kind has.
     */
    public static RecordType fromCode(short code) {
        for (RecordType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
