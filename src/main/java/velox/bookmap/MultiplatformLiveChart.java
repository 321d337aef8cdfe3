/*
 * Multiplatform live chart that keeps several trading-platform connections open at once, one per
 * provider type, and presents them to the chart base class as if they were a single connection.
 * Connection state lives in three concurrent collections (connecting, connected, lost), each keyed
 * by provider type. connect, restoreConnections and the login and connection callbacks move
 * entries between them. After each change, notifyChartsOfNotes turns the combined state into one
 * lost, restored or login-successful signal for the base class, and notifyConnectionsChanged
 * refreshes the UI. Login failures are handled one at a time on a single-thread executor, which
 * may show dialogs and then reconnect through connectById, findConnection and connect.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.UserPasswordAccountLoginData;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.common.Utils;
import velox.config.beans.SingleTimeNotificationSettings;
import velox.config.beans.TradeControlPanelSettings;
import velox.config.beans.tradingplatformconnections.ConnectionUniqueId;
import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

/**
 * Routes every request through the provider chain built in the constructor and uses the inherited
 * providerType field as the provider that the current callback refers to.
 */
public class MultiplatformLiveChart extends LiveChart implements ConnectionsDialog.LockedConnectionSource {


    /**
     * Status of one provider for the tooltip; tradingVia is the provider that this one trades
     * through, or null when there is none.
     */
    public static class ProviderStatus {
        /**
         * Fixed when the object is built; getConnectionStatuses creates a new status for every
         * query.
         */
        public final ConnectionState state;
        /**
         * Not final, unlike state, so it can be reassigned after construction.
         */
        public ProviderType tradingVia;


        public ProviderStatus(ConnectionState state, ProviderType tradingVia) {
            this.state = state;
            this.tradingVia = tradingVia;
        }
    }

    /**
     * The three states that getConnectionStatuses reports; each constant overrides toString to
     * give the label shown in the non-plain tooltip.
     */
    public enum ConnectionState {

        CONNECTED {
            @Override
            public String toString() {
                return "Connected";
            }
        },
        CONNECTING {
            @Override
            public String toString() {
                return "Connecting...";
            }
        },
        CONNECTION_LOST {
            @Override
            public String toString() {
                return "Connection lost. Restoring...";
            }
        };
    }

    /**
     * Builds the HTML tooltip text for the connection indicator from a sorted status map.
     */
    public static class ConnectionTooltips {

        /**
         * Entries appear in the map's key order, separated by "/" in plain mode and "<br/>"
         * otherwise. For example, with CQG connected and RITHMIC connecting in plain mode the
         * result is "<html>", CQG's short name, "/", then RITHMIC's short name inside a coloured
         * span, then "</html>". The html wrapper is added in both modes.
         */
        public static String buildTooltip(SortedMap<ProviderType, ProviderStatus> connectionStatuses, boolean plainText) {
            boolean isFirst = true;
            StringBuilder res = new StringBuilder();
            res.append("<html>");

            for (final Map.Entry<ProviderType, ProviderStatus> type : connectionStatuses.entrySet()) {
                String providerName = plainText ? type.getKey().getShortName() : type.getKey().toString();
                ProviderStatus status = type.getValue();

                // The trading-via suffix is added only when the via provider is itself present in
                // the map and CONNECTED; otherwise tradingVia is an empty string.
                String tradingVia = status.tradingVia != null && connectionStatuses.get(status.tradingVia) != null && ConnectionState.CONNECTED == connectionStatuses.get(status.tradingVia).state
                        ? plainText ? "(" + status.tradingVia.getShortName() + ")"
                        : "(trading via " + status.tradingVia.toString() + ")"
                        : "";
                // Only states other than CONNECTED get a coloured span, so the CONNECTED colour is
                // never written by this loop.
                String color = stateColor(status.state);
                if (isFirst) {
                    isFirst = false;
                } else {
                    res.append(plainText ? "/" : "<br/>");
                }
                // Opens the span here and closes it below, after the state label, so the name,
                // suffix and label all share the colour.
                if (status.state != ConnectionState.CONNECTED) {
                    res.append("<span style=\"color:").append(color).append("\";>");
                }
                res.append(providerName);
                if (status.tradingVia != null) {
                    res.append(tradingVia);
                }
                // Plain mode omits the state label; there, colour alone shows the state.
                if (!plainText) {
                    res.append(" - ").append(status.state.toString());
                }
                if (status.state != ConnectionState.CONNECTED) {
                    res.append("</span>");
                }
            }
            res.append("</html>");
            return res.toString();
        }

        /**
         * Maps a state to a hex colour string; CONNECTED uses the default foreground of a fresh
         * JLabel, so it follows the current look and feel.
         */
        private static String stateColor(ConnectionState state) {
            switch (state) {
                case CONNECTED:
                    return Utils.toHex(new JLabel().getForeground());
                case CONNECTING:
                    return "#FFFF00";
                case CONNECTION_LOST:
                    return "#FF0000";
                default:
                    return null;
            }
        }
    }

    /**
     * Provider types with a login in progress, each mapped to the connection being tried; because
     * the key is the type, only one connection per provider can be pending.
     */
    private Map<ProviderType, ConnectionUniqueId> connectingProviders = new ConcurrentHashMap<>();
    /**
     * Provider types that have logged in. An entry stays here while its connection is lost, so
     * lost providers still count as connected for features and menus.
     */
    private Map<ProviderType, ConnectionUniqueId> connectedProviders = new ConcurrentHashMap<>();
    /**
     * Provider types whose connection dropped without a fatal reason and is expected to be
     * restored.
     */
    private Set<ProviderType> lostProviders = Collections.newSetFromMap(new ConcurrentHashMap<ProviderType, Boolean>());
    /**
     * True while the base class has been told the connection is lost; notifyChartsOfNotes flips it
     * in both directions.
     */
    private boolean reconnecting = false;
    /**
     * Starts true, so the chart counts as not ready until restoreConnections has run once.
     */
    private boolean restoringWorkspace = true;
    /**
     * Single thread, so login-failure dialogs and the reconnects they trigger run one after
     * another.
     */
    private ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by the first successful login and cleared by markNotInitialized; the base login-success
     * signal is sent only while it is true.
     */
    private boolean loginCompleted = false;
    /**
     * Never changes in this class, so the login-success condition in notifyChartsOfNotes never
     * blocks on it here.
     */
    private boolean loginSuppressed = false;
    /**
     * Set once an XTRADER login succeeds; after that connect refuses new XTRADER connections.
     */
    private boolean xTraderRestartNeeded = false;

    /**
     * Provider types with a subscription request awaiting a reply; drives the subscribing
     * indicator through updateSubscriptionState.
     */
    private final Set<ProviderType> pendingSubscriptions = Collections.newSetFromMap(new ConcurrentHashMap<ProviderType, Boolean>());

    /**
     * New trading passwords given at connect time, held until that connection logs in and then
     * written into the saved credentials.
     */
    private final Map<ConnectionUniqueId, String> pendingPasswords = new ConcurrentHashMap<ConnectionUniqueId, String>();
    /**
     * Passwords requested through the password-change menu item, per provider, read back when a
     * TradingPasswordResult arrives.
     */
    private final Map<ProviderType, String> newTradingPasswords = new ConcurrentHashMap<>();

