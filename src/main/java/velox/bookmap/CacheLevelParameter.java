/*
 * Cache parameter that holds only an integer level. Equality and hash depend on the level alone,
 * and an instance never equals any other parameter class.
 */
package velox.bookmap;

public class CacheLevelParameter extends CacheParameter {

    public int level;
    public CacheLevelParameter(int level) {
        this.level = level;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null and for other CacheParameter subclasses, so switching from a time
        // parameter to a level parameter always counts as a change.
        if (obj instanceof CacheLevelParameter) {
            return ((CacheLevelParameter) obj).level == this.level;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return level;
    }

    @Override
    public String toString() {
        return "CacheLevelParameter#" + level;
    }
}
