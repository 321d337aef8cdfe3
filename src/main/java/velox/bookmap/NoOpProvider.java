package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

/**
 * The provider of strategies that are loaded but not running: it has no data, sends nothing and
 * answers nothing, so such a strategy can still show its settings.
 */
public class NoOpProvider implements Layer1ApiProvider {

    @Override
    public void addListener(Layer1ApiDataListener listener) {
    }

    @Override
    public void addListener(Layer1ApiMboDataListener listener) {
    }

    @Override
    public void addListener(Layer1ApiInstrumentListener listener) {
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
    }

    @Override
    public void login(LoginData loginData) {
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
    }

    @Override
    public void unsubscribe(String alias) {
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
    }

    @Override
    public Object sendUserMessage(Object data) {
        return null;
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return null;
    }

    @Override
    public String formatPrice(String alias, double price) {
        return Double.toString(price);
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public void close() {
    }
}
