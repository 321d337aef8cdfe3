package velox.api.layer1;

import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

/**
 * A source of market and trading data: the platform connection itself or a layer stacked on one.
 * Requests go down to the platform; events come back up to the listeners added here.
 */
public interface Layer1ApiProvider {

    void addListener(Layer1ApiDataListener listener);

    void addListener(Layer1ApiMboDataListener listener);

    void addListener(Layer1ApiInstrumentListener listener);

    void addListener(Layer1ApiTradingListener listener);

    void addListener(Layer1ApiAdminListener listener);

    void login(LoginData loginData);

    void subscribe(SubscribeInfo subscribeInfo);

    void unsubscribe(String alias);

    void sendOrder(OrderSendParameters orderSendParameters);

    void updateOrder(OrderUpdateParameters orderUpdateParameters);

    /**
     * Passes a message down the chain; a layer that handles it may answer.
     */
    Object sendUserMessage(Object data);

    Layer1ApiProviderSupportedFeatures getSupportedFeatures();

    /**
     * Price in ticks formatted for display.
     */
    String formatPrice(String alias, double price);

    /**
     * Current time of the data in nanoseconds.
     */
    long getCurrentTime();

    /**
     * Name of the data source.
     */
    String getSource();

    void close();
}
