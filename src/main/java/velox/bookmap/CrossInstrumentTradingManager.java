/*
 * Tracks which instrument charts may route orders to which other instruments, which charts are
 * open, and which host-to-target trading pairs are live, and persists the live pairs to the
 * workspace settings. Allowed targets per alias come from putTargets or are derived in
 * registerTargets from seed entries. startTrading checks permission and that both charts are open,
 * records a TradingPair and points the host chart at the target's orders. Opening a chart or
 * enabling a host revives persisted pairs whose charts are open; removing a chart closes its
 * pairs. Collections are guarded by synchronizing on themselves, with openCharts taken before
 * activePairs wherever both are held.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.common.Utils;
import velox.config.beans.CrossInstrumentTradingPairState;

public class CrossInstrumentTradingManager {

    //allow to from -> to
    private Map<String, Set<String>> tradingTargets = new LinkedHashMap<>();
    /**
     * Seed map filled only by putTargets; computeTargets derives targets for new aliases from it,
     * and registerTargets writes only tradingTargets, so derived targets never become seeds.
     */
    private Map<String, Set<String>> allTargets = new LinkedHashMap<>();
    /**
     * Aliases for which computeTargets found nothing; registerTargets skips them, so the
     * derivation runs at most once per alias.
     */
    private Set<String> noTargetAliases  = new HashSet<>();
    /**
     * Alias to short name, kept by reference; computeTargets swaps a seed's short name for its
     * target's.
     */
    private Map<String, String> aliasNames;


    //real available charts
    private List<InstrumentTracker> openCharts = new ArrayList<>();
    /**
     * Persisted host/target pairs, reloaded from workspace settings and replaced by
     * saveCrossPairs, so this can point to a new list after any save.
     */
    private List<CrossInstrumentTradingPairState> crossPairStates = new ArrayList<>();
    //to be synchronized with openCharts
    private List<TradingPair> activePairs = new ArrayList<>();
    /**
     * Accounts flagged by markPending; when such a chart is removed, its pairs are also dropped
     * from the persisted states instead of being kept for a later restart.
     */
    private Set<String> pendingAliases = new HashSet<>();
    /**
     * Hosts allowed to restart persisted pairs; removing an alias here does not stop pairs that
     * are already active.
     */
    private Set<String> enabledHosts = new HashSet<>();
    private final CrossTradingListener listener;

    public CrossInstrumentTradingManager(CrossTradingListener listener, Map<String, String> aliasNames) {	
    	this.listener = listener;
    	this.aliasNames = aliasNames;
    }

    @Override
    public String toString() {
        // Shows only the permission map, not open charts or active pairs.
        return "[" + tradingTargets + "]";
    }

    /**
     * Returns a copy, so callers can change the list without touching the permission map; an
     * unknown alias gives an empty list.
     */
    public ArrayList<String> getTargets(String alias) {
        synchronized (tradingTargets) {
            ArrayList<String> result = new ArrayList<>();
            Set<String> targets = tradingTargets.get(alias);

            if (targets != null) {
                result.addAll(targets);
            }

            return result;
        }
    }

    /**
     * Keeps only targets whose chart is open, in openCharts order, and reports each match to the
     * diagnostics listener; locks tradingTargets, then openCharts.
     */
    public ArrayList<String> getOpenedTargets(String alias) {
        synchronized (tradingTargets) {
            ArrayList<String> result = new ArrayList<>();
            Set<String> targets = tradingTargets.get(alias);

            if (targets != null) {
                synchronized (openCharts) {
                    for(InstrumentTracker chart : openCharts) {
                        if (targets.contains(chart.account)) {
                            result.add(chart.account);
                            DiagnosticsLogs.crossPlatformListener.onOpenedTarget(alias, chart.account);
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * A pair is allowed only if the target is listed for the source; an unregistered source allows
     * nothing.
     */
    private boolean isTargetAllowed(String sourceAlias, String targetAlias) {
        Set<String> hubTargets = tradingTargets.get(sourceAlias);

        if (hubTargets == null) {
            return false;
        }

        return hubTargets.contains(targetAlias);
    }

    /**
     * Duplicates are found with TradingPair.equals; false means an equal pair exists, so
     * startTrading leaves the host chart as it is.
     */
    private boolean addPairIfAbsent(TradingPair newPair) {
        for(TradingPair pair : activePairs) {
            if (newPair.equals(pair)) {
                return false;
            }
        }
        activePairs.add(newPair);
        return true;
    }

    /**
     * Checks run in order: permission, source chart open, target chart open; the first failure is
     * logged and yields false. Everything runs under openCharts, which removal and addOpenChart
     * also lock, so the charts found below are the ones just checked.
     */
    public boolean startTrading(String sourceAlias, String targetAlias) {
        synchronized (openCharts) {
            if (!isTargetAllowed(sourceAlias, targetAlias)) {
                Log.info("Trading " + targetAlias + " from " + sourceAlias + " denied: this trading pair not permitted");
                return false;
            } else if (!isChartOpen(sourceAlias)) {
                Log.info("Trading " + targetAlias + " from " + sourceAlias + " denied: " + sourceAlias + " chart not opened.");
                return false;
            } else if (!isChartOpen(targetAlias)) {
                Log.info("Trading " + targetAlias + " from " + sourceAlias + " denied: " + targetAlias + " chart not opened.");
                return false;
            } else {
                synchronized (activePairs) {
                    InstrumentTracker from = findChart(sourceAlias);
                    InstrumentTracker to = findChart(targetAlias);

                    // For a new pair whose host has an order listener, the host BookMapChart's
                    // panel is switched to the target tracker and fed the target's buy orders.
                    if (!addPairIfAbsent(new TradingPair(from, to))) {
                        Log.info("cross instrument trading from " + sourceAlias + " to " + targetAlias + " not initialized");
                    } else {
                        Log.info("cross instrument trading from " + sourceAlias + " to " + targetAlias + " started");
                        // call when start
                        if (from.orderListener != null) {
                            BookMapChart chart = (BookMapChart) from.orderListener;
                            chart.getGlPanel().setInstrument(to);
                            chart.onOrders(to.getBuyOrders());
                            chart.refresh();
                        } 
                    }
                }
                // The save runs even when the pair already existed, and true is returned either
                // way; false only means a check failed.
                saveCrossPairs();
          
                return true;
            }
        }
    }

    /**
     * Java monitors are reentrant, so callers already holding openCharts can call this.
     */
    private boolean isChartOpen(String alias) {
        synchronized (openCharts) {
            for (InstrumentTracker chart: openCharts) {
                if (chart.account.equals(alias)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Runs when a chart opens: starts each persisted pair whose target is this alias, whose host
     * is enabled, whose two charts are open and which is not yet active. startTrading still
     * applies the permission check.
     */
    private void restartTradingForTarget(String targetAlias) {
        if (crossPairStates == null) {
            return;
        }

        synchronized (crossPairStates) {
	        for (CrossInstrumentTradingPairState pair : crossPairStates) {
	            if (pair.getTargetInstrumentAlias().equals(targetAlias) &&
	                    enabledHosts.contains(pair.getHostInstrumentAlias()) &&
	                    isChartOpen(pair.getHostInstrumentAlias()) &&
	                    isChartOpen(pair.getTargetInstrumentAlias())
	                    && !isPairActive(pair.getHostInstrumentAlias(), pair.getTargetInstrumentAlias())) {
	                startTrading(pair.getHostInstrumentAlias(), pair.getTargetInstrumentAlias());
	            }
	        }
        }
    }

    /**
     * Runs from enableHost. Returns at the first persisted pair of this host if the host is not
     * enabled; otherwise starts each of its pairs whose charts are open and that is not yet
     * active.
     */
    private void restartTradingForHost(String hostAlias) {
        if (crossPairStates == null) {
            return;
        }

        synchronized (crossPairStates) {
	        for (CrossInstrumentTradingPairState pair : crossPairStates) {
	            if (pair.getHostInstrumentAlias().equals(hostAlias)) {
	                if (!enabledHosts.contains(hostAlias)) {
	                    // host is disabled, no pair of it may start
	                    return;
	                } else if(isChartOpen(pair.getHostInstrumentAlias())
	                        && isChartOpen(pair.getTargetInstrumentAlias())
	                        && !isPairActive(pair.getHostInstrumentAlias(), pair.getTargetInstrumentAlias())) {
	                    startTrading(pair.getHostInstrumentAlias(), pair.getTargetInstrumentAlias());
	                }
	            }
	        }
        }
    }

    /**
     * Replaces the in-memory states with what the workspace settings hold, dropping any change not
     * yet saved.
     */
    public void reloadPairs() {
        crossPairStates = SettingsManager.getInstance().getWorkspaceSettings().getCrossInstrumentTradingPairs();
    }

    /**
     * Merges active pairs into a fresh copy of the stored states: for each complete pair, every
     * stored state with the same host is removed before the pair is added, so such a host keeps
     * one state. Example: stored [A>B, C>D] with active complete A>E gives [C>D, A>E]. The copy is
     * written back and becomes crossPairStates.
     */
    private void saveCrossPairs() {
        crossPairStates = SettingsManager.getInstance().getWorkspaceSettings().getCrossInstrumentTradingPairs();

        List<CrossInstrumentTradingPairState> pairStatesCopy = new ArrayList<>();
        pairStatesCopy.addAll(crossPairStates);

        synchronized (activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (pair.isComplete()) {
	                CrossInstrumentTradingPairState state = new CrossInstrumentTradingPairState();
	                state.setHostInstrumentAlias(pair.from.account);
	                state.setTargetInstrumentAlias(pair.to.account);

	                removeStatesByHost(pairStatesCopy, state);

	                pairStatesCopy.add(state);
	            }
	        }
        }

        SettingsManager.getInstance().getWorkspaceSettings().setCrossInstrumentTradingPairs(pairStatesCopy);
        crossPairStates = pairStatesCopy;
    }

    /**
     * Drops every state whose host matches, whatever its target.
     */
    private void removeStatesByHost(List<CrossInstrumentTradingPairState> pairStatesCopy,
                                    CrossInstrumentTradingPairState newState) {
        Iterator<CrossInstrumentTradingPairState> iterator = pairStatesCopy.iterator();

        while (iterator.hasNext()) {
            CrossInstrumentTradingPairState state = iterator.next();

            if (newState.getHostInstrumentAlias().equals(state.getHostInstrumentAlias())) {
                iterator.remove();
            }
        }
    }

    /**
     * Drops only states matching both the pair's host and target account.
     */
    private void removeStatesForPair(List<CrossInstrumentTradingPairState> pairStatesCopy, TradingPair pair) {
        Iterator<CrossInstrumentTradingPairState> iterator = pairStatesCopy.iterator();

        while (iterator.hasNext()) {
            CrossInstrumentTradingPairState state = iterator.next();

            if (pair.from.account.equals(state.getHostInstrumentAlias())
                    && pair.to.account.equals(state.getTargetInstrumentAlias())) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the first open chart with this account and closes each active pair using that
     * tracker (compared with ==) as host or target. Persisted states of those pairs are removed
     * only if the account was marked pending.
     */
    public void onInstrumentRemoved(String account) {
        List<TradingPair> removedPairs = new ArrayList<>();
        synchronized (openCharts) {
            boolean pendingRemove = pendingAliases.contains(account);

            for(InstrumentTracker chart : openCharts) {
                if (chart.account.equals(account)) {
                    openCharts.remove(chart);
                    synchronized (activePairs) {
	                    Iterator<TradingPair> iterator = activePairs.iterator();
	
	                    while (iterator.hasNext()) {
	                        TradingPair pair = iterator.next();
	
	                        if (pair.from == chart || pair.to == chart) {
	                            if (pendingRemove) {
	                                removedPairs.add(pair);
	                            }
	
	                            pair.close();
	                            iterator.remove();
	                        }
	                    }
                    }
                    // Breaking right after the removal ends the for-each; continuing would call
                    // next() on a list changed under its iterator and throw
                    // ConcurrentModificationException.
                    break;
                }
            }

            // The pending flag is consumed here even if no open chart had this account.
            if (pendingRemove) {
                pendingAliases.remove(account);
            }
        }

        // States are pruned outside the openCharts lock, under the lock of the list captured in
        // states.
        if (!removedPairs.isEmpty()) {
            List<CrossInstrumentTradingPairState> states = crossPairStates;
            synchronized (states) {
                for (TradingPair pair : removedPairs) {
                    removeStatesForPair(states, pair);
                }
            }
        }

        // The listener is notified and settings saved on every call, even when nothing matched.
        listener.onTradingPairsChanged();
        saveCrossPairs();
    }

    /**
     * Matches hosts by tracker equals; each such pair has its state dropped, is closed and
     * removed, and invokeLater queues a dialog on the Swing event thread so this method does not
     * wait for it.
     */
    public void closeTradesFrom(InstrumentTracker chart) {
        synchronized (activePairs) {
        	Iterator<TradingPair> iterator = activePairs.iterator();
	        while (iterator.hasNext()) {
	            TradingPair pair = iterator.next();
	
	            if (pair.from.equals(chart)) {
	                removeStatesForPair(crossPairStates, pair);
	                pair.close();
	                iterator.remove();
	                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "Cross instrument trading from instrument " + chart.account +
	                        "\nto instrument " + pair.to.account + " closed!"));
	            }
	        }
        }

        saveCrossPairs();
    }

    /**
     * Any tracker with the same account is replaced, so one tracker per account remains; then
     * persisted pairs targeting this account are revived. Host-side restarts go through enableHost
     * instead.
     */
    public void addOpenChart(InstrumentTracker instrumentTracker) {
        synchronized (openCharts) {
            for (Iterator<InstrumentTracker> iterator = openCharts.iterator(); iterator.hasNext(); ) {
                InstrumentTracker chart = iterator.next();
                if (instrumentTracker.account.equals(chart.account)) {
	                iterator.remove();
	            }
            }
            openCharts.add(instrumentTracker);
        }

        restartTradingForTarget(instrumentTracker.account);
    }

    /**
     * Matches by alias through TradingPair.matches.
     */
    public boolean isPairActive(String sourceAlias, String targetAlias) {
        synchronized (activePairs) {
            for (TradingPair pair : activePairs) {
                if (pair.matches(sourceAlias, targetAlias)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first tracker with that account, or null.
     */
    private InstrumentTracker findChart(String chartAlias) {
        synchronized(openCharts) {
	        for (InstrumentTracker chart: openCharts) {
	            if (chart.account.equals(chartAlias)) {
	                return chart;
	            }
	        }
        }

        return null;
    }

    /**
     * Marks the account so its next removal also forgets its persisted pairs.
     */
    public void markPending(String account) {
        pendingAliases.add(account);
    }

    public boolean isHostAlias(String alias) {
        synchronized (activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (pair.from.account.equals(alias)) {
	                return true;
	            }
	        }
	
	        return false;
        }
    }

    public boolean isTargetAlias(String alias) {
        synchronized (activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (pair.to.account.equals(alias)) {
	                return true;
	            }
	        }
	
	        return false;
        }
    }

    /**
     * Enables the host, revives its persisted pairs, then tells the listener about the first
     * active pair it hosts, at most once per call.
     */
    public void enableHost(InstrumentTracker chart) {
        enabledHosts.add(chart.account);

        restartTradingForHost(chart.account);

        synchronized (activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (pair.from.account.equals(chart.account)) {
	                listener.onTradingPairEnabled(pair.from.account, pair.to.account);
	                break;
	            }
	        }
        }
    }

    /**
     * Active pairs keep running; only future restarts for this host are blocked.
     */
    public void disableHost(InstrumentTracker chart) {
        enabledHosts.remove(chart.account);
    }

    /**
     * Only the first active pair hosted by this chart is used; with none, the price comes back
     * unchanged. Side comes from the mouse button (left buy, right sell) or, with no event, from
     * the order side. If neither side applies, the loop goes on and ends returning price.
     */
    public double roundOrderPrice(InstrumentTracker chart, double price, String position, int buyDistance, int sellDistance, int bulk, MouseEvent e, Order order) {
        synchronized(activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (chart.account.equals(pair.from.account)) {
	                double tickSizeTarget = pair.to.getTickSize();
	                double tickSizeHost = chart.getTickSize();
	
	                if (Double.isNaN(tickSizeHost) || Double.isNaN(tickSizeTarget)) {
	                    return price;
	                }
	
	                final double epsilon = 1e-10;
	                // Math.floor rounds down to the target tick below, and epsilon stops floating
	                // error from losing a tick. With price 100.07 and target tick 0.25, 400.28
	                // becomes 400, so the lower tick is 100.0 and the upper tick is 100.25.
	                double roundedUrlPrice = Math.floor(price / tickSizeTarget + epsilon) * tickSizeTarget;
	
	                // A price already on a target tick is kept, so the two candidates matter only
	                // for off-tick prices.
	                if (Math.abs(roundedUrlPrice - price) < epsilon) {
	                    return price;
	                }
	
	                double roundedUpUrlPrice = roundedUrlPrice + tickSizeTarget;
	                // Tick distances are turned into host-price units and compared directly with
	                // price. Example: host tick 0.01 and sellDistance 5000 give hostMax 50.0; a
	                // buy at 100.07 is not below it, so TO returns the lower tick 100.0 and AWAY
	                // returns 100.25.
	                double hostMin = buyDistance * tickSizeHost;
	                double hostMax = sellDistance * tickSizeHost;
	
	                boolean isBuy = false;
	                boolean isSell = false;
	
	                if(e != null) {
	                	isBuy = SwingUtilities.isLeftMouseButton(e);
	                	isSell = SwingUtilities.isRightMouseButton(e);
	                }else if(order != null) {
	                	isBuy = order.getSide() == Order.Side.BUY;
	                	isSell = order.getSide() == Order.Side.SELL;
	                }
	                
	                if (isBuy) {
	                    switch (position) {
	                        // TO and AWAY pick opposite ticks for the same comparison; any other
	                        // position string keeps the price.
	                        case "TO":
	                            return (price < hostMax) ? roundedUpUrlPrice : roundedUrlPrice;
	                        case "AWAY":
	                            return (price < hostMax) ? roundedUrlPrice : roundedUpUrlPrice;
	                        default:
	                            return price;
	                    }
	                } else if (isSell) {
	                    switch (position) {
	                        case "TO":
	                            return (price < hostMin) ? roundedUpUrlPrice : roundedUrlPrice;
	                        case "AWAY":
	                            return (price < hostMin) ? roundedUrlPrice : roundedUpUrlPrice;
	                        default:
	                            return price;
	                    }
	                }
	            }
	        }
	
	        return price;
        }
    }

    /**
     * Host charts get their target's buy orders, other charts their own; matching uses tracker
     * equals, unlike the account match in roundOrderPrice.
     */
    public ArrayList<Utils.OrderTracker> getTargetItems(InstrumentTracker chart) {
        synchronized(activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (pair.from.equals(chart)) {
	                return pair.to.getBuyOrders();
	            }
	        }
        }

        return chart.getBuyOrders();
    }

    /**
     * Gives "Host > Target" for a host chart, else the chart's own name; each name is fullName, or
     * the account when fullName is null.
     */
    public String getRouteLabel(InstrumentTracker chart) {
        synchronized(activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (chart.account.equals(pair.from.account)) {
	                return getDisplayName(pair.from) + " > " + getDisplayName(pair.to);
	            }
	        }
        }

        return getDisplayName(chart);
    }

    private String getDisplayName(InstrumentTracker chart) {
        return chart.fullName == null ? chart.account : chart.fullName;
    }

    /**
     * Returns the input alias when it hosts no active pair.
     */
    public String getTargetAlias(String chartAlias) {
        synchronized (activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (chartAlias.equals(pair.from.account)) {
	                return pair.to.account;
	            }
	        }
        }

        return chartAlias;
    }

    /**
     * Returns the chart itself when it hosts no active pair.
     */
    public InstrumentTracker getTargetChart(InstrumentTracker chart) {
        synchronized (activePairs) {
	        for (TradingPair pair : activePairs) {
	            if (pair.from.equals(chart)) {
	                return pair.to;
	            }
	        }
        }

        return chart;
    }

    /**
     * Returns the live map, not a copy; other methods here lock on it when using it.
     */
    public Map<String, Set<String>> getTargetsMap() {
        return tradingTargets;
    }

    /**
     * Sets both the permission for this account and its seed entry for computeTargets, replacing
     * any earlier set.
     */
    public void putTargets(String account, Set<String> targets) {
        synchronized (tradingTargets) {
        	tradingTargets.put(account, targets);
            allTargets.put(account, targets);
        }
    }

    /**
     * Derives targets only for aliases with neither targets nor an earlier empty result. On
     * success stateListener.onStart and onStop are called back to back; an empty result is
     * remembered in noTargetAliases.
     */
    public void registerTargets(String account, CrossTradeManager.StateListener stateListener, InstrumentInfo instrumentInfo, ProviderType providerType) {
        synchronized (tradingTargets) {
	        if ((!tradingTargets.containsKey(account) && !noTargetAliases.contains(account))) {
	            Set<String> targets = computeTargets(account, instrumentInfo, providerType);
	
	            if (!targets.isEmpty()) {
	            	tradingTargets.put(account, targets);
	                stateListener.onStart();
	                stateListener.onStop();
	            } else {
	                noTargetAliases.add(account);
	            }
	        }
        }
    }

    private Set<String> computeTargets(String alias, InstrumentInfo instrumentInfo, ProviderType providerType) {
        Set<String> result = new HashSet<>();

        if (providerType.isExternal()) {
            Log.warn(providerType + " | external provider does not support CIT");
            return result;
        }

        String symbol = instrumentInfo.symbol;

        if (instrumentInfo instanceof ProviderInstrumentInfo) {
            symbol = ((ProviderInstrumentInfo) instrumentInfo).providerSymbol;
        }

        // A symbol missing from the alias gives an empty set, which registerTargets then records
        // as having no targets.
        int symbolStart = alias.indexOf(symbol);

        if (symbolStart == -1) {
            Log.warn("ProviderSpecificCrossInstrumentTradingManager.getTargets error | symbol=" + symbol + " | alias=" + alias);
            return result;
        }

        String prefix = alias.substring(0, symbolStart);
        String postfix = alias.substring(symbolStart + symbol.length());

        for (Map.Entry<String, Set<String>> entry : allTargets.entrySet()) {
            String currentAlias = entry.getKey();
            String aliasShortName = aliasNames.get(currentAlias);

            if (InstrumentRegistry.getInstance().isKnownSymbol(currentAlias, symbol)) {
                for (String currentTarget : entry.getValue()) {
                    String targetAliasShortName = aliasNames.get(currentTarget);
                    String targetInstrumentAlias = InstrumentRegistry.getInstance().getAliasFor(currentAlias, currentTarget, symbol);
                    String targetAlias = prefix + targetInstrumentAlias + postfix;
                    // replace swaps every occurrence of the seed's short name, and only when both
                    // short names are known.
                    if (aliasShortName != null && targetAliasShortName != null) {
                        targetAlias = targetAlias.replace(aliasShortName, targetAliasShortName);
                    }
                    result.add(targetAlias);
                }
            }
        }

        return result;
    }

    /**
     * onTradingPairsChanged is called after each chart removal, onTradingPairEnabled from
     * enableHost.
     */
    public interface CrossTradingListener {
        void onTradingPairsChanged();
        void onTradingPairEnabled(String fromAlias, String toAlias);
    }

}
