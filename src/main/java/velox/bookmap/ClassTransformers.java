package velox.bookmap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Knows the error handler of every loaded strategy by the class loader of the strategy. An
 * exception nobody caught is given to the handler of the strategy whose class is on its stack, so
 * a failing strategy is unloaded instead of the program showing a fatal error.
 */
public class ClassTransformers {

    private static final ClassTransformers instance = new ClassTransformers();

    private final Map<StrategyClassLoader, Function<Throwable, Boolean>> handlers = new LinkedHashMap<>();

    public static ClassTransformers getInstance() {
        return instance;
    }

    public synchronized void register(StrategyClassLoader loader, Function<Throwable, Boolean> errorHandler) {
        handlers.put(loader, errorHandler);
    }

    public synchronized void unregister(StrategyClassLoader loader) {
        handlers.remove(loader);
    }

    /**
     * Looks through the stack of the exception and of its causes for a class of a registered
     * strategy. Returns true when that strategy's handler took the exception over.
     */
    public boolean handleException(Throwable throwable) {
        Function<Throwable, Boolean> handler = null;
        synchronized (this) {
            for (Throwable t = throwable; t != null && handler == null; t = t.getCause()) {
                for (StackTraceElement element : t.getStackTrace()) {
                    for (Map.Entry<StrategyClassLoader, Function<Throwable, Boolean>> entry : handlers.entrySet()) {
                        if (entry.getKey().isOwnClass(element.getClassName())) {
                            handler = entry.getValue();
                            break;
                        }
                    }
                    if (handler != null) {
                        break;
                    }
                }
            }
        }
        return handler != null && handler.apply(throwable);
    }
}