    /**
     * Reads the subscription limit from the unwrapped alias provider, captured before provider is
     * replaced by the injector wrapper.
     */
    private final Supplier<Integer> subscriptionLimitSupplier;

    /**
     * Filters saved connections before anything reads them, then builds the provider chain and
     * calls initialize only after provider holds its final value.
     */
    public MultiplatformLiveChart() {
        connectionType = ConnectionType.DEFAULT;
        filterConnectionSettings();

        AliasProviderMessage aliasProvider = new AliasProviderMessage();
        subscriptionLimitSupplier = aliasProvider::getSubscriptionLimit;

        provider = aliasProvider;
        // The cross-trade manager gets the alias provider itself, not the wrapper that follows.
        CrossTradeManager.getInstance().setApiProvider(provider);
        // Requests the chart sends to itself (InjectionMessageBase) come back up from here, as in
        // replay.
        provider = new UserMessageInjector(provider);
        initialize();
    }

    /**
     * Rejects subscriptions for providers that are not connected, except NINJA, and enforces the
     * crypto instrument limit before sending the request.
     */
    @Override
    public void subscribe(SubscribeInfo info) {

        // The info type string can carry provider details; resolveProvider reduces it to the
        // provider type used as the map key.
        ProviderType providerType = AliasProviderMessage.resolveProvider(info.type);

        if (ProviderType.NINJA != providerType && !connectedProviders.containsKey(providerType)) {
            systemTextSink.showMessage(providerType, "Connection to " + providerType + " not established, cancelling subscription to " + info.symbol);
            return;
        }
        boolean canAdd = true;

        if (providerType.isCrypto()) {
            // Counts current instruments whose type resolves to any crypto provider. For example,
            // with a limit of 3 and three crypto instruments open, 3 < 3 fails and the limit
            // message is shown instead.
            long instrumentCount = instruments.values().stream().map(instrument -> instrument.type).map(AliasProviderMessage::resolveProvider)
                    .filter(ProviderType::isCrypto).count();
            canAdd = canAdd && (instrumentCount < FeatureFlags.maxCryptoInstruments);
        }

        if (canAdd) {
            // Marks the provider before the request goes out, so a fast reply cannot clear the
            // flag before it is set.
            pendingSubscriptions.add(providerType);
            updateSubscriptionState();
            provider.subscribe(info);
        } else {
            Utils.showLimitMessage(host, FeatureFlags.maxCryptoInstruments);
        }
    }

    /**
     * Clears the pending flag for the provider, then registers the instrument with the dialog,
     * registry and cross-trade manager before the base class handles it.
     */
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        ProviderType providerType = AliasProviderMessage.resolveProvider(instrumentInfo.type);
        // The flag is per provider, not per request: if two subscriptions to one provider are
        // pending, the first reply clears the indicator.
        pendingSubscriptions.remove(providerType);
        updateSubscriptionState();
        SubscribeDialog.addSubscription(instrumentInfo);
        InstrumentRegistry.getInstance().register(providerType, alias, instrumentInfo);
        CrossTradeManager.getInstance().refreshInstruments();
        DiagnosticsLogs.recordKeyEvent(StatisticKey.INSTRUMENT_SUBSCRIBE, instrumentInfo.toString());
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    /**
     * Same pending-flag handling as a successful add, then reports the lookup failure and drops
     * the dialog's subscription group for the symbol.
     */
    public void onInstrumentNotFound(String symbol, String exchange, String type) {

        ProviderType providerType = AliasProviderMessage.resolveProvider(type);
        pendingSubscriptions.remove(providerType);
        updateSubscriptionState();
        showInstrumentIssue("Instrument with following details not found:", symbol, exchange, type);
        SubscribeDialog.removeSubscriptionGroup(symbol, providerType);
    }

    /**
     * Clears the pending flag and reports the duplicate, but keeps the dialog's subscription
     * group, unlike the not-found case.
     */
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {

        ProviderType providerType = AliasProviderMessage.resolveProvider(type);
        pendingSubscriptions.remove(providerType);
        updateSubscriptionState();
        showInstrumentIssue("Already subscribed to instrument with following details:", symbol, exchange, type);
    }

    /**
     * Builds a multi-line message; exchange and type lines are left out when null, empty or the
     * literal text "null".
     */
    private void showInstrumentIssue(String startMessage, String symbol, String exchange, String type) {

        ProviderType providerType = AliasProviderMessage.resolveProvider(type);
        String instrumentType = AliasProviderMessage.resolveInstrumentType(type);

        StringBuilder sb = new StringBuilder();
        sb.append(startMessage).append("\nSymbol: ").append(symbol);
        if (exchange != null && !exchange.equals("null") && !exchange.isEmpty()) {
            sb.append("\nExchange: " + exchange);
        }
        if (instrumentType != null && !instrumentType.equals("null") && !instrumentType.isEmpty()) {
            sb.append("\nType: " + instrumentType);
        }
        sb.append("\nPlatform: " + providerType);
        // A null provider argument is passed, unlike the per-provider messages elsewhere.
        systemTextSink.showMessage(null, sb.toString());
    }

    @Override
    public String getStatusText() {
        return "Multiplatform";
    }

