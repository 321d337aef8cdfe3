/*
 * Cache parameter keyed by a long timestamp, with equality on the timestamp alone.
 */
package velox.bookmap;

public class CacheTimeParameter extends CacheParameter {

    public long timestamp;
    public CacheTimeParameter(long time) {
        this.timestamp = time;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CacheTimeParameter) {
            return ((CacheTimeParameter) obj).timestamp == this.timestamp;
        }
        // Other types fall back to Object identity, so they never equal this instance.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Folds both 32-bit halves of the timestamp into the hash, the same way Long.hashCode
        // does.
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
