/*
 * Parameter that never equals anything, so setting it always clears the cache.
 */
package velox.bookmap;

public class UnequalKey extends CacheParameter {
    @Override
    public boolean equals(Object obj) {
        return false;
    }
}
