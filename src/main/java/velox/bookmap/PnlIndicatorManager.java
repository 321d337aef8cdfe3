/*
 * Keeps a time-windowed value buffer for each chart indicator (PnL, position and custom ones) and
 * sends value limits to a WidgetsManager as data arrives. onEvent and processEvent first slide
 * every display window to the event time with advanceWindow. Then, unless paused, they store
 * custom indicator values or recompute combined ask and bid stats into the PnL and position series
 * through addValueAt. Whole series arrive through setValues, which rebuilds the pending buffer and
 * copies it into display. Each stored value can widen the value range, feeds a rolling range
 * tracker and may flag a pending reset when it nears or leaves the display limits.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable.Marker;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable.ValueBundle;
import velox.api.layer1.messages.UpdateCustomIndicatorMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsResponse;
import velox.bookmap.IndicatorData.IndicatorBuffer;
import velox.bookmap.RollingRanges.DoubleRollingRange;

public class PnlIndicatorManager {
    private final ModelRequest request;
    private boolean paused = false;
    public Map<String, IndicatorData> indicators = new ConcurrentHashMap<>();
    /**
     * Holds a rolling min/max for each indicator name, keyed by absolute sample index
     * (droppedCount + pointer). getDeviation compares it with the display limits.
     */
    private Map<String, DoubleRollingRange> trackers = new ConcurrentHashMap<>();
    /**
     * Keyed by each definition's fullName.
     */
    private Map<String, Layer1ApiUserMessageModifyIndicator> indicatorDefinitions = new ConcurrentHashMap<>();
    /**
     * Holds the names whose definitions have an online calculator. Only these move their window
     * inside addValueAt.
     */
    private Set<String> onlineIndicatorNames = new HashSet<>();
    private final WidgetsManager listener;
    private int pointCount;
    private long timeStep;
    /**
     * Set by start(). TIME events check deviation only when both this flag and batch are true.
     */
    private boolean active = false;
    private PriceRange askStats = new PriceRange();
    private PriceRange bidStats = new PriceRange();
    private PriceRange combinedStats = new PriceRange();

    /**
     * Every key in initialIndicatorStats must have a definition in request.indicators, or the
     * onlineCalculatable check throws NullPointerException. Indicators without an online
     * calculator are marked ready at once, while online ones wait for markReady. Only the display
     * buffer gets the initial limits and value range; pending keeps the defaults.
     */
    public PnlIndicatorManager(ModelRequest request, Map<String, IndicatorStats> initialIndicatorStats, WidgetsManager listener) {
        this.request = request;
        this.listener = listener;
        this.pointCount = request.count;
        this.timeStep = request.step;
        for (Entry<String, IndicatorStats> entry : initialIndicatorStats.entrySet()) {
            IndicatorData data = new IndicatorData(entry.getKey(), pointCount);
            Layer1ApiUserMessageModifyIndicator indicator = request.indicators.get(entry.getKey());
            if (indicator.onlineCalculatable == null) {
                data.markReady(data.display);
            }
            indicatorDefinitions.put(indicator.fullName, indicator);
            data.timeOffset = request.startTime;
            data.display.limits = new IndicatorStats(entry.getValue());
            data.display.valueRange = new IndicatorStats(entry.getValue());
            data.minMargin = indicator.indicatorMinMarginPriceOut;
            data.maxMargin = indicator.indicatorMaxMarginPriceOut;
            indicators.put(entry.getKey(), data);
            trackers.put(entry.getKey(), new DoubleRollingRange());
        }
        for (Entry<String, Layer1ApiUserMessageModifyIndicator> entry : request.indicators.entrySet()) {
            if (entry.getValue().onlineCalculatable != null) {
                synchronized (onlineIndicatorNames) {
                    onlineIndicatorNames.add(entry.getKey());
                }
            }
        }
    }

    public void onEvent(Event x, boolean batch) {
        processEvent(x, true, batch);
    }
    /**
     * Every display window moves to the event time before the paused check, so windows keep
     * sliding while paused. A null event is ignored, and unsupported event types throw.
     */
    public void processEvent(Event x, boolean recalc, boolean batch) {
        if (x == null) {
            return;
        }
        for (Map.Entry<String, IndicatorData> e : indicators.entrySet()) {
            advanceWindow(e.getKey(), e.getValue(), x.time, false, true);
        }
        if (isPaused()) {
            return;
        }
        switch (x.eventType) {
        case PAGE_UPDATE:
            final Aggregatable agg = ((PageUpdateEvent) x).payload;
            if (agg instanceof UpdateCustomIndicatorMessage) {
                final UpdateCustomIndicatorMessage custom = (UpdateCustomIndicatorMessage) agg;
                addValue(custom.getIndicatorName(), x.time, custom.getIndicatorValue(), batch);
            }
            return;
        case TIME:
            // For each indicator with maxMargin and valid markers, the first non-null deviation is
            // stored as the marker price. A later deviation above range * maxMargin that differs
            // from the stored price by more than 1e-8 flags display for reset. Example: limits
            // 0..100, maxMargin 0.3, deviation 40 against a stored 35 flags it.
            if (batch && active) {
                for (Map.Entry<String, IndicatorData> e : indicators.entrySet()) {
                    if (e.getValue().maxMargin == null) {
                        continue;
                    }
                    final IndicatorData indicatorData = e.getValue();
                    if (indicatorData.markers.valid) {
                        Double devPrice = getDeviation(e.getKey(), indicatorData);
                        if (indicatorData.markers.price == null) {
                            if (devPrice != null) {
                                indicatorData.markers.price = devPrice;
                            }
                        }
                        if (devPrice != null) {
                            if (devPrice > indicatorData.display.limits.getRange() * indicatorData.maxMargin) {
                                if (Math.abs(devPrice - indicatorData.markers.price) > 1e-8) {
                                    indicatorData.setPendingReset(true, indicatorData.display);
                                }
                            }
                        }
                    }
                }
            }
            break;
        case ASK:
            final BookEvent ask = (BookEvent) x;
            // The side stats always update. The combined sum and both series are refreshed only
            // when recalc is set, using the sum's volume as the PnL value and its count as the
            // position value.
            askStats.update(ask.position, ask.pnl);
            if (recalc) {
                combinedStats = PriceRange.sum(askStats, bidStats);
                addValue(PnlIndicator.pnlName, x.time, combinedStats.volume, batch);
                addValue(PnlIndicator.positionName, x.time, combinedStats.count, batch);
            }
            break;
        case BID:
            final BookEvent bid = (BookEvent) x;
            bidStats.update(bid.position, bid.pnl);
            if (recalc) {
                combinedStats = PriceRange.sum(askStats, bidStats);
                addValue(PnlIndicator.pnlName, x.time, combinedStats.volume, batch);
                addValue(PnlIndicator.positionName, x.time, combinedStats.count, batch);
            }
            break;
        default:
            throw new RuntimeException("not supported event type by PnL chart " + x.eventType);
        }
    }
    /**
     * Marking display ready runs its listeners.
     */
    public void markReady(String name) {
        final IndicatorData indicatorData = indicators.get(name);
        if (indicatorData != null) {
            indicatorData.markReady(indicatorData.display);
        }
    }
    public void resetIndicator(String name) {
        final IndicatorData indicatorData = indicators.get(name);
        if (indicatorData != null) {
            indicatorData.reset(indicatorData.display);
        }
        // The tracker is replaced even when no indicator has that name.
        trackers.put(name, new DoubleRollingRange());
    }
    public void addValue(String name, long time, Object value, boolean batch) {
        addValueAt(name, time, value, batch, false, true);
    }
    /**
     * Does nothing without a listener; otherwise it sends each indicator's display limits.
     */
    public void reportAll() {
        if (listener == null) {
            return;
        }
        for (Entry<String, IndicatorData> e : indicators.entrySet()) {
            listener.setWidgetValues(e.getKey(), e.getValue().display.limits.min, e.getValue().display.limits.max);
        }
    }
    /**
     * Empties the pending buffer through reset so that setValues can rebuild it.
     */
    public void completePending(String name) {
        final IndicatorData indicatorData = indicators.get(name);
        if (indicatorData != null) {
            indicatorData.reset(indicatorData.pending);
        }
    }
    public void refreshDisplay(String name) {
        final IndicatorData indicatorData = indicators.get(name);
        if (indicatorData != null) {
            indicatorData.refreshDisplay();
        }
    }
    /**
     * Rebuilds pending from a full series, then copies it into display. pending first takes
     * display's ready flag, so its listeners run only if display is already ready.
     */
    @SuppressWarnings("unchecked")
    public void setValues(String name, List<? extends Object> values) {
        completePending(name);
        final IndicatorData indicatorData = indicators.get(name);
        if (indicatorData == null) {
            return;
        }
        double lastValue = Double.NaN;
        indicatorData.pending.setReady(indicatorData.display.isReady());
        synchronized (indicatorData.lock) {
            final IndicatorBuffer pending = indicatorData.pending;
            // A list that is too long keeps only its newest entries: 120 values for 100 slots drop
            // the first 20. A list that is too short is only logged, and the later slots stay
            // empty.
            if (values.size() > pending.values.length) {
                Log.error("Values length exceeded - indicator might not work correctly");
                values = new ArrayList<Object>(values);
                values.subList(0, values.size() - pending.values.length).clear();
            } else if (values.size() < pending.values.length) {
                Log.error("Values length to low - indicator might not work correctly " + values.size() + " " + pending.values.length);
            }
            for (int i = 0; i < values.size(); i++) {
                final Object pureValue = values.get(i);
                double v = toDouble(pureValue);
                lastValue = v;
                pending.pointer = i;
                // A value outside valueRange widens dataRange and asks the definition's limits
                // calculator for new limits. Those limits must cover all the data, or an
                // IllegalStateException is thrown.
                if (pending.valueRange.isOutside(v)) {
                    pending.dataRange.add(v);
                    final Layer1ApiUserMessageModifyIndicator indicator = indicatorDefinitions.get(name);
                    if (indicator != null) {
                        final LimitsResponse limits = indicator.indicatorDisplayLogic.limitsCalculator.getLimits(pending.dataRange.min,
                                pending.dataRange.max);
                        pending.valueRange.min = limits.minValue;
                        pending.valueRange.max = limits.maxValue;
                        if (!pending.dataRange.isContainedIn(pending.valueRange)) {
                            throw new IllegalStateException("Computed limits must include all data");
                        }
                    }
                }
                try {
                    indicatorData.setValue(pending.pointer, v, pureValue, pending);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.info("crash info: pointer " + pending.pointer + " when size = " + pending.values.length);
                    throw e;
                }
                if (listener != null) {
                    // The widget range is the union of the buffer limits and the value range.
                    listener.setWidgetValues(name, Math.min(pending.limits.min, pending.valueRange.min), Math.max(pending.limits.max, pending.valueRange.max));
                }
                // The threshold check and the tracker use display's limits and position even while
                // pending is being written.
                if (isOverThreshold(name, indicatorData, v)) {
                    indicatorData.setPendingReset(true, pending);
                }
                trackValue(indicatorData, trackers.get(name), v);
            }
        }
        // lastValue stays NaN when values is empty.
        if (listener != null) {
            listener.setStartValue(name, lastValue);
        }
        refreshDisplay(name);
    }

    /**
     * isMax marks history-style writes: a buffer that is not ready accepts only isMax values, and
     * a ready one accepts only regular values. isDisplay picks display or pending.
     */
    @SuppressWarnings("unchecked")
    public void addValueAt(String name, long time, Object value, boolean batch, boolean isMax, boolean isDisplay) {
        final IndicatorData indicatorData = indicators.get(name);
        final double v = toDouble(value);
        if (indicatorData == null) {
            return;
        }
        synchronized (indicatorData.lock) {
            IndicatorBuffer buffer = isDisplay ? indicatorData.display : indicatorData.pending;
            if (indicatorData.isReady(buffer) && isMax) {
                return;
            }
            if (!indicatorData.isReady(buffer) && !isMax) {
                return;
            }
            // Indicators without an online calculator write at the current pointer without moving
            // it. Online ones first slide the window to time, passing isMax as batch, and a time
            // behind the pointer cancels the write.
            boolean proceed = !onlineIndicatorNames.contains(name) || advanceWindow(name, indicatorData, time, isMax, isDisplay);
            // Checked after advanceWindow, because that call can mark the buffer completed when a
            // non-full window runs out.
            if (!isMax && indicatorData.isCompleted(buffer)) {
                return;
            }
            if (!proceed) {
                return;
            }
            if (buffer.valueRange.isOutside(v)) {
                buffer.dataRange.add(v);
                final Layer1ApiUserMessageModifyIndicator indicator = indicatorDefinitions.get(name);
                if (indicator != null) {
                    final LimitsResponse limits = indicator.indicatorDisplayLogic.limitsCalculator.getLimits(buffer.dataRange.min, buffer.dataRange.max);
                    buffer.valueRange.min = limits.minValue;
                    buffer.valueRange.max = limits.maxValue;
                    if (!buffer.dataRange.isContainedIn(buffer.valueRange)) {
                        throw new IllegalStateException("Computed limits must include all data");
                    }
                }
            }
            // Writes at the pointer, which advanceWindow has placed on the column for time.
            indicatorData.setValue(buffer.pointer, v, value, buffer);
            if (listener != null) {
                listener.setWidgetValues(name, Math.min(buffer.limits.min, buffer.valueRange.min), Math.max(buffer.limits.max, buffer.valueRange.max));
                if (isDisplay){
                    listener.setStartValue(name, v);
                }
            }
            // Only batch writes can flag a reset.
            if (batch && isOverThreshold(name, indicatorData, v)) {
                indicatorData.setPendingReset(true, buffer);
            }
            trackValue(indicatorData, trackers.get(name), v);
        }
    }

    /**
     * Unwraps ValueBundle recursively, converts boxed Integer, Long, Float and Double, and takes
     * markerY from a Marker. Anything else, null included, gives NaN.
     */
    private double toDouble(Object value) {
        if (value instanceof ValueBundle) {
            return toDouble(((ValueBundle) value).value);
        }
        Double doubleValue = Double.NaN;
        if (value instanceof Integer) {
            doubleValue = (double) (int) (Integer) value;
        } else if (value instanceof Long) {
            doubleValue = (double) (long) (Long) value;
        } else if (value instanceof Float) {
            doubleValue = (double) (float) (Float) value;
        } else if (value instanceof Double) {
            doubleValue = (double) (Double) value;
        } else if (value instanceof Marker) {
            doubleValue = ((Marker) value).markerY;
        }
        return doubleValue;
    }

    /**
     * Returns true when v comes within range * minMargin of either display limit, or, with no
     * minMargin, when v leaves the limits. It also returns true when the deviation exceeds range *
     * maxMargin. Example: limits 0..100, minMargin 0.1, v 95 gives min(5, 95) = 5 < 10, so true; a
     * v outside the limits gives a negative distance and is also true.
     */
    private boolean isOverThreshold(String name, IndicatorData indicatorData, double v) {
        if (indicatorData.minMargin != null) {
            if (Math.min(indicatorData.display.limits.max - v, v - indicatorData.display.limits.min) < (indicatorData.display.limits.getRange() * indicatorData.minMargin)) {
                return true;
            }
        } else {
            if (indicatorData.display.limits.isOutside(v)) {
                return true;
            }
        }
        if (indicatorData.maxMargin != null) {
            Double dev = getDeviation(name, indicatorData);
            if (dev != null) {
                if (dev > indicatorData.display.limits.getRange() * indicatorData.maxMargin) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null without tracked data, or when the tracked min and max are within 1e-11 of each
     * other. Otherwise it returns the larger gap between a tracked extreme and its display limit:
     * limits 0..100 with tracked 40..60 give max(40, 40) = 40.
     */
    private Double getDeviation(String name, IndicatorData indicatorData) {
        DoubleRollingRange tracker = trackers.get(name);
        if (tracker == null || tracker.isEmpty()) {
            return null;
        }
        double q1 = tracker.getMin(), q2 = tracker.getMax();
        if (Math.abs(q1 - q2) < 1e-11) {
            return null;
        }
        return Math.max(indicatorData.display.limits.max - q2, q1 - indicatorData.display.limits.min);
    }

    private void trackValue(IndicatorData indicatorData, DoubleRollingRange tracker, double v) {
        if (tracker != null) {
            // The key is the display pointer's absolute index, dropped slots included, whichever
            // buffer received the value.
            tracker.addValue(indicatorData.display.droppedCount + indicatorData.display.pointer, v);
        }
    }

    /**
     * Moves the buffer pointer toward column currentX = (time - timeOffset) / timeStep, and
     * returns false only when that column is behind the pointer. For a full request the window
     * slides: droppedX = max(0, currentX - pointCount + 1) slots drop off and the new column is
     * currentX - droppedX. Example: pointCount 100 and currentX 104 give droppedX 5 and newPointer
     * 99, with timeOffset moved 5 steps.
     */
    private boolean advanceWindow(String name, IndicatorData indicatorData, long time, boolean batch, boolean isDisplay) {
        synchronized (indicatorData.lock) {
            long offset = time - indicatorData.timeOffset;
            long currentX = offset / timeStep;
            IndicatorBuffer buffer = isDisplay ? indicatorData.display : indicatorData.pending;
            if (currentX < buffer.pointer) {
                return false;
            }
            long droppedX = 0;
            if (request.isFull) {
                droppedX = Math.max(0, currentX - pointCount + 1);
            }
            // Only slots already written can be shifted out, so the shift start is capped at the
            // pointer.
            int leftmostPointer = (int) Math.min(droppedX, buffer.pointer);
            long newPointer = currentX - droppedX;
            if (newPointer >= pointCount) {
                // current window is full
                if (request.isFull) {
                    indicatorData.timeOffset += droppedX * timeStep;
                    if (newPointer != buffer.pointer || leftmostPointer != 0) {
                        if (!indicatorData.isReady(buffer) && !batch) {
                            indicatorData.shiftValues(leftmostPointer, buffer.pointer, 0, buffer);
                        } else {
                            indicatorData.shiftValues(leftmostPointer, buffer.pointer, (int) (newPointer - buffer.pointer), buffer);
                        }
                    }
                    buffer.droppedCount += droppedX;
                    if (indicatorData.isReady(buffer) || batch) {
                        buffer.pointer = (int) newPointer;
                    } else if (!indicatorData.isReady(buffer) && !batch) {
                        buffer.pointer = (int) Math.max(0, buffer.pointer - droppedX);
                    }
                    DoubleRollingRange tracker = trackers.get(name);
                    if (tracker != null) {
                        tracker.expireBefore(buffer.droppedCount);
                    }
                } else {
                    // Without a full request the window does not slide. A ready buffer that
                    // reaches pointCount pauses the whole manager and is marked completed; one
                    // that is not ready is left where it is.
                    if (indicatorData.isReady(buffer)) {
                        setPaused(true);
                        indicatorData.setCompleted(true, buffer);
                        return true;
                    }
                }
            } else {
                indicatorData.timeOffset += droppedX * timeStep;
                if (newPointer != buffer.pointer || leftmostPointer != 0) {
                    // A buffer that is neither ready nor batch only drops old slots. Otherwise the
                    // slots between the old and new pointer repeat the last value: moving from 10
                    // to 13 copies slot 10 into 11..13.
                    if (!indicatorData.isReady(buffer) && !batch) {
                        indicatorData.shiftValues(leftmostPointer, buffer.pointer, 0, buffer);
                    } else {
                        indicatorData.shiftValues(leftmostPointer, buffer.pointer, (int) (newPointer - buffer.pointer), buffer);
                    }
                }
                buffer.droppedCount += droppedX;
                // Ready or batch buffers jump to the new column. Others keep pointing at the same
                // data, moved left by droppedX and clamped at 0.
                if (indicatorData.isReady(buffer) || batch) {
                    buffer.pointer = (int) newPointer;
                } else if (!indicatorData.isReady(buffer) && !batch) {
                    buffer.pointer = (int) Math.max(0, buffer.pointer - droppedX);
                }
                // Tells the tracker to expire entries keyed before the new droppedCount, matching
                // the slots that have left the window.
                DoubleRollingRange tracker = trackers.get(name);
                if (tracker != null) {
                    tracker.expireBefore(buffer.droppedCount);
                }
            }
            return true;
        }
    }

    public void start() {
        active = true;
    }
    /**
     * Also set to true by advanceWindow when a window completes. While paused, processEvent only
     * slides the windows.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
    public boolean isPaused() {
        return paused;
    }
}
