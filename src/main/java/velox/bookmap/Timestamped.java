/*
 * Contract for objects that expose one long timestamp.
 */
package velox.bookmap;

public interface Timestamped {

    public long getTime();
}