    /**
     * One menu item per saved connection, sorted by name through a TreeMap. Each item reads the
     * live connection maps every time it is asked, so it needs no refresh after connections
     * change.
     */
    public List<ChartActions.ItemState> getItemStates() {

        Map<String, TradingPlatformConnection> connections = SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings().getTradingPlatformConnections();

        return new TreeMap<String, TradingPlatformConnection>(connections).entrySet().stream().map(eTpc -> {

            final String srcName = eTpc.getKey();
            TradingPlatformConnection connection = eTpc.getValue();

            // Identity used to compare this saved connection with entries in the connection maps.
            final ConnectionUniqueId id = new ConnectionUniqueId(connection);

            return new ChartActions.ItemState() {
                // Checked item means this exact connection, not just its provider type, is
                // connected.
                @Override
                public boolean isSelected() {
                    return connectedProviders.containsValue(id);
                }

                // Hides other connections of a provider type that is already connected or
                // connecting, since the maps hold one connection per type. When anything is active
                // (index above 0), connections of other types show only if a multi-connection flag
                // is on.
                @Override
                public boolean isVisible() {
                    boolean isInConnected = connectedProviders.containsKey(id.getProviderType());
                    boolean isInConnecting = connectingProviders.containsKey(id.getProviderType());

                    if (connectedProviders.containsValue(id)) {
                        return true;
                    } else if (isInConnected || isInConnecting) {
                        return false;
                    } else if (getIndex() > 0) {
                        return FeatureFlags.multiConnectionEnabled || FeatureFlags.multiConnectionTrial;
                    }
                    return true;
                }

                @Override
                public String getLabel() {
                    return srcName;
                }

                // Toggles: a selected item is disconnected through isTradeStation, an unselected
                // one starts a new connection.
                @Override
                public void refreshState() {
                    if (isSelected()) {
                        isTradeStation(connection.getProviderType());
                    } else {
                        connect(connection, false, null);
                    }
                }

                // Enables the password-change action only for a connected CEDRO connection with a
                // trading username.
                @Override
                public boolean isEnabled() {
                    return isSelected()
                            && connection.getProviderType() == ProviderType.CEDRO
                            && !ObjectUtils.firstNonNull(connection.getTradingCredentials().getUsername(), "").isEmpty();
                }

                // Repeats the password dialog until cancel, or until two matching non-empty
                // entries are given; a mismatch or empty entry changes the prompt and shows the
                // dialog again.
                @Override
                public void selectItem() {
                    String topText = "Please enter new trading password:";
                    boolean cancelled = false;
                    velox.common.DialogChoice dialogChoice = null;
                    PasswordPanel pp = null;
                    while (!cancelled) {
                        pp = new PasswordPanel(topText);
                        dialogChoice = Utils.showOptionDialog(host.getFrame(), "Password change", pp,
                                3, 0,
                                new velox.common.DialogChoice[]{velox.common.DialogChoice.CHANGE, velox.common.DialogChoice.CANCEL},
                                velox.common.DialogChoice.CANCEL);
                        if (dialogChoice == velox.common.DialogChoice.CANCEL) {
                            cancelled = true;
                        } else if (!pp.passwordsMatch()) {
                            topText = "<html>Passwords do not match, please try again</html>";
                        } else if (pp.getPassword().isEmpty()) {
                            topText = "<html>Passwords can not be empty, please try again</html>";
                        } else {
                            cancelled = true;
                        }
                    }
                    // Cancel leaves dialogChoice at CANCEL and nothing is sent.
                    if (dialogChoice == velox.common.DialogChoice.CHANGE) {
                        String newTradingPassword = pp.getPassword();
                        // The change request goes through login with a provider action that sends
                        // the new password as a user message to that provider only.
                        final AliasProviderMessage.ProviderAction action = new AliasProviderMessage.ProviderAction(connection.getProviderType(), messaging -> messaging.sendUserMessage(new TradingPasswordMessage(newTradingPassword)));
                        // Stored before sending so onUserMessage can find it when the result comes
                        // back.
                        newTradingPasswords.put(connection.getProviderType(), newTradingPassword);
                        provider.login(action);
                    }
                }

                // Counts every connected and connecting provider, not the item's position in the
                // list.
                @Override
                public int getIndex() {
                    return connectedProviders.size() + connectingProviders.size();
                }
            };

        }).collect(Collectors.toList());
    }

    /**
     * Handles trading-password results here; every other user message goes to the base class.
     */
    @Override
    public void onUserMessage(Object data) {
        if (data instanceof TradingPasswordResult) {

            TradingPasswordResult result = (TradingPasswordResult) data;
            if (result.success) {
                systemTextSink.showMessage(providerType, "Trading password changed succefully");
                // On success the password stored by selectItem is written into the connected
                // connection's saved trading credentials.
                String newPassword = newTradingPasswords.get(providerType);
                ConnectionUniqueId id = connectedProviders.get(providerType);
                updatePassword(id, newPassword);
            } else {
                // Failure text gets a reason line only when the result carries one.
                String reason = result.reason == null ? "" : " Reason:\n" + result.reason;
                systemTextSink.showMessage(providerType, "Trading password change failed." + reason);
            }
        } else {
            super.onUserMessage(data);
        }
    }

    /**
     * Moves the provider's connection from connecting to connected, marks it active in the
     * workspace and applies any new password stored at connect time.
     */
    @Override
    public void onLoginSuccessful() {
        Log.info("Multiplatform: onLoginSuccessful " + providerType);
        DiagnosticsLogs.recordKeyEvent(StatisticKey.PLATFORM_CONNECT, providerType.getProgrammaticName());

        ConnectionUniqueId id = null;
        // A null providerType leaves id null, so no state moves and only the flags and
        // notifications below run.
        if (providerType != null) {
            id = connectingProviders.remove(providerType);
        }
        // From here on connect refuses XTRADER until restart.
        if (providerType == ProviderType.XTRADER) {
            xTraderRestartNeeded = true;
        }

        if (id != null) {
            connectedProviders.put(providerType, id);
            setActiveConnection(id, true);
            // Consumes the pending password so it is applied once; a null value makes
            // updatePassword do nothing.
            updatePassword(id, pendingPasswords.remove(id));
        }
        loginCompleted = true;

        // The chart-level state is re-evaluated only once no other login is still in progress.
        if (connectingProviders.isEmpty()) {
            notifyChartsOfNotes(false);
        }
        notifyConnectionsChanged();
        // Chart refresh runs later on the Swing event thread.
        SwingUtilities.invokeLater(() -> refreshAllCharts());
    }

    /**
     * Writes a changed password into the saved connection's trading credentials; a missing
     * connection becomes an unchecked exception.
     */
    private void updatePassword(ConnectionUniqueId id, String newPassword) {
        if (newPassword != null) {
            try {
                TradingPlatformConnection connection = findConnection(id);
                connection.getTradingCredentials().setPassword(newPassword);
            } catch (ReplayException e) {
                throw new RuntimeException("Failed to update changed password for trading credentials", e);
            }
        }
    }

    /**
     * Turns per-provider state into one signal for the base class. While reconnecting, connection
     * restored is sent only when nothing is lost or connecting, the workspace restore is done and
     * at least one provider is connected. When not reconnecting, any lost or connecting provider,
     * no connected provider, or a running restore makes it send connection lost.
     */
    private void notifyChartsOfNotes(boolean lostWasJustAdded) {
        if (reconnecting) {
            if (lostProviders.isEmpty() && connectingProviders.isEmpty() && !restoringWorkspace) {
                if (connectedProviders.size() > 0) {
                    reconnecting = false;
                    super.onConnectionRestored();
                }
            }
        } else {
            if (!lostProviders.isEmpty() || !connectingProviders.isEmpty() || connectedProviders.isEmpty() || restoringWorkspace) {
                reconnecting = true;
                // lostWasJustAdded picks the message: a real drop reports NO_INTERNET, while a
                // connect in progress reports UNKNOWN with an explanatory comment.
                if (lostWasJustAdded) {
                    super.onConnectionLost(DisconnectionReason.NO_INTERNET, "One of connections is broken");
                } else {
                    super.onConnectionLost(DisconnectionReason.UNKNOWN, "(This is a fake message to indicate that we are in process of connecting to a platform)");
                }
            }
        }

        // Login success is sent on every call that leaves the chart settled with a completed login
        // and no pending connects, not just once.
        if (!reconnecting && loginCompleted && !loginSuppressed && connectingProviders.isEmpty()) {
            super.onLoginSuccessful();
        }
    }

    /**
     * Shows the subscribing indicator while any provider has a request pending; host must be a
     * SubscribePanel.
     */
    private void updateSubscriptionState() {
        ((SubscribePanel) host).setSubscribing(!pendingSubscriptions.isEmpty());
    }

    /**
     * Clears the provider's lost mark; notifyChartsOfNotes sends restored only if nothing else is
     * lost or connecting.
     */
    @Override
    public void onConnectionRestored() {
        Log.warn("Underlying connection restored(" + providerType + ")");

        lostProviders.remove(providerType);
        notifyChartsOfNotes(true);
        notifyConnectionsChanged();
    }

