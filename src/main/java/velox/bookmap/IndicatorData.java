/*
 * Stores one indicator's samples in two fixed-size slot buffers. pending is filled by a full
 * recalculation, and display is what is shown; refreshDisplay replaces display with a copy of
 * pending. Each slot holds a number plus a ValueBundle gathering every object written to it.
 * setValue and reset run under lock, while shiftValues, which slides a buffer window, takes no
 * lock itself. Each buffer tracks a write pointer, ready, pending-reset and completed flags and
 * range stats, and runs its listeners when marked ready.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable.ValueBundle;

public class IndicatorData {
    public final int bufferSize;
    public final String name;
    public long timeOffset;
    public IndicatorBuffer display;
    public IndicatorBuffer pending;
    public Double minMargin;
    public Double maxMargin;
    public PriceResult markers;

    public static class IndicatorBuffer {
        public double[] values;
        public ValueBundle[] bundles;
        public int pointer;
        private boolean ready = false;
        public int validCount;
        public int droppedCount;
        public int lastValid;
        public boolean hasData;
        private boolean pendingReset = false;
        private boolean completed = false;
        public IndicatorStats limits = new IndicatorStats();
        public IndicatorStats valueRange = new IndicatorStats();
        public IndicatorStats dataRange = new IndicatorStats();
        /**
         * Backed by a ConcurrentHashMap, so listeners can be added or removed while setReady
         * iterates over them.
         */
        private Set<Runnable> listeners = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());

        public IndicatorBuffer(int bufferSize, IndicatorStats initialState) {
            this.values = new double[bufferSize];
            this.bundles = new ValueBundle[bufferSize];
            if (initialState != null) {
                limits = new IndicatorStats(initialState);
            }
        }

        /**
         * Copies both arrays and wraps each bundle in a new ValueBundle that holds the same value
         * and additional-object references, so the lists inside are shared with the prototype.
         * Listeners are not copied: the new buffer starts with none.
         */
        public IndicatorBuffer(IndicatorBuffer prototype) {
            this.values = new double[prototype.values.length];
            System.arraycopy(prototype.values, 0, this.values, 0, prototype.values.length);
            this.bundles = new ValueBundle[prototype.bundles.length];
            for (int i = 0; i < values.length; i++) {
                bundles[i] = prototype.bundles[i] == null ? null
                        : new ValueBundle(prototype.bundles[i].value, prototype.bundles[i].additionalObjects);
            }
            this.pointer = prototype.pointer;
            this.ready = prototype.ready;
            this.validCount = prototype.validCount;
            this.droppedCount = prototype.droppedCount;
            this.lastValid = prototype.lastValid;
            this.hasData = prototype.hasData;
            this.pendingReset = prototype.pendingReset;
            this.completed = prototype.completed;
            this.limits = new IndicatorStats(prototype.limits);
            this.valueRange = new IndicatorStats(prototype.valueRange);
            this.dataRange = new IndicatorStats(prototype.dataRange);
        }

        public void addListener(Runnable listener) {
            listeners.add(listener);
        }

        public void removeListener(Runnable listener) {
            listeners.remove(listener);
        }

        /**
         * Listeners run on the caller's thread every time ready is set to true, including repeated
         * true calls. Setting it to false runs nothing.
         */
        public void setReady(boolean ready) {
            this.ready = ready;
            if (ready) {
                for (Runnable runnable : listeners) {
                    runnable.run();
                }
            }
        }

        public boolean isReady() {
            return ready;
        }
    }

    public Object lock = new Object();
    public IndicatorStats initialState;

    public IndicatorData(String name, int bufferSize) {
        this.name = name;
        this.bufferSize = bufferSize;
        // initialState has not been assigned at this point, so it is null and both buffers start
        // with default limits.
        display = new IndicatorBuffer(bufferSize, initialState);
        pending = new IndicatorBuffer(bufferSize, initialState);
        markers = new PriceResult();
    }

    /**
     * Overwrites values[x], but the slot's bundle accumulates: its value is a list of every
     * written value, list inputs are added element by element, and additional objects are
     * appended. Data that is not a ValueBundle is wrapped with no additional objects.
     */
    public void setValue(int x, double y, Object data, IndicatorBuffer buffer) {
        synchronized (lock) {
            if (!(data instanceof ValueBundle)) {
                data = new ValueBundle(data, null);
            }
            ValueBundle bundle = (ValueBundle) data;
            buffer.values[x] = y;
            if (buffer.bundles[x] == null) {
                buffer.bundles[x] = new ValueBundle(new ArrayList(), new ArrayList());
            }
            if (bundle.value instanceof List) {
                ((List) buffer.bundles[x].value).addAll((List) bundle.value);
            } else {
                ((List) buffer.bundles[x].value).add(bundle.value);
            }
            if (bundle.additionalObjects != null) {
                if (buffer.bundles[x].additionalObjects == null) {
                    buffer.bundles[x].additionalObjects = new ArrayList();
                }
                buffer.bundles[x].additionalObjects.addAll(bundle.additionalObjects);
            }
        }
    }

    /**
     * Moves slots left..right to the start, then fills the slots after the moved block with the
     * last moved value and null bundles. The filled slots are the left slots freed by the move
     * plus gap more. Example: left 2, right 5, gap 1 copies slots 2..5 to 0..3 and fills 4..6 with
     * slot 3's value. The caller must keep right + gap inside the buffer.
     */
    public void shiftValues(int left, int right, int gap, IndicatorBuffer buffer) {
        if (left > 0) {
            for (int k = left; k <= right; k++) {
                buffer.values[k - left] = buffer.values[k];
                buffer.bundles[k - left] = buffer.bundles[k];
            }
            right -= left;
            gap += left;
        }
        for (int k = right + 1; k <= right + gap; k++) {
            buffer.values[k] = buffer.values[right];
            buffer.bundles[k] = null;
        }
    }

    public void markReady(IndicatorBuffer buffer) {
        buffer.setReady(true);
    }

    /**
     * Clears the pointer, validCount and both arrays, and flags a pending reset. droppedCount,
     * lastValid, completed and the stats are kept. Setting ready to false runs no listeners.
     */
    public void reset(IndicatorBuffer buffer) {
        synchronized (lock) {
            buffer.setReady(false);
            buffer.pointer = 0;
            buffer.validCount = 0;
            buffer.values = new double[bufferSize];
            buffer.bundles = new ValueBundle[bufferSize];
            setPendingReset(true, buffer);
        }
    }

    public boolean isReady(IndicatorBuffer buffer) {
        return buffer.ready;
    }

    public void setPendingReset(boolean value, IndicatorBuffer buffer) {
        buffer.pendingReset = value;
    }

    public boolean isPendingReset(IndicatorBuffer buffer) {
        return buffer.pendingReset;
    }

    public boolean isCompleted(IndicatorBuffer buffer) {
        return buffer.completed;
    }

    public void setCompleted(boolean value, IndicatorBuffer buffer) {
        buffer.completed = value;
    }

    /**
     * Runs without taking lock, and the copy carries no listeners.
     */
    public void refreshDisplay() {
        display = new IndicatorBuffer(pending);
    }
};
