package velox.bookmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;

/**
 * Root of the multiplatform provider chain: one provider in front of the platform connections,
 * which it tells apart by the platform part of the instrument type ("FUT@DXFEED"). The platform
 * connections themselves (exchange, broker and data-feed adapters) are outside this program, so a
 * login is answered with a login failure and a subscription with "not found", through the
 * listeners the chain registers.
 */
public class AliasProviderMessage implements Layer1ApiProvider {

    /**
     * An external (Layer 0) live module: its class and whether its jar is permitted without a
     * license check.
     */
    public static class ModuleEntry {
        public final Class<?> moduleClass;
        public final boolean permitted;

        public ModuleEntry(Class<?> moduleClass, boolean permitted) {
            this.moduleClass = moduleClass;
            this.permitted = permitted;
        }
    }

    /**
     * Live modules in external provider order: the i-th serves ProviderType.getExternalByIndex(i).
     */
    public static final List<ModuleEntry> liveModules = new CopyOnWriteArrayList<>();

    /**
     * Login data for one platform; null data logs that platform out.
     */
    public static class LoginRequest implements LoginData {
        public final LoginData loginData;
        public final ProviderType providerType;

        public LoginRequest(LoginData loginData, ProviderType providerType) {
            this.loginData = loginData;
            this.providerType = providerType;
        }
    }

    /**
     * Login settings of the NinjaTrader connection, which take no credentials.
     */
    public static class NinjaLogin implements LoginData {
    }

    /**
     * Asks which platform serves an alias; answered with a ProviderType.
     */
    public static class ProviderTypeRequest {
        public final String alias;

        public ProviderTypeRequest(String alias) {
            this.alias = alias;
        }
    }

    /**
     * Asks for the supported features of a platform; answered with them, or null when the platform
     * is not connected.
     */
    public static class FeaturesByType {
        public final ProviderType providerType;

        public FeaturesByType(ProviderType providerType) {
            this.providerType = providerType;
        }
    }

    /**
     * Asks for the supported features of the platform serving an alias; null for an unknown alias.
     */
    public static class FeaturesByAlias {
        public final String alias;

        public FeaturesByAlias(String alias) {
            this.alias = alias;
        }
    }

    /**
     * Something to do with the connection of one platform, such as sending it a message.
     */
    public static class ProviderAction implements LoginData {
        public final ProviderType providerType;
        public final Consumer<Layer1ApiProvider> action;

        public ProviderAction(ProviderType providerType, Consumer<Layer1ApiProvider> action) {
            this.providerType = providerType;
            this.action = action;
        }
    }

    private final List<Layer1ApiAdminListener> adminListeners = new CopyOnWriteArrayList<>();
    private final List<Layer1ApiInstrumentListener> instrumentListeners = new CopyOnWriteArrayList<>();

    /**
     * The platform of an instrument type, the part after the last '@': "FUT@DXFEED" gives DXFEED.
     * A type without a platform part or with an unknown one throws IllegalArgumentException.
     */
    public static ProviderType resolveProvider(String type) {
        ProviderType providerType = ProviderType.valueOfProgrammaticName(getPlatformName(type));
        if (providerType == null) {
            throw new IllegalArgumentException("Unknown platform in instrument type " + type);
        }
        return providerType;
    }

    /**
     * The instrument type without the platform: "FUT@DXFEED" gives "FUT".
     */
    public static String resolveInstrumentType(String type) {
        int separator = type.lastIndexOf('@');
        return separator < 0 ? type : type.substring(0, separator);
    }

    /**
     * The platform part of an instrument type: "FUT@DXFEED" gives "DXFEED".
     */
    public static String getPlatformName(String type) {
        int separator = type.lastIndexOf('@');
        if (separator < 0) {
            throw new IllegalArgumentException("No platform in instrument type " + type);
        }
        return type.substring(separator + 1);
    }

    /**
     * Throws when the type names no known platform.
     */
    public static void validate(String type) {
        resolveProvider(type);
    }

    /**
     * The instrument limit of the license for crypto platforms.
     */
    public int getSubscriptionLimit() {
        return FeatureFlags.maxCryptoInstruments;
    }

    @Override
    public void addListener(Layer1ApiDataListener listener) {
        // No platform connection produces market data here.
    }

    @Override
    public void addListener(Layer1ApiMboDataListener listener) {
        // No platform connection produces market data here.
    }

    @Override
    public void addListener(Layer1ApiInstrumentListener listener) {
        instrumentListeners.add(listener);
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
        // No platform connection produces orders here.
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
        adminListeners.add(listener);
    }

    /**
     * A LoginRequest with data, or an action on a platform, is refused, as no platform connection
     * is present; a LoginRequest without data logs out a platform that is not connected, which
     * leaves nothing to do.
     */
    @Override
    public void login(LoginData loginData) {
        ProviderType providerType;
        if (loginData instanceof ProviderAction) {
            providerType = ((ProviderAction) loginData).providerType;
        } else {
            LoginRequest request = (LoginRequest) loginData;
            providerType = request.providerType;
            if (request.loginData == null) {
                Log.info("Logout from " + providerType + ": not connected");
                return;
            }
        }
        Log.info("Login to " + providerType + " refused: no connection to the platform");
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onLoginFailed(LoginFailedReason.FATAL,
                    "Connection to " + providerType + " is not available in this installation");
        }
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentNotFound(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type);
        }
    }

    @Override
    public void unsubscribe(String alias) {
        Log.info("Unsubscribe from " + alias + ": not subscribed");
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new IllegalStateException("No platform connection to send the order to");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new IllegalStateException("No platform connection to update the order on");
    }

    /**
     * Answers the requests above. No alias is subscribed and no platform connected, so an alias
     * resolves to UNKNOWN and feature requests to null; other messages find no receiver.
     */
    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof ProviderTypeRequest) {
            return ProviderType.UNKNOWN;
        }
        return null;
    }

    /**
     * Features of the chain root; each platform reports its own through FeaturesByType.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    @Override
    public String formatPrice(String alias, double price) {
        return TimerFactory.formatNumber(price);
    }

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis() * 1_000_000L;
    }

    @Override
    public String getSource() {
        return "Multiple platforms";
    }

    @Override
    public void close() {
        adminListeners.clear();
        instrumentListeners.clear();
    }
}
