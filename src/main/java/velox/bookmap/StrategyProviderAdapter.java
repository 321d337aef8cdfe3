package velox.bookmap;

import java.util.function.Function;

import velox.api.layer1.Layer1ApiProvider;

/**
 * The provider a strategy is built with: events from below reach the strategy's listeners through
 * it, and an exception the strategy throws there goes to the strategy's error handler. Once the
 * handler took an error over, events skip the strategy and go straight to its interceptor, so the
 * layers above keep working until the strategy is unloaded.
 */
public class StrategyProviderAdapter extends AdapterLayer {

    private final Function<Throwable, Boolean> errorHandler;

    private final String strategyClassName;

    private StrategyInterceptor interceptor;

    volatile boolean failed;

    public StrategyProviderAdapter(Layer1ApiProvider source, Function<Throwable, Boolean> errorHandler,
            String strategyClassName) {
        super(source);
        this.errorHandler = errorHandler;
        this.strategyClassName = strategyClassName;
    }

    public void setInterceptor(StrategyInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Called by the interceptor when the strategy failed on a call from above.
     */
    void onStrategyFailed() {
        if (!failed) {
            failed = true;
            // The strategy hears nothing more, and the interceptor reads this adapter instead.
            dataListeners.clear();
            mboDataListeners.clear();
            instrumentListeners.clear();
            tradingListeners.clear();
            adminListeners.clear();
            if (interceptor != null) {
                interceptor.set(this);
            }
        }
    }

    @Override
    protected boolean acceptsTargetedMessage(Class<?> targetClass) {
        return targetClass.getName().equals(strategyClassName);
    }

    @Override
    protected void deliver(Runnable event) {
        try {
            event.run();
        } catch (RuntimeException | LinkageError e) {
            if (errorHandler == null || !errorHandler.apply(e)) {
                throw e;
            }
            onStrategyFailed();
        }
    }
}
