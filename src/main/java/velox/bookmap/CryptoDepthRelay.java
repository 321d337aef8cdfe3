/*
 * Relays depth updates and routes them by instrument kind, which is resolved by asking the
 * provider for the alias's type and caching the answer. Crypto and dxFeed instruments pass
 * straight through, and their first update after the instrument is added is preceded by a clear
 * over the whole price range. Other instruments get a DepthHandler per alias, created with this
 * relay, which can forward through passDepth and clearDepth.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;

public class CryptoDepthRelay extends DataListenerRelay implements DepthListener {

    private final String source;

    /**
     * Set true when an instrument is added and consumed on the first depth update, but only for
     * crypto-type instruments.
     */
    private Map<String, Boolean> resetPending = new HashMap<>();

    private final HashMap<String, DepthHandler> depthHandlers = new HashMap<>();

    private final ConcurrentHashMap<String, Boolean> cryptoCache = new ConcurrentHashMap<>();

    public CryptoDepthRelay(Layer1ApiProvider baseProvider) {
        super(baseProvider);
        source = baseProvider.getSource();
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        resetPending.put(alias, true);
        if (!isCryptoInstrument(alias)) {
            synchronized (depthHandlers) {
                String device = source;
                // An aggregated source does not name a single device, so the device is resolved
                // from the instrument's own type.
                if ("Multiple platforms".equals(source)) {
                    device = AliasProviderMessage.resolveProvider(instrumentInfo.type).getProgrammaticName();
                }

                // The handler's first flag comes from this per-device, per-alias setting.
                boolean a = TimerFactory.isEnabledFor(device, alias);
                DepthHandler handler = new DepthHandler(this, a, true);
                depthHandlers.put(alias, handler);
            }
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onDepth(String alias, boolean asBid, int price, int size) {
        if (resetPending.get(alias) && isCryptoInstrument(alias)) {
            // The clear spans -1073741824 up to 1073741823, which is -2^30 to 2^30 - 1.
            clearDepth(alias, -1 << 30, (1 << 30) - 1);
            resetPending.put(alias, false);
        }
        if (!isCryptoInstrument(alias)) {
            synchronized (depthHandlers) {
                DepthHandler depthHandler = depthHandlers.get(alias);
                // A handler exists here because onInstrumentAdded creates one for every alias that
                // is not crypto-type.
                depthHandler.onDepth(alias, asBid, price, size);
            }
        } else {
            super.onDepth(alias, asBid, price, size);
        }
    }

    public void passDepth(String alias, boolean asBid, int price, int size) {
        super.onDepth(alias, asBid, price, size);
    }

    /**
     * Forwards both integers unchanged to the parent's level-set call; onDepth uses them as the
     * lower and upper bounds of the cleared range.
     */
    public void clearDepth(String alias, int price, int size) {
        super.onLevelSet(alias, price, size);
    }

    private boolean isCryptoInstrument(String alias) {
        Boolean cached = cryptoCache.get(alias);
        if (cached != null) {
            return cached;
        }
        ProviderType type = queryProviderType(alias);
        // The answer is cached permanently, including false when the query returns null.
        Boolean answer = type != null && ((type.isCrypto() || type.isDxFeed()));
        cryptoCache.put(alias, answer);
        return answer;
    }

    private ProviderType queryProviderType(String alias) {
        AliasProviderMessage.ProviderTypeRequest request = new AliasProviderMessage.ProviderTypeRequest(
                alias);
        return (ProviderType) provider.sendUserMessage(request);
    }
}
