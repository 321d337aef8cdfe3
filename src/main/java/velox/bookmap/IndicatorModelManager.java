/*
 * Builds and keeps chart models of position, pnl and custom indicator values for one symbol, keyed
 * by graph-type filter, along with one indicator calculation manager per filter. getOrCreateModel
 * queries four data series from the event source and makes a first pass over them to collect each
 * requested indicator's value range. It turns those ranges into display limits, replays the same
 * data into a fresh PnlIndicatorManager, starts it and attaches it to the filter's calculator.
 * After that, onEvent and onTime forward live events and time ticks to every registered model and
 * calculator. Nested locks are taken in the order: this instance, then the data source mutex, then
 * the calculators map.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.UpdateCustomIndicatorMessage;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsCalculator;
import velox.api.layer1.messages.indicators.LimitsResponse;

public class IndicatorModelManager {

    private final BookmapApi host;
    private final String symbolAlias;

    /**
     * Handed to each model at construction, so a listener set later does not reach models that
     * already exist.
     */
    private WidgetsManager listener;
    private EventSource dataSource;


    public IndicatorModelManager(BookmapApi host, String symbolAlias, EventSource dataSource) {
        this.host = host;
        this.symbolAlias = symbolAlias;
        this.dataSource = dataSource;
    }

    public void setListener(WidgetsManager listener) {
        this.listener = listener;
    }

    /**
     * Reuses the calculation manager for the filter but always builds a new model, replacing any
     * model already registered for it. Although BookmapStateException is declared, query failures
     * surface as IllegalStateException carrying only the message.
     */
    public synchronized PnlIndicatorManager getOrCreateModel(GraphTypeFilter graphType, ModelRequest request, long currentPlaybackTime) throws BookmapStateException {
        IndicatorCalculationManager indicators;
        // A new calculator is seeded with every indicator registered so far, so it matches
        // calculators created earlier.
        synchronized (calculators) {
            if (!calculators.containsKey(graphType)) {
                indicators = new IndicatorCalculationManager(host, symbolAlias, dataSource, graphType);
                for (Layer1ApiUserMessageModifyIndicator ind : this.indicators.values()) {
                    indicators.addIndicator(ind);
                }
                calculators.put(graphType, indicators);
            }
            indicators = calculators.get(graphType);
        }

        // The window covers count steps from startTime, and the queries use toTime - 1 as an
        // inclusive end. Example: start 1000, step 10 and count 5 give toTime 1050 and queries
        // over 1000..1049.
        long fromTime = request.startTime;
        long toTime = fromTime + request.step * (long)request.count;
        ArrayList<?> pnlMarketDataList = null;
        ArrayList<PnlExecutionsBundle> pnlExecutionsList = null;
        ArrayList<MarketDepthBundle> depthDataList = null;
        ArrayList<ExecutionsPnlBundle> orderList = null;

        try {
            // The two ORDER series (flag true and false) supply position and pnl per step, and the
            // false DATA series supplies page snapshots. The true DATA series only sets how many
            // steps the loops walk.
            pnlMarketDataList = this.dataSource.queryTree(new DataRequest(symbolAlias, true, DataRequest.RequestType.DATA), fromTime, toTime - 1L, request.endTime, request.count, currentPlaybackTime, true);
            pnlExecutionsList = this.dataSource.queryTree(new DataRequest(symbolAlias, true, DataRequest.RequestType.ORDER), fromTime, toTime - 1L, request.endTime, request.count, currentPlaybackTime, true);
            depthDataList = this.dataSource.queryTree(new DataRequest(symbolAlias, false, DataRequest.RequestType.DATA), fromTime, toTime - 1L, request.endTime, request.count, currentPlaybackTime, true);
            orderList = this.dataSource.queryTree(new DataRequest(symbolAlias, false, DataRequest.RequestType.ORDER), fromTime, toTime - 1L, request.endTime, request.count, currentPlaybackTime, true);
        } catch (BookmapStateException exc) {
            throw new IllegalStateException(exc.getMessage());
        }

        // If any series is missing, a model with no indicator ranges is returned. That model is
        // not started, not stored in models and not attached to the calculator.
        if (pnlMarketDataList == null || pnlExecutionsList == null || depthDataList == null || orderList == null) {
            Log.info("Can't find data for " + this.symbolAlias + ", creating temporary model (B) " + (pnlMarketDataList == null) + " " + (orderList == null) + " " + (depthDataList == null) + " " + (orderList == null));
            return new PnlIndicatorManager(request, new HashMap<>(), listener);
        }

        // First pass: without a model, collect the observed min and max of every requested
        // indicator so that axis limits exist before anything is drawn.
        Map<String, IndicatorStats> ranges = new HashMap<>();
        for (String field : request.indicators.keySet()) {
            ranges.put(field, new IndicatorStats());
        }

        VolumeCount pnlMarketVolumeCount = new VolumeCount();
        VolumeCount pnlExecVolumeCount = new VolumeCount();
        VolumeCount orderVolumeCount = new VolumeCount();
        // Index 0 only seeds the running counts and page stats, so each list must be non-empty.
        // The loops below read the other lists by the same index as pnlMarketDataList, so those
        // lists must be at least as long.
        pnlMarketVolumeCount.update(pnlExecutionsList.get(0).positionPnl.position, pnlExecutionsList.get(0).positionPnl.pnl);
        pnlExecVolumeCount.update(orderList.get(0).positionPnl.position, orderList.get(0).positionPnl.pnl);
        replayEvents(null, depthDataList.get(0).marketDepth, ranges);

        // The final time tick is the earlier of the playback time and the last step's timestamp.
        long lastDrawnTime = Math.min(currentPlaybackTime, pnlExecutionsList.get(pnlExecutionsList.size() - 1).timestamp);

        for (int i = 1; i < pnlMarketDataList.size(); i++) {
            pnlMarketVolumeCount.update(pnlExecutionsList.get(i).positionPnl.position, pnlExecutionsList.get(i).positionPnl.pnl);
            pnlExecVolumeCount.update(orderList.get(i).positionPnl.position, orderList.get(i).positionPnl.pnl);
            // The position count is summed across the two running counts. Pnl is recorded only
            // when it is a number, so NaN never reaches the min or max.
            VolumeCount countVolumeCount = VolumeCount.sum(pnlMarketVolumeCount, pnlExecVolumeCount);
            addToIndicator(ranges, PnlIndicator.positionName, countVolumeCount.count);
            if (!Double.isNaN(countVolumeCount.volume)) {
                addToIndicator(ranges, PnlIndicator.pnlName, countVolumeCount.volume);
            }
            replayEvents(null, depthDataList.get(i).marketDepth, ranges);
        }

        // This second map holds the final display limits, not the raw observations, and the model
        // is built from it.
        Map<String, IndicatorStats> indicatorRanges = new HashMap<>();
        for (String field : request.indicators.keySet()) {
            indicatorRanges.put(field, new IndicatorStats());
        }

        for (Map.Entry<String, Layer1ApiUserMessageModifyIndicator> f : request.indicators.entrySet()) {
            String indicatorName = f.getKey();
            IndicatorStats range = ranges.get(indicatorName);
            if (range == null) {
                Log.error("Indicator recorder: indicator " + indicatorName + " not found!");
            } else {
                IndicatorDisplayLogic displayLogic = f.getValue().indicatorDisplayLogic;
                LimitsCalculator logic = displayLogic != null ? displayLogic.limitsCalculator : null;
                // An indicator without a limits calculator keeps empty stats in the final map.
                if (logic == null) {
                    Log.error("Indicator recorder: no limits calculator for indicator " + indicatorName);
                    continue;
                }
                range.markEmptyAsNaN();
                LimitsResponse response = logic.getLimits(range.min, range.max);
                // Margins and the minimum width from the indicator's settings adjust the response
                // in place, and both adjusted bounds are then added to the final stats.
                applyIndicatorLimits(indicatorName, response, range, request.indicators);
                IndicatorStats indicatorRange = indicatorRanges.get(f.getKey());
                if (indicatorRange != null) {
                    indicatorRange.add(response.minValue);
                    indicatorRange.add(response.maxValue);
                }
            }
        }

        // Second pass: the same data is replayed into the model itself, seeded from index 0
        // exactly as in the first pass.
        VolumeCount bid = new VolumeCount();
        VolumeCount ask = new VolumeCount();
        bid.update(pnlExecutionsList.get(0).positionPnl.position, pnlExecutionsList.get(0).positionPnl.pnl);
        ask.update(orderList.get(0).positionPnl.position, orderList.get(0).positionPnl.pnl);
        PnlIndicatorManager model = new PnlIndicatorManager(request, indicatorRanges, listener);
        // Seed events carry time 0. The false flag here differs from the true passed for live
        // events in onEvent.
        model.onEvent(new BidEvent(0, bid.volume, bid.count), false);
        model.onEvent(new AskEvent(0, ask.volume, ask.count), false);
        replayEvents(model, depthDataList.get(0).marketDepth, null);

        for (int i = 1; i < pnlMarketDataList.size(); i++) {
            PositionPnlEvent currentBid = pnlExecutionsList.get(i).positionPnl;
            // A step with a missing position or pnl is skipped: the running count keeps its last
            // value and no event is sent for that step.
            if (currentBid.position != null && currentBid.pnl != null) {
                bid.update(currentBid.position, currentBid.pnl);
                model.onEvent(new BidEvent(currentBid.time, bid.volume, bid.count), false);
            }

            PositionPnlEvent currentAsk = orderList.get(i).positionPnl;
            if (currentAsk.position != null && currentAsk.pnl != null) {
                ask.update(currentAsk.position, currentAsk.pnl);
                model.onEvent(new AskEvent(currentAsk.time, ask.volume, ask.count), false);
            }
            replayEvents(model, depthDataList.get(i).marketDepth, null);
        }

        // The closing tick, the start and the registration happen only after the full replay. The
        // calculator is then pointed at the new model with the same window.
        model.processEvent(new TimeEvent(lastDrawnTime), true, false);
        model.start();
        this.models.put(graphType, model);
        indicators.setChartModel(model, fromTime, request.step, request.count, currentPlaybackTime, request.isFull);
        return model;
    }

    /**
     * Models that receive live events and time ticks; this map is written only under the instance
     * lock.
     */
    private final Map<GraphTypeFilter, PnlIndicatorManager> models = new HashMap<>();
    /**
     * Also serves as the lock for itself and for indicators, which lets methods that skip the
     * instance lock still touch it.
     */
    private final Map<GraphTypeFilter, IndicatorCalculationManager> calculators = new HashMap<>();
    /**
     * Registered indicators keyed by fullName; a second indicator with the same name replaces the
     * first.
     */
    private final Map<String, Layer1ApiUserMessageModifyIndicator> indicators = new HashMap<>();

    /**
     * Pushes the indicator into every existing calculator and records it for calculators created
     * later.
     */
    public synchronized void addIndicator(Layer1ApiUserMessageModifyIndicator ind) {
        synchronized(calculators) {
            this.calculators.forEach((s, m) -> m.addIndicator(ind));
            this.indicators.put(ind.fullName, ind);
        }
    }

    /**
     * Mirrors addIndicator; the record is removed by fullName.
     */
    public synchronized void removeIndicator(Layer1ApiUserMessageModifyIndicator ind) {
        synchronized(calculators) {
            this.calculators.forEach((s, m) -> m.removeIndicator(ind));
            this.indicators.remove(ind.fullName);
        }
    }

    /**
     * Adjusts the limits in place and leaves them unchanged when the indicator is not in the map.
     * The min margin widens the limits to at least the observed range plus that fraction on each
     * side, and the max margin narrows them to at most the range plus its fraction. A result
     * narrower than minLimitsRange is then widened evenly. Example: observed 10..20 (range 10)
     * with min margin 0.1 gives at least 9..21, and minLimitsRange 20 adds 4 on each side for
     * 5..25.
     */
    private void applyIndicatorLimits(String indicatorName, LimitsResponse limits, IndicatorStats range, final Map<String, Layer1ApiUserMessageModifyIndicator> indicators) {
        Layer1ApiUserMessageModifyIndicator ind = indicators.get(indicatorName);
        if (ind != null) {
            double indicatorRange = range.getRange();
            if (ind.indicatorMinMarginPriceOut != null && !Double.isNaN(indicatorRange)) {
                limits.minValue = Math.min(limits.minValue, range.min - indicatorRange * ind.indicatorMinMarginPriceOut);
                limits.maxValue = Math.max(limits.maxValue, range.max + indicatorRange * ind.indicatorMinMarginPriceOut);
            }

            if (ind.indicatorMaxMarginPriceOut != null && !Double.isNaN(indicatorRange)) {
                limits.minValue = Math.max(limits.minValue, range.min - indicatorRange * ind.indicatorMaxMarginPriceOut);
                limits.maxValue = Math.min(limits.maxValue, range.max + indicatorRange * ind.indicatorMaxMarginPriceOut);
            }

            if (ind.minLimitsRange != null) {
                double indLimitsRange = limits.maxValue - limits.minValue;
                if (indLimitsRange < ind.minLimitsRange) {
                    double rangeToAdd = ind.minLimitsRange - indLimitsRange;
                    limits.minValue -= rangeToAdd / 2.0;
                    limits.maxValue += rangeToAdd / 2.0;
                }
            }
        }

    }

    /**
     * Values for names absent from the map, such as position or pnl when they were not requested,
     * are dropped.
     */
    private void addToIndicator(Map<String, IndicatorStats> rangeMap, String name, double value) {
        IndicatorStats doubleRange = rangeMap.get(name);
        if (doubleRange != null) {
            doubleRange.add(value);
        }
    }

    /**
     * Serves both passes: given a stats map it records custom indicator values, and given a model
     * it forwards every page update. Either argument may be null.
     */
    private void replayEvents(PnlIndicatorManager model, PagesSnapshotEvent pagesSnapshot, Map<String, IndicatorStats> rangeMap) {
        for (Map.Entry<String, PageUpdateEvent> entry : pagesSnapshot.pages.entrySet()) {
            Aggregatable payload = entry.getValue().payload;
            // Only custom indicator updates carry values for the stats, but other payloads still
            // go to the model.
            if (payload instanceof UpdateCustomIndicatorMessage) {
                UpdateCustomIndicatorMessage indValue = (UpdateCustomIndicatorMessage)payload;
                if (rangeMap != null) {
                    IndicatorStats range = rangeMap.get(indValue.getIndicatorName());
                    if (range != null) {
                        range.add(indValue.getIndicatorValue());
                    }
                }
            }

            if (model != null) {
                model.onEvent(entry.getValue(), false);
            }
        }

    }

    /**
     * A calculator found for the filter is always detached, but it is removed only when
     * shutDownCalculators is set. A calculator that is kept is reused by the next getOrCreateModel
     * for this filter. Returns whether a model was registered.
     */
    public synchronized boolean destroyModel(GraphTypeFilter graphType, boolean shutDownCalculators) {
        PnlIndicatorManager model = models.remove(graphType);
        synchronized(calculators) {
            IndicatorCalculationManager manager = calculators.get(graphType);
            if (shutDownCalculators) {
                calculators.remove(graphType);
            }
            if (manager != null) {
                manager.detachChartModel();
            } else {
                Log.warn("OnlineCalculatorsManager null when destroyCustomIndicatorsModel");
            }
            return model != null;
        }
    }

    /**
     * Live events reach the models with the true flag, and each calculator's pending starts are
     * flushed with the same event.
     */
    public synchronized void onEvent(Event event)  {
        // Events are only dispatched while holding the lock the data source provides for them
        Object mutex = dataSource.lockFor(symbolAlias, event);
        // Without a lock from the data source, the event is dropped for every model and
        // calculator.
        if (mutex == null) {
            return;
        }

        synchronized (mutex) {
            models.forEach((s, m) -> m.onEvent(event, true));
            synchronized(calculators) {
                calculators.forEach((s, m) -> m.flushPendingStarts(event));
            }
        }
    }

    /**
     * Unlike onEvent, this method takes no data source lock.
     */
    public synchronized void onTime(long currentPlaybackTime) {
        TimeEvent timeEvent = new TimeEvent(currentPlaybackTime);
        models.forEach((s, m) -> m.onEvent(timeEvent, true));
        synchronized(calculators) {
            calculators.forEach((s, m) -> m.flushPendingStarts(timeEvent));
        }
    }

    /**
     * True only for pnl events and page updates.
     */
    public boolean isRelevant(Event event) {
        return event instanceof PnlEvent || event instanceof PageUpdateEvent;
    }

    /**
     * Hands each calculator to the consumer while both the instance and calculators locks are
     * held.
     */
    public synchronized void forEachCalculator(Consumer<OnlineValueCalculatorAdapter> consumer) {
        synchronized(calculators) {
            calculators.forEach((s, m) -> consumer.accept(m));
        }
    }

    /**
     * Asks each model to report all its data again; the calculators are untouched.
     */
    public synchronized void resetModels() {
        this.models.values().stream().forEach(m -> m.reportAll());
    }

    /**
     * This method and the three after it lock only the calculators map, not the instance. They can
     * therefore run while another thread holds the instance lock outside a calculators block.
     */
    public void updateCalculatorsTime(long time) {
        synchronized(calculators) {
            calculators.values().forEach(indicators -> indicators.updateLeftTime(time));
        }
    }

    public void pauseCalculators() {
        synchronized(calculators) {
            calculators.values().forEach(indicators -> indicators.shutdownExecutors());
        }
    }

    public void resumeCalculators() {
        synchronized(calculators) {
            calculators.values().forEach(indicators -> indicators.beginRewind());
        }
    }

    public void stopCalculators() {
        synchronized(calculators) {
            calculators.values().forEach(indicators -> indicators.startRewind());
        }
    }
}
