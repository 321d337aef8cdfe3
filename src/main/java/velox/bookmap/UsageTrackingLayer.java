/*
 * Relay layer that passes each callback it overrides on to the next layer first, then records
 * usage. Instrument added, removed, not-found and already-subscribed events go to DiagnosticsLogs,
 * added and removed aliases are registered with InstrumentFocusTracker, and trade sizes are summed
 * per alias.
 */
package velox.bookmap;

import java.util.Map;
import java.util.TreeMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public class UsageTrackingLayer extends Layer1ApiRelay {

    private String modeFlag;
    /**
     * Shared by all instances and sorted by alias; callers of getTradeCounts get this live map and
     * should lock on it, as addTradeVolume does.
     */
    private static final Map<String, Integer> tradeCounts = new TreeMap<>();

    public UsageTrackingLayer(Layer1ApiProvider provider, boolean modeFlag) {
        super(provider);
        // Each event carries the flag as the string "true" or "false".
        this.modeFlag = String.valueOf(modeFlag);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrument) {
        super.onInstrumentAdded(alias, instrument);
        sendEvent("added", alias, instrument.toString());
        InstrumentFocusTracker.addInstrument(alias, instrument);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);
        sendEvent("removed", alias);
        InstrumentFocusTracker.removeInstrument(alias);

    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        super.onInstrumentNotFound(symbol, exchange, type);
        sendEvent("notFound", symbol, exchange, type);
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        super.onInstrumentAlreadySubscribed(symbol, exchange, type);
        sendEvent("alreadySubscribed", symbol, exchange, type);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        super.onTrade(alias, price, size, tradeInfo);
        addTradeVolume(alias, size);
    }

    private void addTradeVolume(String alias, int size) {
        synchronized (tradeCounts) {
            // For an alias with 5 already counted, a trade of 3 stores 8; an alias's first trade
            // stores just its size.
            int newCount = size;
            if (tradeCounts.containsKey(alias)) {
                newCount += tradeCounts.get(alias);
            }
            tradeCounts.put(alias, newCount);
        }
    }

    public void sendEvent(String... params) {
        DiagnosticsLogs.recordEvent(new InstrumentEvent(params, modeFlag));
    }

    public static Map<String, Integer> getTradeCounts() {
        return tradeCounts;
    }
}
