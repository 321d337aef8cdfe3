/*
 * Gives the whole process one 16-thread scheduled pool through a wrapper ScheduledExecutorService.
 * The wrapper forwards submission, delayed and periodic scheduling, and status queries to the
 * pool, but it refuses shutdown and awaitTermination. Callers use getInstance().getScheduler().
 * Only shutdownPool, which reaches the real pool, stops it. After that, isShutdown and
 * isTerminated on the wrapper report the pool's state.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import velox.api.layer1.common.Log;

public class SharedScheduledExecutor {
    private static final SharedScheduledExecutor INSTANCE = new SharedScheduledExecutor();
    /**
     * Sixteen core threads run both immediate and scheduled tasks.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(16);
    /**
     * Handed to callers instead of the pool, so that no single user can stop timers that others
     * depend on; all scheduling calls pass straight through.
     */
    private final ScheduledExecutorService scheduler = new ScheduledExecutorService() {
        
        @Override
        public void shutdown() {
            // The shutdown-type calls throw so the shared pool's lifetime is controlled only by
            // shutdownPool.
            throw new UnsupportedOperationException("service should be managed from OperationsExecutorService");
        }
        
        @Override
        public List<Runnable> shutdownNow() {
            throw new UnsupportedOperationException("service should be managed from OperationsExecutorService");
        }
        
        @Override
        public boolean isShutdown() {
            // Reflects the real pool, so this becomes true after shutdownPool.
            return pool.isShutdown();
        }
        
        @Override
        public boolean isTerminated() {
            return pool.isTerminated();
        }
        
        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            throw new UnsupportedOperationException("service should be managed from OperationsExecutorService");
        }
        
        @Override
        public <T> Future<T> submit( Callable<T> task) {
            return pool.submit(task);
        }
        
        @Override
        public <T> Future<T> submit( Runnable task, T result) {
            return pool.submit(task, result);
        }
        
        @Override
        public Future<?> submit(Runnable task) {
            return pool.submit(task);
        }
        
        @Override
        public <T> List<Future<T>> invokeAll( Collection<? extends Callable<T>> tasks)
                throws InterruptedException {
            return pool.invokeAll(tasks);
        }
        
        @Override
        public <T> List<Future<T>> invokeAll( Collection<? extends Callable<T>> tasks, long timeout,
                TimeUnit unit) throws InterruptedException {
            return pool.invokeAll(tasks, timeout, unit);
        }
        
        @Override
        public <T> T invokeAny( Collection<? extends Callable<T>> tasks)
                throws InterruptedException, ExecutionException {
            return pool.invokeAny(tasks);
        }
        
        @Override
        public <T> T invokeAny( Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return pool.invokeAny(tasks, timeout, unit);
        }
        
        @Override
        public void execute( Runnable command) {
            pool.execute(command);
        }
        
        @Override
        public ScheduledFuture<?> schedule( Runnable command, long delay, TimeUnit unit) {
            // Runs the command once after the delay and returns the pool's own ScheduledFuture, so
            // cancelling it cancels the real task.
            return pool.schedule(command, delay, unit);
        }
        
        @Override
        public <V> ScheduledFuture<V> schedule( Callable<V> callable, long delay, TimeUnit unit) {
            return pool.schedule(callable, delay, unit);
        }
        
        @Override
        public ScheduledFuture<?> scheduleAtFixedRate( Runnable command, long initialDelay, long period,
                TimeUnit unit) {
            // The period counts from start to start. On the standard pool, if one run throws, the
            // later runs are suppressed.
            return pool.scheduleAtFixedRate(command, initialDelay, period, unit);
        }
        
        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay( Runnable command, long initialDelay,
                long delay, TimeUnit unit) {
            // Unlike the fixed-rate version, the delay counts from the end of one run to the start
            // of the next.
            return pool.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        }
    };
    
    SharedScheduledExecutor() {
    }
    
    public static SharedScheduledExecutor getInstance() {
        return INSTANCE;
    }
    
    /**
     * Calls shutdownNow on the real pool, which interrupts running tasks and drops pending and
     * periodic ones. Failures are logged, not thrown.
     */
    public static void shutdownPool() {
        try {
            getInstance().pool.shutdownNow();
        } catch (Exception e) {
            Log.error("Executor shutdown error", e);
        }
    }
    
    /**
     * Returns the wrapper, never the underlying pool.
     */
    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }
}
