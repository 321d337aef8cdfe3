/*
 * Puts a guard around each call the layers above make into the strategy: login, subscribe,
 * unsubscribe, sendOrder, updateOrder and sendUserMessage. Each runs inside guarded, which catches
 * RuntimeException and LinkageError and hands them to the strategy's error handler. If the handler
 * returns false, the error is rethrown to the caller. If it returns true, the error is dropped and
 * the linked StrategyProviderAdapter is told, so the strategy is bypassed from then on. The
 * adapter can be given in the constructor or later through setProviderAdapter.
 */
package velox.bookmap;

import java.util.function.Function;
import java.util.function.Supplier;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

/**
 * Stands above a strategy: the layers above call the strategy through it, and an exception the
 * strategy throws goes to the strategy's error handler. When the handler takes the error over the
 * strategy is skipped from then on (see {@link StrategyProviderAdapter}).
 */
public class StrategyInterceptor extends AdapterLayer {

    private final Function<Throwable, Boolean> errorHandler;

    private StrategyProviderAdapter providerAdapter;

    public StrategyInterceptor(Layer1ApiProvider strategyLayer, Function<Throwable, Boolean> errorHandler,
            StrategyProviderAdapter providerAdapter) {
        super(strategyLayer);
        this.errorHandler = errorHandler;
        this.providerAdapter = providerAdapter;
    }

    public void setProviderAdapter(StrategyProviderAdapter providerAdapter) {
        this.providerAdapter = providerAdapter;
    }

    /**
     * When the handler takes the error over, this returns null. So a failed sendUserMessage
     * answers null, the same as a call whose result really is null.
     */
    private <T> T guarded(Supplier<T> call) {
        try {
            return call.get();
        } catch (RuntimeException | LinkageError e) {
            if (!errorHandler.apply(e)) {
                throw e;
            }
            // With no adapter attached yet, the error is still dropped, but nothing switches the
            // chain away from the strategy.
            if (providerAdapter != null) {
                providerAdapter.onStrategyFailed();
            }
            return null;
        }
    }

    /**
     * Lets the void calls share the same guard by wrapping them as a Supplier whose result is
     * ignored.
     */
    private void guarded(Runnable call) {
        guarded(() -> {
            call.run();
            return null;
        });
    }

    @Override
    public void login(LoginData loginData) {
        guarded(() -> super.login(loginData));
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        guarded(() -> super.subscribe(subscribeInfo));
    }

    @Override
    public void unsubscribe(String alias) {
        guarded(() -> super.unsubscribe(alias));
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        guarded(() -> super.sendOrder(orderSendParameters));
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        guarded(() -> super.updateOrder(orderUpdateParameters));
    }

    @Override
    public Object sendUserMessage(Object data) {
        return guarded(() -> super.sendUserMessage(data));
    }
}