    /**
     * Non-fatal drops keep the provider connected and mark it lost to wait for restoration. FATAL
     * and SIMULTANEOUS_LOGIN drops are reported to the base class with a composed message, and
     * then the provider is torn down.
     */
    @Override
    public void onConnectionLost(DisconnectionReason reason, String comment) {
        Log.warn("Underlying connection lost(" + providerType + "):" + reason + ", " + comment);
        // Any pending subscription for the provider can no longer complete, so its flag is cleared
        // in both branches.
        pendingSubscriptions.remove(providerType);
        updateSubscriptionState();
        if (reason != DisconnectionReason.FATAL && reason != DisconnectionReason.SIMULTANEOUS_LOGIN) {
            lostProviders.add(providerType);
            notifyChartsOfNotes(true);
            notifyConnectionsChanged();
        } else {
            // The base class gets this drop as its own connection-lost event, with a message built
            // from the provider, reason and comment.
            host.setActive(false);

            systemTextSink.showMessage(providerType, providerType + " connection lost. Reconnecting...");
            if (reason == DisconnectionReason.SIMULTANEOUS_LOGIN) {
                comment = "Simultaneous login";
            }
            super.onConnectionLost(reason, providerType + " connection closed because of the following reason:\n" + comment + "\n\n" + "You can try initiating it again.");

            // Sends the provider a login request with no login data and removes it from every
            // state collection.
            isTradeStation(providerType);
        }
    }

    /**
     * Removes the failed connection from connecting, or from connected if it was not pending,
     * clears its workspace active mark and queues the failure handling.
     */
    @Override
    public void onLoginFailed(LoginFailedReason reason, String comment) {
        Log.info("Multiplatform: onLoginFailed " + providerType);
        // A failure can arrive for a connection that had already logged in, so connected is
        // checked next.
        ConnectionUniqueId id = connectingProviders.remove(providerType);
        if (id == null) {
            id = connectedProviders.remove(providerType);
        }
        setActiveConnection(id, false);

        // Same gate as in onLoginSuccessful: the chart-level state is re-evaluated only once no
        // other login is pending.
        if (connectingProviders.isEmpty()) {
            notifyChartsOfNotes(false);
        }

        final ConnectionUniqueId failedId = id;

        // Without an id nothing can be reconnected, so no handling is queued.
        if (failedId != null) {
            loginExecutor.submit(() -> {
                handleLoginFailure(reason, comment, failedId);
            });
        }
        notifyConnectionsChanged();
    }

    /**
     * Runs on the login executor. It builds a message from the reason, then either asks to drop
     * another session, asks for a new trading password, reconnects at once, offers a reconnect
     * dialog or just shows the message. Any path that reconnects goes through connectById.
     */
    public void handleLoginFailure(LoginFailedReason reason, String comment, ConnectionUniqueId id) {
        String message;
        boolean showDialogWhenNoCreds = false;
        boolean reenterCredentials = false;
        boolean dropOtherConn = false;
        boolean pwNeedsChange = false;
        boolean newPwComplained = false;

        if (comment == null) {
            message = "";
        } else {
            message = "\nReason: " + comment;
        }

        // Reasons not listed, and REENTER_CREDENTIALS, SIMULTANEOUS_CONNECTION_KICKABLE and the
        // password reasons, add no leading text; those cases use flags instead.
        switch (reason) {
        case NO_INTERNET_CONNECTION:
            message = "Please check your internet connection." + message;
            showDialogWhenNoCreds = true;
            break;
        case NO_LOCAL_CONNECTION:
            message = "Connection failed." + message;
            showDialogWhenNoCreds = true;
            break;
        case WRONG_CREDENTIALS:
            message = "Invalid credentials. Please edit credentials and try again." + message;
            break;
        case REENTER_CREDENTIALS:
            reenterCredentials = true;
            break;
        case SIMULTANEOUS_CONNECTION_KICKABLE:
            dropOtherConn = true;
            break;
        case TRADING_PASSWORD_EXPIRED:
            pwNeedsChange = true;
            break;
        case NEW_TRADING_PASSWORD_FAILED:
            newPwComplained = true;
            pwNeedsChange = true;
            break;
        case UNKNOWN:
            message = "Login failed." + message;
            showDialogWhenNoCreds = true;
            break;
        case FATAL:
            message = "Fatal error. Connection was terminated." + message;
            break;
        default:
            break;
        }
        // For example, WRONG_CREDENTIALS for CQG with comment "x" gives "CQG connection issue", a
        // blank line, the invalid-credentials text and "Reason: x", which is shown through
        // systemTextSink.
        if (!pwNeedsChange) {
            message = id.getProviderType() + " connection issue\n\n" + message;
        }

        try {
            // Dropping the other session reconnects with forceReconnection set, which is passed
            // into the login data for providers whose login data takes it.
            if (dropOtherConn) {
                velox.common.DialogChoice choice = Utils.showOptionDialog(host.getFrame(), "Account connections limit exceeded", "Do you want to drop another session?", 3,
                        0, new velox.common.DialogChoice[]{velox.common.DialogChoice.DROP_SESSION, velox.common.DialogChoice.KEEP_SESSION},
                        velox.common.DialogChoice.DROP_SESSION);
                Object request = null;
                if (choice == velox.common.DialogChoice.DROP_SESSION) {
                    connectById(id, true, null);
                }
            } else if (pwNeedsChange) {

                // For NEW_TRADING_PASSWORD_FAILED the prompt says the last password was refused.
                // message is added without a provider prefix because pwNeedsChange skipped it.
                String topText = (newPwComplained ? "Previously entered password was not accepted\n(does not match security requirements?)"
                        : "Trading password must be changed") + message;
                boolean cancelled = false;
                velox.common.DialogChoice dialogChoice = null;
                PasswordPanel pp = null;

                // The dialog shows HTML, so newlines are turned into line breaks.
                topText = "<html>" + topText.replace("\n", "<br>") + "</html>";
                // Same retry loop as the menu password change: it ends on CLOSE or on two matching
                // non-empty entries.
                while (!cancelled) {
                    pp = new PasswordPanel(topText);
                    dialogChoice = Utils.showOptionDialog(host.getFrame(), "Password must be changed", pp,
                            3, 0,
                            new velox.common.DialogChoice[]{velox.common.DialogChoice.SET_PASSWORD, velox.common.DialogChoice.CLOSE},
                            velox.common.DialogChoice.CLOSE);
                    if (dialogChoice == velox.common.DialogChoice.CLOSE) {
                        cancelled = true;
                    } else if (!pp.passwordsMatch()) {
                        topText = "<html>Passwords do not match, please try again</html>";
                    } else if (pp.getPassword().isEmpty()) {
                        topText = "<html>Passwords can not be empty, please try again</html>";
                    } else {
                        cancelled = true;
                    }
                }
                // The new password goes to connect, which stores it in pendingPasswords and, for
                // CEDRO, also puts it into the trading login data.
                if (dialogChoice == velox.common.DialogChoice.SET_PASSWORD) {
                    connectById(id, false, pp.getPassword());
                }
            } else if (reenterCredentials) {
                // Reconnects straight away with the stored settings and no prompt.
                connectById(id, false, null);
            } else if (showDialogWhenNoCreds) {
                // Connection-type failures (no internet, no local connection, unknown) offer a
                // reconnect, with reconnect as the default choice.
                velox.common.DialogChoice reconnect = Utils.showOptionDialog(host.getFrame(), "Connection failed",
                        message, 3, 0, new velox.common.DialogChoice[]{velox.common.DialogChoice.RECONNECT, velox.common.DialogChoice.CANCEL}, velox.common.DialogChoice.RECONNECT);

                if (reconnect == velox.common.DialogChoice.RECONNECT) {
                    connectById(id, false, null);
                }
            } else {
                // WRONG_CREDENTIALS, FATAL and unlisted reasons end with a message only.
                systemTextSink.showMessage(id.getProviderType(), message);
            }
        } catch (ReplayException e) {
            // Reached when findConnection cannot resolve the id to a saved connection.
            systemTextSink.showMessage(id.getProviderType(), "Did not find a connection that was used before.\n"
                    + "Did you change something in connection settings?\n"
                    + "You can reinitiate connection manually.");
        }

    }

