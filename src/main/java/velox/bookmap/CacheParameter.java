/*
 * Base type for the key given to ParameterizedCache.setParameter, whose equals decides when the
 * cache is cleared.
 */
package velox.bookmap;

public class CacheParameter {
}
