/*
 * Holds a value together with the long timestamp it belongs to.
 */
package velox.bookmap;

public class TimedValue<A> {

    public long timestamp;
    public A value;

    public TimedValue(long timestamp, A value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