    /**
     * Returns the live key view of the connected map, not a copy, so it changes as providers
     * connect and disconnect.
     */
    public Set<ProviderType> getFeedDirectory() {
        return connectedProviders.keySet();
    }

    /**
     * Resolves the id to its saved settings and connects; the lookup failure propagates to the
     * caller.
     */
    private void connectById(ConnectionUniqueId id, boolean forceReconnection, String newPassword) throws ReplayException {
        connect(findConnection(id), forceReconnection, newPassword);
    }

    /**
     * OKCOIN and UNKNOWN are rejected before the search. Otherwise any saved connection that the
     * id matches is returned, and no match throws ReplayException.
     */
    private TradingPlatformConnection findConnection(ConnectionUniqueId id) throws ReplayException {
        if (id.getProviderType() == ProviderType.OKCOIN) {
            throw new ReplayException("Please install the external OKCOIN adapter");
        } else if (id.getProviderType() == ProviderType.UNKNOWN) {
            throw new ReplayException();
        }

        return SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings().getTradingPlatformConnections().values()
                .stream()
                .filter(id::matches)
                .findAny()
                .orElseThrow(ReplayException::new);
    }

    /**
     * Checks agreements and restart rules, records the connection as connecting, builds
     * provider-specific login data and sends it wrapped with the provider type. An early return
     * leaves all state unchanged.
     */
    public void connect(TradingPlatformConnection connection, boolean forceReconnection, String newTradingPassword) {
        if (connection.getProviderType().isDxFeed()) {
            if (!acceptDxFeedAgreements()) {
                JOptionPane.showMessageDialog(host.getFrame(), "You need to accept the license agreement to use dxfeed.", "Connection not established", JOptionPane.WARNING_MESSAGE);
                return;
            }
        } else if (connection.getProviderType() == ProviderType.CQG) {
            if (!acceptCqgAgreement()) {
                JOptionPane.showMessageDialog(host.getFrame(), "You need to accept the license agreement to use CQG.", "Connection not established", JOptionPane.WARNING_MESSAGE);
                return;
            }
        } else if (connection.getProviderType() == ProviderType.XTRADER) {
            if (xTraderRestartNeeded) {
                JOptionPane.showMessageDialog(host.getFrame(), "You have to restart before you can establish TT connection again.", "Connection not established", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // Credentials and settings that may be null are replaced by empty strings, so the login
        // data builders below get no null from them.
        LoginData loginData;
        ProviderType providerType = connection.getProviderType();

        String username = ObjectUtils.firstNonNull(connection.getCredentials().getUsername(), "");
        String password = ObjectUtils.firstNonNull(connection.getCredentials().getPassword(), "");
        String providerSpecific = ObjectUtils.firstNonNull(connection.getConfiguration(), "");

        String tradingUsername = ObjectUtils.firstNonNull(connection.getTradingCredentials().getUsername(), "");
        String tradingPassword = ObjectUtils.firstNonNull(connection.getTradingCredentials().getPassword(), "");
        String gdaxApiSecret = ObjectUtils.firstNonNull(connection.getGdaxSecret(), "");

        int account = connection.getAccountId();
        boolean isDemo = connection.isDemo();

        // Any password left over from an earlier attempt with this connection is dropped before
        // the new one is stored.
        ConnectionUniqueId id = new ConnectionUniqueId(connection);
        pendingPasswords.remove(id);
        // Recording the connection before the login is sent lets notifyChartsOfNotes report a
        // connect in progress and lets the success or failure callback find the id.
        connectingProviders.put(providerType, id);
        notifyChartsOfNotes(false);


        // Stored after the state change and read back in onLoginSuccessful.
        if (newTradingPassword != null) {
            pendingPasswords.put(id, newTradingPassword);
        }

        switch (providerType) {
        case IB:
            loginData = new IbLoginData(connection.getIbHost(), connection.getIbPort(), connection.getIbConnectionId());
            break;
        case CQG:
        case S5:
        case GAIN:
        case IQFEED:
        case TRANSACT:
        case RANDOM:
        case VE:
            // These providers all take the same user, password, demo and force-reconnect data.
            loginData = new UserPasswordDemoLoginData(username, password, isDemo, forceReconnection);
            break;
        case GDAX:
            // The demo flag reaches GDAX only when the sandbox feature flag allows it; otherwise
            // GDAX always logs in live. Settings access is routed to SettingsStore.
            loginData = new GdaxLoginData(username, password, gdaxApiSecret, FeatureFlags.gdaxSandboxAllowed ? isDemo : false, new GdaxLoginData.SettingsAccess() {
                @Override
                public void put(String key, String value) {
                    SettingsStore.putSetting(key, value);
                }


                @Override
                public String get(String key) {
                    return SettingsStore.getSetting(key);
                }
            });
            break;
        case XTRADER:
            // Windows gets the frame's native window handle; other systems pass 0, as
            // getWindowHandle returns.
            long window = getWindowHandle(host.getFrame());
            loginData = new XTraderLoginData(username, password, window);
            break;
        case DXFEED_ICE:
        case DXFEED_CME:
        case DXFEED_INDEXES:
        case DXFEED_INDICATORS:
        case DXFEED:
        case DXDEMO:
            // DXDEMO replaces the saved credentials with the demo username from feature flags, a
            // null password and demo mode.
            if (providerType == ProviderType.DXDEMO) {
                username = FeatureFlags.dxDemoUsername;
                password = null;
                isDemo = true;
            }
            final String dontFuckWithFinalThatCloses = username;
            final String passwordClose = password;
            final boolean isDemoClose = isDemo;
            // The callback object keeps session tokens in SecureKeyStore under a key made of a
            // base key, a dollar sign and the tokenUse constant's name. A null tokenUse shows a
            // license message instead, and the read returns null.
            loginData = new DxFeedLoginData(username, password, isDemo, (FeatureFlags.DxFeedOptions) FeatureFlags.providerOptions.get(providerType),
                    new DxFeedUtils.d() {
                        // Computed once per login from the username, password and demo flag, so
                        // tokens are kept apart per account and mode.
                        private final String baseOsKey = DxFeedUtils.a(dontFuckWithFinalThatCloses, passwordClose, isDemoClose);

                        // Stores the given session token under the key for tokenUse.
                        @Override
                        public void a(String sessionToken, DxFeedUtils.e tokenUse) {
                            if (tokenUse == null) {
                                systemTextSink.showMessage(MultiplatformLiveChart.this.providerType, "Misconfigured license detected (DxFeed permissions). Please contact support team.");
                            } else {
                                SecureKeyStore.setValue(baseOsKey + "$" + tokenUse.name(), sessionToken);
                            }
                        }


                        // Reads the stored token for tokenUse; returns null when tokenUse is null.
                        @Override
                        public String a(DxFeedUtils.e tokenUse) {
                            if (tokenUse == null) {
                                systemTextSink.showMessage(MultiplatformLiveChart.this.providerType, "Misconfigured license detected (DxFeed permissions). Please contact support team.");
                                return null;
                            } else {
                                return SecureKeyStore.getValue(baseOsKey + "$" + tokenUse.name());
                            }
                        }


                        // Clears the stored token by setting its value to null.
                        @Override
                        public void b(DxFeedUtils.e tokenUse) {
                            if (tokenUse == null) {
                                systemTextSink.showMessage(MultiplatformLiveChart.this.providerType, "Misconfigured license detected (DxFeed permissions). Please contact support team.");
                            } else {
                                SecureKeyStore.setValue(baseOsKey + "$" + tokenUse.name(), null);
                            }
                        }
                    },
                    FeatureFlags.regionPermissions.getOrDefault("US", 0) > 0,
                    providerType);
            break;
        case RITHMIC:
            // Rithmic also gets the provider-specific configuration string and a fixed name
            // string.
            loginData = new RithmicLoginData(username, password, providerSpecific, "ExampleTrader");
            break;
        case CEDRO:
            // Without a trading username CEDRO logs in for data only (trading null). A new trading
            // password picks the constructor that takes both the current and the new password.
            UserPasswordAccountLoginData trading = tradingUsername.isEmpty()
                    ? null :
                    newTradingPassword == null
                            ? new UserPasswordAccountLoginData(tradingUsername, tradingPassword, account, forceReconnection)
                            : new UserPasswordAccountLoginData(tradingUsername, tradingPassword, newTradingPassword, account, forceReconnection);

            loginData = new CedroLoginData(new UserPasswordDemoLoginData(username, password, isDemo, forceReconnection), trading);
            break;
        // NINJA uses a marker login object with no credentials.
        case NINJA:
            AliasProviderMessage.NinjaLogin loginSettings = new AliasProviderMessage.NinjaLogin();

            loginData = loginSettings;
            break;
        // External providers use the generic user and password data; any other unhandled type
        // throws.
        default:
            if (providerType.isExternal())
                loginData = new UserPasswordDemoLoginData(username, password, isDemo, forceReconnection);
            else
                throw new RuntimeException(providerType + "  not supported yet");
        }
        // The wrapper carries the provider type so the alias provider can route the login.
        loginData = new AliasProviderMessage.LoginRequest(loginData, providerType);
        provider.login(loginData);

        // After a dxFeed login request, the provider's delay options from feature flags are sent
        // to it.
        if (providerType.isDxFeed()) {
            FeatureFlags.ProviderOptions flags = FeatureFlags.providerOptions.get(providerType);
            provider.sendUserMessage(new InstrumentDelayRequest.Options(flags.delayOptions, providerType));
        }

        notifyConnectionsChanged();
    }

    /**
     * Shows the dxFeed, NASDAQ and NYSE agreements in order, each only until it is accepted once.
     * Declining any one stops the sequence and returns false, but earlier acceptances stay saved.
     */
    private boolean acceptDxFeedAgreements() {
        // With agreements not required no dialog is shown and the connection may proceed.
        if (!AppVersion.agreementsRequired) {
            return true;
        }
        SingleTimeNotificationSettings singleTimeNotificationSettings = SettingsManager.getInstance().getGeneralSettings().getSingleTimeNotificationSettings();
        if (!singleTimeNotificationSettings.isDxAgreementAccepted()) {
            AgreementDialog dialog = new AgreementDialog(
                    host.getFrame(),
                    "UNIFORM DEVEXPERTS SUBSCRIBER ADDENDUM",
                    "resources/DX-license.html");
            dialog.setVisible(true);
            if (!dialog.isAccepted()) {
                return false;
            }
            singleTimeNotificationSettings.setDxAgreementAccepted(true);
        }
        if (!singleTimeNotificationSettings.isNasdaqAgreementAccepted()) {
            AgreementDialog dialog = new AgreementDialog(
                    host.getFrame(),
                    "Online NASDAQ Subscriber Agreement ",
                    "resources/NASDAQ-license.html");
            dialog.setVisible(true);
            if (!dialog.isAccepted()) {
                return false;
            }
            singleTimeNotificationSettings.setNasdaqAgreementAccepted(true);
        }
        if (!singleTimeNotificationSettings.isNyseAgreementAccepted()) {
            AgreementDialog dialog = new AgreementDialog(
                    host.getFrame(),
                    "NYSE ADDENDUM FOR RECEIPT AND USE OF CONSOLIDATED NETWORK A DATA AND OTHER MARKET DATA",
                    "resources/NYSE-license.html");
            dialog.setVisible(true);
            if (!dialog.isAccepted()) {
                return false;
            }
            singleTimeNotificationSettings.setNyseAgreementAccepted(true);
        }
        return true;
    }

    /**
     * Shows the CQG agreement until it is accepted once; the accepted flag is saved in the
     * single-time notification settings.
     */
    private boolean acceptCqgAgreement() {
        SingleTimeNotificationSettings singleTimeNotificationSettings = SettingsManager.getInstance().getGeneralSettings().getSingleTimeNotificationSettings();
        if (!singleTimeNotificationSettings.isCqgAgreementAccepted()) {
            AgreementDialog dialog = new AgreementDialog(
                    host.getFrame(),
                    "CQG API SERVICES AGREEMENT",
                    "resources/CQG-license.html");
            dialog.setVisible(true);
            if (!dialog.isAccepted()) {
                return false;
            }
            singleTimeNotificationSettings.setCqgAgreementAccepted(true);
        }
        return true;
    }

    /**
     * Sends the provider a login request with null login data, then clears all local state for
     * that type.
     */
    public void isTradeStation(ProviderType type) {
        LoginData currentLogin = new AliasProviderMessage.LoginRequest(null, type);

        provider.login(currentLogin);

        // Clears the state locally right away, without waiting for a callback.
        resolveProviderType(type);
    }

    /**
     * Removes the type from every state collection, clears its workspace active mark and pending
     * subscription flag, and re-evaluates the chart state and UI.
     */
    public void resolveProviderType(ProviderType type) {
        ConnectionUniqueId id = connectedProviders.remove(type);
        lostProviders.remove(type);
        connectingProviders.remove(type);
        setActiveConnection(id, false);
        notifyChartsOfNotes(false);
        notifyConnectionsChanged();
        pendingSubscriptions.remove(type);
        updateSubscriptionState();
    }

    /**
     * Returns the native window handle of the frame, read by reflection from its AWT peer on
     * Windows; other systems, and a window without a peer yet, give 0.
     */
    public static long getWindowHandle(Window w) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            return 0L;
        }

        // Reflection lookup failures become unchecked exceptions with a short description.
        try {
            Method getHWnd = Class.forName("sun.awt.windows.WComponentPeer").getMethod("getHWnd");
            Field peer = Component.class.getDeclaredField("peer");
            peer.setAccessible(true);
            Object wpeer = peer.get(w);
            if (wpeer != null)
                return (long) getHWnd.invoke(wpeer);
            return 0L;
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException("sun.awt.windows.WComponentPeer::getPeer not found");
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("can't access sun.awt.windows.WComponentPeer::getPeer");
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("can't access java.awt.Component:peer");
        }
    }

    /**
     * Keeps the workspace's set of active connections in step with logins and logouts;
     * restoreConnections reads this set to reopen them.
     */
    private void setActiveConnection(ConnectionUniqueId id, boolean isActive) {
        Set<ConnectionUniqueId> activeConnections = SettingsManager.getInstance().getWorkspaceSettings().getActiveConnections();
        if (isActive) {
            activeConnections.add(id);
        } else {
            activeConnections.remove(id);
        }
    }

    /**
     * Adding an instrument tab also triggers a full connection restore from the workspace.
     */
    @Override
    public void addInstrument(MainPanel tab) {
        super.addInstrument(tab);
        restoreConnections();
    }

    /**
     * Makes later state checks withhold the base login-success signal until the next successful
     * login.
     */
    public void markNotInitialized() {
        loginCompleted = false;
    }

    /**
     * Brings live connections in line with the workspace's saved active set. It disconnects
     * connections not in the set, connects saved ones that are not connected, and keeps
     * already-connected ones. restoringWorkspace holds the chart in the reconnecting state
     * throughout.
     */
    public void restoreConnections() {
        restoringWorkspace = true;
        notifyChartsOfNotes(false);

        Set<ConnectionUniqueId> savedSet = SettingsManager.getInstance().getWorkspaceSettings().getActiveConnections();
        // The copy is taken before clearing so the loop below can rebuild the live set.
        Set<ConnectionUniqueId> savedCopy = new HashSet<>(savedSet);

        // Each connected id not in the saved set is torn down.
        for (ConnectionUniqueId uniqueId : connectedProviders.values()) {
            if (!savedSet.stream().anyMatch(saveId -> saveId.equals(uniqueId))) {
                isTradeStation(uniqueId.getProviderType());
            }
        }
        // Cleared so the live set holds only connections confirmed below or re-added by
        // onLoginSuccessful.
        savedSet.clear();

        for (ConnectionUniqueId savedConnection : savedCopy) {
            try {
                // True when no connected id equals the saved one, which means a new connection is
                // needed.
                boolean activated = connectedProviders.values().stream().noneMatch(active -> active.equals(savedConnection));
                if (activated) {
                    connectById(savedConnection, false, null);
                } else {
                    // Already connected, so it is put back directly, since no login callback will
                    // add it.
                    savedSet.add(savedConnection);
                }
            } catch (ReplayException ex) {
                // A missing DXDEMO connection is dropped without a message; other types are
                // reported with their username and type.
                if (!savedConnection.getProviderType().equals(ProviderType.DXDEMO)) {
                    systemTextSink.showMessage(savedConnection.getProviderType(), "Connection stored in workspace not found (" + savedConnection.getUsername() + ", " + savedConnection.getProviderType() + ")\n" + (ex.getMessage() == null ? "" : ex.getMessage()));
                }
                SettingsManager managerInstance = SettingsManager.getInstance();
                // Saved subscriptions for the missing provider are removed while holding the lock
                // on the subscriptions list.
                synchronized (managerInstance.getWorkspaceSettings().getSubscriptions()) {
                    managerInstance.getWorkspaceSettings().getSubscriptions().removeIf(s -> {
                        return s.getType() != null && AliasProviderMessage.resolveProvider(s.getType()) == savedConnection.getProviderType();
                    });
                }
            }
        }
        // Clearing the flag and checking again lets restored or login-success signals go out if no
        // connect is pending.
        restoringWorkspace = false;
        notifyChartsOfNotes(false);
    }

    /**
     * Drops saved connections whose provider has no options in the feature flags. For the three
     * dxFeed types it also drops demo entries when demo is not allowed and live entries when live
     * is not allowed.
     */
    public void filterConnectionSettings() {
        Map<String, TradingPlatformConnection> connections = SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings().getTradingPlatformConnections();

        connections.values().removeIf(tpc -> !FeatureFlags.providerOptions.containsKey(tpc.getProviderType()));

        // Missing options make both the live and demo values false, so every connection of that
        // type is removed. For example, with DXFEED demoAllowed false, a saved DXFEED demo
        // connection is removed and a live one stays if liveAllowed is true.
        FeatureFlags.ProviderOptions dxFlags = FeatureFlags.providerOptions.get(ProviderType.DXFEED);
        boolean dxfLive = dxFlags != null && dxFlags.liveAllowed;
        boolean dxfDemo = dxFlags != null && dxFlags.demoAllowed;

        FeatureFlags.ProviderOptions dxcmeFlags = FeatureFlags.providerOptions.get(ProviderType.DXFEED_CME);
        boolean cmeLive = dxcmeFlags != null && dxcmeFlags.liveAllowed;
        boolean cmeDemo = dxcmeFlags != null && dxcmeFlags.demoAllowed;

        FeatureFlags.ProviderOptions dxiceFlags = FeatureFlags.providerOptions.get(ProviderType.DXFEED_ICE);
        boolean iceLive = dxiceFlags != null && dxiceFlags.liveAllowed;
        boolean iceDemo = dxiceFlags != null && dxiceFlags.demoAllowed;

        connections.values().removeIf(tpc -> (tpc.getProviderType() == ProviderType.DXFEED && (tpc.isDemo() ? !dxfDemo : !dxfLive)) || (tpc.getProviderType() == ProviderType.DXFEED_CME && (tpc.isDemo() ? !cmeDemo : !cmeLive)) || (tpc.getProviderType() == ProviderType.DXFEED_ICE && (tpc.isDemo() ? !iceDemo : !iceLive)));
    }

    /**
     * Uses the marketMode flag of the alias's features.
     */
    @Override
    public boolean isProviderConnected(String alias) {
        return getFeatures(alias).marketMode;
    }

    /**
     * Once VersionInfo is initialized, delayed data also disables trading for the alias.
     */
    @Override
    public boolean isProviderEnabled(String alias) {
        if (VersionInfo.initialized) {
            return getFeatures(alias).trading && !getFeatures(alias).isDelayed();
        }
        return getFeatures(alias).trading;
    }

    /**
     * Queries the provider chain by provider type; the reply is cast to a features object and may
     * be null.
     */
    private Layer1ApiProviderSupportedFeatures getSupportedFeatures(ProviderType providerType) {
        AliasProviderMessage.FeaturesByType request = new AliasProviderMessage.FeaturesByType(providerType);

        return (Layer1ApiProviderSupportedFeatures) provider.sendUserMessage(request);
    }

    /**
     * An unknown alias gets an empty default feature set instead of null, with a warning.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getFeatures(String alias) {
        AliasProviderMessage.FeaturesByAlias request = new AliasProviderMessage.FeaturesByAlias(alias);

        Layer1ApiProviderSupportedFeatures response = (Layer1ApiProviderSupportedFeatures) provider.sendUserMessage(request);
        if (response == null) {
            Log.warn("Failed to get supported features - alias does not exist");
            return new Layer1ApiProviderSupportedFeaturesBuilder().build();
        }
        return response;
    }

    /**
     * Same fallback as getFeatures, but for a provider type.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getFeaturesByType(ProviderType type) {
        Layer1ApiProviderSupportedFeatures response = getSupportedFeatures(type);

        if (response == null) {
            Log.warn("Failed to get supported features - provider does not exist");
            return new Layer1ApiProviderSupportedFeaturesBuilder().build();
        }
        return response;
    }

    /**
     * Names of saved connections that match any connected or connecting id. When several names
     * share the same unique id, only the first one met in the map's iteration order is returned.
     */
    @Override
    public Set<String> getLockedConnectionNames() {
        final Map<String, TradingPlatformConnection> connections = SettingsManager.getInstance().getGeneralSettings().getTradingPlatformConnectionSettings().getTradingPlatformConnections();
        Set<ConnectionUniqueId> others = new LinkedHashSet<>();
        others.addAll(connectedProviders.values());
        others.addAll(connectingProviders.values());
        Set<String> result = new HashSet<>();
        Set<ConnectionUniqueId> saved = new HashSet<>();

        for (Map.Entry<String, TradingPlatformConnection> entry : connections.entrySet()) {
            TradingPlatformConnection connection = entry.getValue();
            boolean locked = others.stream().anyMatch(other -> other.matches(connection));
            ConnectionUniqueId unique = new ConnectionUniqueId(connection);
            // saved.add returns false for a repeated unique id, which skips further names for that
            // connection.
            if (locked && saved.add(unique)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * True only when no provider is connecting, lost or connected.
     */
    public boolean hasNoConnections() {
        return connectingProviders.isEmpty() && lostProviders.isEmpty() && connectedProviders.isEmpty();
    }

    /**
     * Refreshes order listeners and rebuilds the menu bar later on the Swing thread. On the
     * calling thread it then tells the host which connected providers report balance support and
     * drops cached provider values for providers that are no longer connected.
     */
    private void notifyConnectionsChanged() {
        SwingUtilities.invokeLater(() -> {
            for (InstrumentTracker i : instruments.values()) {
                if (i.orderListener != null) {
                    i.orderListener.refresh();
                }
            }
            ((SubscribePanel) host).createMenuBar();
        });
        // A provider whose features query returns null counts as not supporting balance.
        Set<ProviderType> typesWithAccinfo = connectedProviders.keySet().stream()
                .filter(provider -> {
                    Layer1ApiProviderSupportedFeatures features = getSupportedFeatures(provider);
                    return features == null ? false : features.isBalanceSupported;
                })
                .collect(Collectors.toSet());

        host.updateProviders(typesWithAccinfo);
        providerValues.keySet().removeIf(p -> !connectedProviders.containsKey(p));
    }

    /**
     * Later loops overwrite earlier ones, so a type that is both connected and lost shows as lost.
     */
    public SortedMap<ProviderType, ProviderStatus> getConnectionStatuses() {
        SortedMap<ProviderType, ProviderStatus> result = new TreeMap<>();
        for (ProviderType type : connectedProviders.keySet()) {
            result.put(type, new ProviderStatus(ConnectionState.CONNECTED, getTradingVia(type)));
        }
        for (ProviderType type : connectingProviders.keySet()) {
            result.put(type, new ProviderStatus(ConnectionState.CONNECTING, getTradingVia(type)));
        }
        for (ProviderType type : lostProviders) {
            result.put(type, new ProviderStatus(ConnectionState.CONNECTION_LOST, getTradingVia(type)));
        }
        return result;
    }

    /**
     * Asks the provider chain which provider this type trades through; the answer may be null.
     */
    private ProviderType getTradingVia(ProviderType providerType) {
        return (ProviderType) provider.sendUserMessage(new TypeRequests.TypeRequest(providerType));
    }

    /**
     * Chooses the size style for an alias: equities for DXFEED and DXDEMO, a per-instrument choice
     * for CEDRO, dynamic for crypto, futures otherwise.
     */
    @Override
    public TradeControlPanelSettings.SizesType getSizesType(String alias) {

        ProviderType type = getProviderType(alias);
        if (type == ProviderType.DXFEED || type == ProviderType.DXDEMO) {
            return TradeControlPanelSettings.SizesType.EQUITIES;
        } else if (type == ProviderType.CEDRO) {
            // The CEDRO choice reads isSizeMultiplied from the instrument info: true gives the
            // size-times-100 style, false gives futures.
            return ((RestrictedAccount) (Object) instruments.get(alias).instrumentInfo).isSizeMultiplied()
                    ? TradeControlPanelSettings.SizesType.SIZE_MULT_100 : TradeControlPanelSettings.SizesType.FUTURES;
        } else if (type.isCrypto()) {
            return TradeControlPanelSettings.SizesType.DYNAMIC;
        } else {
            return TradeControlPanelSettings.SizesType.FUTURES;
        }
    }

    // Warns when live dxFeed data is shown outside New York trading hours
    @Override
    public String getAccountName() {
        // Returns null when no live dxFeed provider is present or when the New York time is within
        // 9:30 AM to 4:00 PM; otherwise returns the HTML notice.
        String bad = null;
        // Lost and connecting providers also count, because the check uses getConnectionStatuses.
        if (getConnectionStatuses().keySet().stream().anyMatch(type -> type.isDxFeedLive())) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
            // With the 12-hour Calendar.HOUR field, 570 minutes is 9:30, so 10:15 AM gives 615 >
            // 570 and returns null, while exactly 9:30 AM gives 570 and the notice.
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                if (calendar.get(Calendar.HOUR) * 60 + calendar.get(Calendar.MINUTE) > 570) {
                    return null;
                }
            } else if (calendar.get(Calendar.HOUR) < 4) {
                return null;
            }
            // In the afternoon, 12:00 to 3:59 PM have HOUR 0 to 3 and return null, so 4:00 PM
            // already shows the notice.
            return "<html><div align=\"center\">Trading hours for dxfeed are between 9:30 AM and 4:00 PM New York time<br>"
                    + "Current time is outside of trading hours, so data will look differently from what you will see during active trading.</font></html>";
        }
        return bad;
    }

    /**
     * For dxFeed aliases, returns the value from an instrument delay query made by provider type;
     * other providers, and a null reply, give 0.
     */
    @Override
    public long getLastTimestamp(String alias) {
        ProviderType type = getProviderType(alias);

        if (type.isDxFeed()) {
            Object requestId = provider.sendUserMessage(new InstrumentDelayRequest.Query(type));
            if (requestId == null) {
                Log.warn("Failed to get instrument delay - instrument does not exist " + alias);
                return 0L;
            }
            return (Long) requestId;
        }
        return 0L;
    }

    /**
     * Returns the convertOrderToMkt feature of the order instrument's account.
     */
    @Override
    public boolean hasOrder(Order order) {
        return getFeatures(order.getInstrument().account).convertOrderToMkt;
    }

    /**
     * Falls back to the providerType field, which the callbacks above treat as the provider
     * currently being handled.
     */
    @Override
    protected ProviderType defaultProviderType() {
        return providerType;
    }

    /**
     * Returns the alias provider's subscription limit, widened from int to long.
     */
    @Override
    public long getSessionStart() {
        return subscriptionLimitSupplier.get().intValue();
    }

    /**
     * Exposes the provider field, which the constructor leaves set to the UserMessageInjector
     * wrapper.
     */
    public Layer1ApiProvider getLayer1Provider() {
        return provider;
    }
}
