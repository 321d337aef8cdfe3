/*
 * Gives the whole process one 16-thread pool through a wrapper ExecutorService. The wrapper passes
 * task submission and status queries straight to the pool but refuses shutdown and
 * awaitTermination. Callers reach the wrapper through getInstance().getExecutor(). Only
 * shutdownPool, which works on the real pool, can stop it.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import velox.api.layer1.common.Log;

public class SharedExecutor {
    private static final SharedExecutor INSTANCE = new SharedExecutor();
    /**
     * The thread count is fixed at 16, and extra tasks wait in the pool's own queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(16);
    /**
     * Handed to callers in place of the pool. One caller cannot end the pool for all the others,
     * while every other method is forwarded unchanged.
     */
    private final ExecutorService executor = new ExecutorService() {
        
        @Override
        public void shutdown() {
            // Throws, so that shutting down stays with shutdownPool alone.
            throw new UnsupportedOperationException("service should be managed from OperationsExecutorService");
        }
        
        @Override
        public List<Runnable> shutdownNow() {
            throw new UnsupportedOperationException("service should be managed from OperationsExecutorService");
        }
        
        @Override
        public boolean isShutdown() {
            // Reads the real pool, so this turns true once shutdownPool has run.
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
        public <T> List<Future<T>> invokeAll( Collection<? extends Callable<T>> tasks) throws InterruptedException {
            return pool.invokeAll(tasks);
        }
        
        @Override
        public <T> List<Future<T>> invokeAll( Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
                throws InterruptedException {
            return pool.invokeAll(tasks, timeout, unit);
        }
        
        @Override
        public <T> T invokeAny( Collection<? extends Callable<T>> tasks)
                throws InterruptedException, ExecutionException {
            return pool.invokeAny(tasks);
        }
        
        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return pool.invokeAny(tasks, timeout, unit);
        }
        
        @Override
        public void execute( Runnable command) {
            pool.execute(command);
        }
    };
    
    SharedExecutor() {
    }
    
    public static SharedExecutor getInstance() {
        return INSTANCE;
    }
    
    /**
     * Calls shutdownNow on the real pool, which interrupts running tasks and drops queued ones.
     * Any exception is logged rather than thrown.
     */
    public static void shutdownPool() {
        try {
            getInstance().pool.shutdownNow();
        } catch (Exception e) {
            Log.error("Executor shutdown error", e);
        }
    }
    
    public ExecutorService getExecutor() {
        return executor;
    }
}
