/*
 * Creates Guava caches whose entries expire 15 seconds after last access, and schedules a
 * repeating cleanup task for each one on a shared scheduler. The task holds the cache only through
 * a weak reference, so it does not keep the cache reachable. Once the cache has been collected,
 * the task cancels its own future.
 */
package velox.bookmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CacheFactory {

    public static <K, V> void scheduleCleanup(Cache<K, V> cache, final int period, TimeUnit timeUnit) {
        WeakReference<Cache<K, V>> weakReference = new WeakReference<>(cache);
        // The holder is filled with the future after scheduling, so the task can reach its own
        // future and cancel it.
        final AtomicReference<ScheduledFuture<?>> futureRef = new AtomicReference<>();
        futureRef.set(SharedScheduledExecutor.getInstance().getScheduler().scheduleAtFixedRate(() -> {
            Cache<K, V> cacheInstance = weakReference.get();
            if (cacheInstance != null) {
                // Guava's cleanUp runs pending maintenance, so expired entries are evicted even
                // when nobody reads or writes the cache.
                cacheInstance.cleanUp();
            } else {
                futureRef.get().cancel(false);
            }
        }, period, period, timeUnit));
    }

    public static <K,V> Cache<K,V> createExpiringCache(int maxSize) {

        // Entries expire 15 seconds after last access, at most maxSize are kept, and values are soft
        // so the collector may drop them.
        Cache<K,V> result = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.SECONDS).maximumSize(maxSize).softValues().build();

        // Cleanup runs on the same 15-second period as the access expiry.
        scheduleCleanup(result, 15, TimeUnit.SECONDS);

        return result;
    }
}
