package velox.bookmap;

import java.util.TreeMap;

/**
 * Min and max over values kept by slot, where old slots can be dropped.
 */
public class RollingRanges {

    public static class DoubleRollingRange {
        private final TreeMap<Integer, Double> valuesBySlot = new TreeMap<>();

        /**
         * A later value for the same slot replaces the earlier one.
         */
        public void addValue(int slot, double value) {
            valuesBySlot.put(slot, value);
        }

        public void expireBefore(int slot) {
            valuesBySlot.headMap(slot).clear();
        }

        public boolean isEmpty() {
            return valuesBySlot.isEmpty();
        }

        public double getMin() {
            double min = Double.POSITIVE_INFINITY;
            for (double value : valuesBySlot.values()) {
                min = Math.min(min, value);
            }
            return min;
        }

        public double getMax() {
            double max = Double.NEGATIVE_INFINITY;
            for (double value : valuesBySlot.values()) {
                max = Math.max(max, value);
            }
            return max;
        }
    }
}
