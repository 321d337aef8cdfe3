package velox.api.layer1.layers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velox.api.layer1.Layer1ApiProvider;

/**
 * A relay that can run its own tasks among the events passing up. A subclass holds
 * upstreamInjectorLock while it handles an event, and injected tasks run under the same lock, so
 * a task never overlaps an event.
 */
public class Layer1ApiInjectorRelay extends Layer1ApiRelay {

    protected final Object upstreamInjectorLock = new Object();

    private ExecutorService injectionExecutor;

    public Layer1ApiInjectorRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    /**
     * Runs the task now, in the caller's thread, once no event is being handled.
     */
    public void inject(Runnable task) {
        synchronized (upstreamInjectorLock) {
            task.run();
        }
    }

    /**
     * Runs the task like inject, but later on the relay's own thread, so a caller that holds other
     * locks (or is inside an event) never waits for it. Tasks run in the order given.
     */
    public void safeInject(Runnable task) {
        synchronized (this) {
            if (injectionExecutor == null) {
                injectionExecutor = Executors.newSingleThreadExecutor(r -> {
                    Thread thread = new Thread(r, getClass().getSimpleName() + " injector");
                    thread.setDaemon(true);
                    return thread;
                });
            }
        }
        injectionExecutor.execute(() -> inject(task));
    }

    @Override
    public void close() {
        synchronized (this) {
            if (injectionExecutor != null) {
                injectionExecutor.shutdown();
            }
        }
        super.close();
    }
}
