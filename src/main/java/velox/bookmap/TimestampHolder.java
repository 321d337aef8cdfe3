/*
 * Wraps a mutable public timestamp as a Timestamped; getTime returns the field's value at the time
 * of the call.
 */
package velox.bookmap;

public class TimestampHolder implements Timestamped {
    public long timestamp;
        
    public TimestampHolder(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getTime() {
        return timestamp;
    }
}
