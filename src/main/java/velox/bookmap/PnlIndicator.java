/*
 * Builds a per-alias P&L series from executions and mark values, emitting AskEvent points in real
 * mode or BidEvent points in recorded mode. onInstrument must run first to create the per-alias
 * state. onExecution folds each fill into cash and position histories, while onTrade,
 * PnlUpdateMessage and snapshots set the mark. buildPoint then combines these as multiplier *
 * (cash + position * mark). In real mode, once VersionInfo reports enabled and initialized, its
 * own points stop and onStatus forwards the reported realized plus unrealized P&L instead.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

public class PnlIndicator extends UpdateGenerator {

    /**
     * Selects which executions count and which event type buildPoint returns.
     */
    public enum StatisticsMode {
        ORDER_STATISTICS_MODE_GENERATE_RECORDED,
        ORDER_STATISTICS_MODE_GENERATE_REAL
    }

    public static final String pnlName = Layer1ApiUserMessageModifyIndicator.predictFullName(PnlIndicator.class, "P&L");

    public static final Color pnlColor = new Color(0xff03a9f4);

    public static final Color pnlLabelColor = Color.WHITE;

    public static final Double pnlWidth = 5d;

    public static final String positionName = Layer1ApiUserMessageModifyIndicator.predictFullName(PnlIndicator.class, "Position");

    public static final Color positionColor = Color.WHITE;

    public static final Color positionLabelColor = Color.WHITE;

    public static final Double positionWidth = 2d;

    public static final Double pnlStep = 0.1;

    public static final Double positionStep = 0.3;

    /**
     * Cleared in real mode once both VersionInfo flags are set; status updates are forwarded from then on.
     */
    private boolean updatesEnabled = true;

    /**
     * Mark per alias, stored as the raw value times the pip value. It is NaN from onInstrument or
     * a reset until the next trade, update or snapshot.
     */
    private Map<String, Double> pnlValues = new ConcurrentHashMap<>();

    private Map<String, Double> multipliers = new ConcurrentHashMap<>();

    /**
     * Pip value per alias; its key set also defines which aliases a ResetFlags message resets.
     */
    private Map<String, Double> pipValues = new ConcurrentHashMap<>();

    /**
     * Cash flow over time: each fill subtracts signed size times execution price, so buys lower it
     * and sells raise it.
     */
    private Map<String, TimedValueHistory<Double>> realizedHistory = new ConcurrentHashMap<>();

    private Map<String, TimedValueHistory<Integer>> positionHistory = new ConcurrentHashMap<>();

    private final StatisticsMode mode;

    /**
     * Last status per alias, so onStatus can skip totals that have not changed.
     */
    private Map<String, StatusInfo> lastStatus = new ConcurrentHashMap<>();

    public PnlIndicator(Consumer<AliasedEvent> eventConsumer, Map<String, DepthBook> bookSupplier, StatisticsMode mode) {
        super(eventConsumer, bookSupplier);
        this.mode = mode;
    }

    @Override
    public void applyUpdate(String alias, Object update) {
        PnlIndicator pnlIndicator = (PnlIndicator) update;
        TimerFactory.putOrRemove(pnlValues, alias, pnlIndicator.getPnlValue(alias));
        TimerFactory.putOrRemove(multipliers, alias, pnlIndicator.getMultiplier(alias));
        TimerFactory.putOrRemove(pipValues, alias, pnlIndicator.getPipValue(alias));
        TimerFactory.putOrRemove(realizedHistory, alias, pnlIndicator.getRealizedHistory(alias));
        TimerFactory.putOrRemove(positionHistory, alias, pnlIndicator.getPositionHistory(alias));
    }

    @Override
    public Object createUpdate(String alias) {
        return this;
    }

    private Double getPnlValue(String alias) {
        return pnlValues.get(alias);
    }

    private Double getMultiplier(String alias) {
        return multipliers.get(alias);
    }

    private Double getPipValue(String alias) {
        return pipValues.get(alias);
    }

    private TimedValueHistory<Double> getRealizedHistory(String alias) {
        return realizedHistory.get(alias);
    }

    private TimedValueHistory<Integer> getPositionHistory(String alias) {
        return positionHistory.get(alias);
    }

    /**
     * Real mode counts every execution that is not a recorded ExecutionEvent. Recorded mode counts
     * only ExecutionEvents with recorded set.
     */
    private boolean isTrackedExecution(ExecutionInfo executionInfo) {
        switch (mode) {
            case ORDER_STATISTICS_MODE_GENERATE_REAL:
                return !isRecordedExecution(executionInfo);
            case ORDER_STATISTICS_MODE_GENERATE_RECORDED:
                return isRecordedExecution(executionInfo);
            default:
                return false;
        }
    }

    private boolean isRecordedExecution(ExecutionInfo executionInfo) {
        return executionInfo instanceof ExecutionEvent && ((ExecutionEvent) executionInfo).recorded;
    }

    @Override
    public void onExecution(String alias, long time, ExecutionInfo executionInfo, boolean isBuy) {
        if (!isTrackedExecution(executionInfo)) {
            return;
        }
        // Both histories exist only between onInstrument and onInstrumentRemoved; outside that
        // window the fill is only logged.
        if (realizedHistory.containsKey(alias) && positionHistory.containsKey(alias)) {
            TimedValueHistory<Double> lastValues = realizedHistory.get(alias);
            TimedValueHistory<Integer> lastPositions = positionHistory.get(alias);
            Double lastValue = lastValues.getLatest();
            Integer lastPosition = lastPositions.getLatest();
            if (lastValue == null) {
                lastValue = 0d;
            }
            if (lastPosition == null) {
                lastPosition = 0;
            }
            // For example, buying 2 at 100 from an empty history gives position 2 and cash -200.
            // Selling 2 at 105 afterwards gives position 0 and cash 10.
            int signedSize = (isBuy ? 1 : -1) * executionInfo.size;
            Integer newPosition = lastPosition + signedSize;
            lastValues.add(time, lastValue - signedSize * executionInfo.price);
            lastPositions.add(time, newPosition);
            // The histories are updated even while points are suppressed, so later points still
            // include this fill.
            if (updatesEnabled) {
                eventConsumer.accept(new AliasedEvent(alias, buildPoint(time, alias)));
            }
        } else {
            Log.warn("Order execution for " + alias + " can't generate pnl: unknown instrument!");
        }
    }

    /**
     * The change test is always true while the stored mark is NaN, because NaN compares unequal to
     * every value.
     */
    private void updatePnl(String alias, long time, double pnlInPips) {
        if (pnlValues.containsKey(alias)
                && pipValues.containsKey(alias)
                && pnlInPips * pipValues.get(alias) != pnlValues.get(alias)) {
            if (updatesEnabled) {
                pnlValues.put(alias, pnlInPips * pipValues.get(alias));
                BookEvent point = buildPoint(time, alias);
                // buildPoint returns an AskEvent, a BidEvent or null; this re-emits a new event of
                // the same kind with the same fields, and null emits nothing.
                if (point instanceof AskEvent) {
                    AskEvent aPoint = (AskEvent) point;
                    eventConsumer.accept(new AliasedEvent(alias, new AskEvent(aPoint.time, aPoint.pnl, aPoint.position, aPoint.referenceId)));
                } else if (point instanceof BidEvent) {
                    BidEvent bPoint = (BidEvent) point;
                    eventConsumer.accept(new AliasedEvent(alias, new BidEvent(bPoint.time, bPoint.pnl, bPoint.position)));
                }
            }
        }
    }

    /**
     * The price argument is scaled by the pip value and stored as the mark. A point is emitted
     * only when the scaled value differs from the stored one.
     */
    @Override
    public void onTrade(String alias, long time, double pnlInPips, int volume, TradeInfo tradeInfo) {
        if (volume == 0) {
            return;
        }

        if (pnlValues.containsKey(alias)
                && pipValues.containsKey(alias)
                && pnlInPips * pipValues.get(alias) != pnlValues.get(alias)) {
            if (updatesEnabled) {
                pnlValues.put(alias, pnlInPips * pipValues.get(alias));
                BookEvent point = buildPoint(time, alias);
                if (point != null) {
                    eventConsumer.accept(new AliasedEvent(alias, point));
                }
            }
        }
    }

    @Override
    public void onInstrument(String alias, long time, InstrumentInfo instrumentInfo) {
        multipliers.put(alias, instrumentInfo.multiplier);
        // While the mark is NaN, any point built for the alias has a NaN value, because NaN times
        // any position is NaN.
        pnlValues.put(alias, Double.NaN);
        realizedHistory.put(alias, new TimedValueHistory<>());
        positionHistory.put(alias, new TimedValueHistory<>());
        pipValues.put(alias, instrumentInfo.pips);
        super.onInstrument(alias, time, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias, long timestamp) {
        // Without these entries, buildPoint returns null and onExecution only warns for the alias
        // until it is added again.
        multipliers.remove(alias);
        pnlValues.remove(alias);
        positionHistory.remove(alias);
        realizedHistory.remove(alias);
        pipValues.remove(alias);
        super.onInstrumentRemoved(alias, timestamp);
    }

    @Override
    public void onStatus(String alias, long timestamp, StatusInfo statusInfo) {
        StatusInfo lastStatusInfo = lastStatus.get(alias);
        if (mode == PnlIndicator.StatisticsMode.ORDER_STATISTICS_MODE_GENERATE_REAL) {
            if (VersionInfo.enabled && VersionInfo.initialized) {
                updatesEnabled = false;
            }
            // Fires on the first status, or when total P&L or position changes. For example, 10+5
            // followed by 12+3 with the same position emits nothing.
            if (!updatesEnabled && (lastStatusInfo == null
                                            ||
                                            statusInfo.realizedPnl + statusInfo.unrealizedPnl != lastStatusInfo.realizedPnl + lastStatusInfo.unrealizedPnl
                                            || statusInfo.position != lastStatusInfo.position)) {
                eventConsumer.accept(new AliasedEvent(alias,
                                                      new AskEvent(timestamp,
                                                                   statusInfo.realizedPnl + statusInfo.unrealizedPnl,
                                                                   statusInfo.position)));

            }
            // Stored even when nothing was emitted, so the next comparison uses the latest status.
            lastStatus.put(alias, statusInfo);
        }
    }

    @Override
    public boolean accepts(long time, Object message) {
        // A rewind resets state but still returns false, unlike the other handled messages.
        if (message instanceof AggregationRewindMessage) {
            resetFromSnapshot((AggregationRewindMessage) message);
        } else if (message instanceof PnlUpdateMessage) {
            PnlUpdateMessage pnlUpdateMessage = (PnlUpdateMessage) message;
            updatePnl(pnlUpdateMessage.alias, pnlUpdateMessage.timestamp, pnlUpdateMessage.pnl);
            return true;
        } else if (message instanceof ResetFlags) {
            ResetFlags resetFlags = (ResetFlags) message;
            // Resets only when the flag for this mode is set. Multipliers and pip values survive,
            // while marks return to NaN.
            if (mode == StatisticsMode.ORDER_STATISTICS_MODE_GENERATE_RECORDED && resetFlags.recorded
                    || mode == StatisticsMode.ORDER_STATISTICS_MODE_GENERATE_REAL && resetFlags.real) {
                for (String alias : pipValues.keySet()) {
                    pnlValues.put(alias, Double.NaN);
                    realizedHistory.put(alias, new TimedValueHistory<>());
                    positionHistory.put(alias, new TimedValueHistory<>());
                }
                return true;
            }
        }
        return false;
    }

    private void resetFromSnapshot(AggregationRewindMessage message) {
        // In real mode, removeAfter(-1) drops every entry timed above -1. Recorded mode keeps
        // entries up to the rewind timestamp.
        long timestamp = mode == StatisticsMode.ORDER_STATISTICS_MODE_GENERATE_REAL ? -1 : message.timestamp;
        for (Map.Entry<String, Double> value : pnlValues.entrySet()) {
            value.setValue(Double.NaN);
        }
        for (Map.Entry<String, TimedValueHistory<Double>> entry : realizedHistory.entrySet()) {
            entry.getValue().removeAfter(timestamp);
        }
        for (Map.Entry<String, TimedValueHistory<Integer>> entry : positionHistory.entrySet()) {
            entry.getValue().removeAfter(timestamp);
        }
        // Snapshot values are scaled by the pip value like trade prices. Known aliases absent from
        // the snapshot keep NaN.
        for (Map.Entry<String, Double> entry : message.valuesByKey.entrySet()) {
            String key = entry.getKey();
            if (pnlValues.containsKey(key)
                    && pipValues.containsKey(key)) {
                pnlValues.put(key, entry.getValue() * pipValues.get(key));
            }
        }
    }

    /**
     * Returns null when any map lacks the alias, either history is empty, or points are
     * suppressed. For example, cash -200, position 2, mark 105 and multiplier 1 give 1 * (-200 + 2
     * * 105) = 10.
     */
    private BookEvent buildPoint(long time, String alias) {
        if (!multipliers.containsKey(alias) || !pnlValues.containsKey(alias) || !realizedHistory.containsKey(alias) || !positionHistory.containsKey(
                alias)) {
            return null;
        }
        Double lastValue = realizedHistory.get(alias).getLatest();
        double lastMultiplier = multipliers.get(alias);
        Integer lastPosition = positionHistory.get(alias).getLatest();
        double lastPnl = pnlValues.get(alias);
        if (lastPosition == null || lastValue == null) {
            return null;
        }
        double value = lastMultiplier * (lastValue + lastPosition * lastPnl);
        if (updatesEnabled) {
            switch (mode) {
                case ORDER_STATISTICS_MODE_GENERATE_REAL:
                    // Real-mode points reuse the point time as their reference id.
                    return new AskEvent(time, value, lastPosition, time);
                case ORDER_STATISTICS_MODE_GENERATE_RECORDED:
                    return new BidEvent(time, value, lastPosition);
            }
        }
        return null;
    }
}
