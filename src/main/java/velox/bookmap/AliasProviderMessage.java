package velox.bookmap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

/**
 * Root of the multiplatform provider chain: one provider in front of the platform connections,
 * which it tells apart by the platform part of the instrument type ("FUT@DXFEED"). The RANDOM and
 * VE platforms make their data locally (GeneratedDataProvider) and an external type is served by
 * its live module. The other platform connections (exchange, broker and data-feed adapters) are
 * outside this program, so a login is answered with a login failure and a subscription with "not
 * found", through the listeners the chain registers.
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
    private final List<Layer1ApiDataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<Layer1ApiTradingListener> tradingListeners = new CopyOnWriteArrayList<>();
    /**
     * The platforms logged in to: those whose data is made locally and the external modules.
     */
    private final Map<ProviderType, PlatformConnection> platforms = new ConcurrentHashMap<>();
    /**
     * Held while a ProviderSelectorMessage and the event it names go up, so that an event of a
     * platform on another thread can't come between them and be taken for that platform's.
     */
    private final Object selectorLock = new Object();
    /**
     * The chain's current-time requests, which the platforms answer: they are sent to the platforms
     * logged in to and to those logged in to later.
     */
    private final Set<Layer1ApiRequestCurrentTimeEvents> timeRequests = ConcurrentHashMap.newKeySet();

    /**
     * The connection of one platform. Its admin events go up after a ProviderSelectorMessage, so
     * the chain knows which platform they are about, and the aliases it adds and the orders it
     * reports are kept to route requests about them back to it.
     */
    private class PlatformConnection extends Layer1ApiRelay {
        private final ProviderType providerType;
        private final Set<String> aliases = ConcurrentHashMap.newKeySet();
        private final Set<String> orderIds = ConcurrentHashMap.newKeySet();

        PlatformConnection(ProviderType providerType, Layer1ApiProvider platform) {
            super(platform);
            this.providerType = providerType;
            AliasProviderMessage.this.adminListeners.forEach(this::addListener);
            AliasProviderMessage.this.instrumentListeners.forEach(this::addListener);
            AliasProviderMessage.this.dataListeners.forEach(this::addListener);
            AliasProviderMessage.this.tradingListeners.forEach(this::addListener);
        }

        @Override
        public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
            orderIds.add(orderInfoUpdate.orderId);
            super.onOrderUpdated(orderInfoUpdate);
        }

        @Override
        public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
            aliases.add(alias);
            super.onInstrumentAdded(alias, instrumentInfo);
        }

        @Override
        public void onInstrumentRemoved(String alias) {
            aliases.remove(alias);
            super.onInstrumentRemoved(alias);
        }

        @Override
        public void onLoginFailed(LoginFailedReason reason, String message) {
            boolean removed = platforms.remove(providerType, this);
            sendSelected(() -> super.onLoginFailed(reason, message));
            if (removed) {
                close();
            }
        }

        @Override
        public void onLoginSuccessful() {
            sendSelected(() -> super.onLoginSuccessful());
        }

        @Override
        public void onConnectionLost(DisconnectionReason reason, String message) {
            sendSelected(() -> super.onConnectionLost(reason, message));
        }

        @Override
        public void onConnectionRestored() {
            sendSelected(() -> super.onConnectionRestored());
        }

        @Override
        public void onUserMessage(Object data) {
            sendSelected(() -> super.onUserMessage(data));
        }

        private void sendSelected(Runnable event) {
            synchronized (selectorLock) {
                super.onUserMessage(new ProviderSelectorMessage(providerType));
                event.run();
            }
        }
    }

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
        dataListeners.add(listener);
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
        tradingListeners.add(listener);
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
        adminListeners.add(listener);
    }

    /**
     * A LoginRequest with data goes to the platform's connection, created on first login; without
     * data it logs the platform out. An action runs on the platform's connection. For a platform
     * that has no connection here, a login or action is refused.
     */
    @Override
    public void login(LoginData loginData) {
        ProviderType providerType;
        if (loginData instanceof ProviderAction) {
            providerType = ((ProviderAction) loginData).providerType;
        } else {
            LoginRequest request = (LoginRequest) loginData;
            providerType = request.providerType;
            PlatformConnection connection = platforms.get(providerType);
            if (request.loginData == null) {
                if (connection != null) {
                    platforms.remove(providerType).close();
                    return;
                }
                Log.info("Logout from " + providerType + ": not connected");
                return;
            }
            if (connection == null) {
                Layer1ApiProvider platform = createPlatform(providerType);
                if (platform != null) {
                    connection = new PlatformConnection(providerType, platform);
                    timeRequests.forEach(connection::sendUserMessage);
                    platforms.put(providerType, connection);
                }
            }
            if (connection != null) {
                connection.login(request.loginData);
                return;
            }
        }
        if (loginData instanceof ProviderAction && platforms.containsKey(providerType)) {
            ((ProviderAction) loginData).action.accept(platforms.get(providerType));
            return;
        }
        Log.info("Login to " + providerType + " refused: no connection to the platform");
        synchronized (selectorLock) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                // Tells the chain which platform the failure is about.
                listener.onUserMessage(new ProviderSelectorMessage(providerType));
                listener.onLoginFailed(LoginFailedReason.FATAL,
                        "Connection to " + providerType + " is not available in this installation");
            }
        }
    }

    /**
     * RANDOM and VE data is made locally; an external type is served by the live module loaded
     * for it from the modules folder. Other platforms are outside this program: null.
     */
    private static Layer1ApiProvider createPlatform(ProviderType providerType) {
        if (providerType == ProviderType.RANDOM || providerType == ProviderType.VE) {
            return new GeneratedDataProvider(providerType);
        }
        for (int i = 0; i < liveModules.size(); i++) {
            if (ProviderType.getExternalByIndex(i) == providerType) {
                try {
                    return (Layer1ApiProvider) liveModules.get(i).moduleClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Log.error("Failed to create the live module for " + providerType, e);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        PlatformConnection connection = platforms.get(resolveProvider(subscribeInfo.type));
        if (connection != null) {
            connection.subscribe(subscribeInfo);
            return;
        }
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentNotFound(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type);
        }
    }

    @Override
    public void unsubscribe(String alias) {
        ProviderType type = findPlatform(alias);
        if (type != null) {
            platforms.get(type).unsubscribe(alias);
            return;
        }
        Log.info("Unsubscribe from " + alias + ": not subscribed");
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        ProviderType type = orderSendParameters instanceof SimpleOrderSendParameters
                ? findPlatform(((SimpleOrderSendParameters) orderSendParameters).alias) : null;
        if (type == null) {
            throw new IllegalStateException("No platform connection to send the order to");
        }
        platforms.get(type).sendOrder(orderSendParameters);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        for (PlatformConnection connection : platforms.values()) {
            if (connection.orderIds.contains(orderUpdateParameters.orderId)) {
                connection.updateOrder(orderUpdateParameters);
                return;
            }
        }
        throw new IllegalStateException("No platform connection to update the order on");
    }

    /**
     * Answers the requests above from the locally made platforms. An alias none of them serves
     * resolves to UNKNOWN and feature requests to null; current-time requests go to the platforms;
     * other messages find no receiver.
     */
    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof Layer1ApiRequestCurrentTimeEvents) {
            Layer1ApiRequestCurrentTimeEvents request = (Layer1ApiRequestCurrentTimeEvents) data;
            ReplayEventDispatcher.register(timeRequests, request);
            platforms.values().forEach(connection -> connection.sendUserMessage(request));
            return null;
        }
        if (data instanceof ProviderTypeRequest) {
            ProviderType type = findPlatform(((ProviderTypeRequest) data).alias);
            return type == null ? ProviderType.UNKNOWN : type;
        }
        if (data instanceof FeaturesByType) {
            PlatformConnection connection = platforms.get(((FeaturesByType) data).providerType);
            return connection == null ? null : connection.getSupportedFeatures();
        }
        if (data instanceof FeaturesByAlias) {
            ProviderType type = findPlatform(((FeaturesByAlias) data).alias);
            return type == null ? null : platforms.get(type).getSupportedFeatures();
        }
        return null;
    }

    private ProviderType findPlatform(String alias) {
        for (PlatformConnection connection : platforms.values()) {
            if (connection.aliases.contains(alias)) {
                return connection.providerType;
            }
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

    /**
     * The data clock of the platforms logged in to (the latest of them), so a time tick is seen at
     * its own time; the wall clock while none is.
     */
    @Override
    public long getCurrentTime() {
        return platforms.values().stream().mapToLong(PlatformConnection::getCurrentTime).max()
                .orElse(System.currentTimeMillis() * 1_000_000L);
    }

    @Override
    public String getSource() {
        return "Multiple platforms";
    }

    @Override
    public void close() {
        platforms.values().forEach(PlatformConnection::close);
        platforms.clear();
        adminListeners.clear();
        instrumentListeners.clear();
    }
}
