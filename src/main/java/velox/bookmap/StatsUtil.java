/*
 * Small numeric helpers: a running sum and average, rolling min and max trackers for int and
 * double values that expire by time, and a square-root position scaling.
 */
package velox.bookmap;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class StatsUtil {

    /**
     * The count changes only through add and setCount, so subtract and addToSum move the sum
     * without changing the divisor. Example: add(4) then add(6) averages 5, and subtract(6) then
     * leaves sum 4 over count 2, an average of 2.
     */
    public static class RunningSum {
        private double sum = 0;
        private int count = 0;

        public void add(double val) {
            sum += val;
            count += 1;
        }

        public double getAverage() {
            // An empty sum averages to 0.0 instead of dividing by zero.
            if (count == 0) return 0.0;
            return sum / count;
        }

        public void subtract(double value) {
            sum -= value;
        }

        public void addToSum(double value) {
            sum += value;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public double getSum() {
            return sum;
        }

        public void setSum(double sum) {
            this.sum = sum;
        }
    }

    /**
     * Keeps a count per value, so the same value can be added many times and the min and max stay
     * correct as copies expire. Values are grouped into buckets by time, with the oldest bucket at
     * the head.
     */
    public static class IntRollingRange {
        static class Bucket {
            long time;
            TreeMap<Integer, Integer> valueCounts = new TreeMap<>();

            private Bucket() {
            }
        }

        private final Deque<Bucket> buckets = new LinkedList<>();
        private final TreeMap<Integer, Integer> valueCounts = new TreeMap<>();

        /**
         * Drops every bucket older than time from the head, subtracts its counts and removes
         * values whose count reaches 0. Example: values 5 and 3 at time 1 and 7 at time 2;
         * expireBefore(2) leaves only 7.
         */
        public synchronized void expireBefore(long time) {
            Bucket head = buckets.peek();
            // The loop re-peeks after each removal and stops at the first bucket at or after time.
            // Buckets are in ascending order because addValue only appends later ones.
            while (head != null && head.time < time) {
                head = buckets.peek();
                if (head != null) {
                    if (head.time < time) {
                        buckets.remove();

                        for (Map.Entry<Integer, Integer> c : head.valueCounts.entrySet()) {
                            int expiredValue = c.getKey();
                            int currentCount = valueCounts.get(expiredValue);
                            int newCount = currentCount - c.getValue();
                            assert newCount >= 0;
                            if (newCount == 0) {
                                valueCounts.remove(expiredValue);
                            } else {
                                valueCounts.put(expiredValue, newCount);
                            }
                        }
                    }
                }
            }
        }

        public synchronized void addValue(long time, int value) {
            Bucket bucket = buckets.peekLast();
            // A value whose time is not later than the newest bucket joins that bucket and expires
            // with it.
            if (bucket == null || bucket.time < time) {
                bucket = new Bucket();
                bucket.time = time;
                buckets.add(bucket);
            }

            int bucketValueCount = bucket.valueCounts.get(value) == null ? 0 : bucket.valueCounts.get(value);
            bucket.valueCounts.put(value, bucketValueCount + 1);
            int prevValueCount = valueCounts.get(value) == null ? 0 : valueCounts.get(value);
            valueCounts.put(value, prevValueCount + 1);
        }

        /**
         * Throws NoSuchElementException when the tracker is empty, so callers check isEmpty first.
         */
        public synchronized int getMin() {
            return valueCounts.firstKey();
        }

        public synchronized int getMax() {
            return valueCounts.lastKey();
        }

        public synchronized boolean isEmpty() {
            return valueCounts.isEmpty();
        }
    }

    /**
     * Works like the int version but with double keys. TreeMap orders them by Double.compareTo, so
     * -0.0 and 0.0 are distinct values and NaN sorts above all others.
     */
    public static class DoubleRollingRange {
        static class Bucket {
            long time;
            TreeMap<Double, Integer> valueCounts = new TreeMap<>();

            private Bucket() {
            }
        }

        private final Deque<Bucket> buckets = new LinkedList<>();
        private final TreeMap<Double, Integer> valueCounts = new TreeMap<>();

        public synchronized void expireBefore(long time) {
            Bucket head = buckets.peek();
            while (head != null && head.time < time) {
                head = buckets.peek();
                if (head != null) {
                    if (head.time < time) {
                        buckets.remove();

                        for (Map.Entry<Double, Integer> c : head.valueCounts.entrySet()) {
                            double expiredValue = c.getKey();
                            int currentCount = valueCounts.get(expiredValue);
                            int newCount = currentCount - c.getValue();
                            assert newCount >= 0;
                            if (newCount == 0) {
                                valueCounts.remove(expiredValue);
                            } else {
                                valueCounts.put(expiredValue, newCount);
                            }
                        }
                    }
                }
            }
        }

        public synchronized void addValue(long time, double value) {
            Bucket bucket = buckets.peekLast();
            if (bucket == null || bucket.time < time) {
                bucket = new Bucket();
                bucket.time = time;
                buckets.add(bucket);
            }

            int bucketValueCount = bucket.valueCounts.get(value) == null ? 0 : bucket.valueCounts.get(value);
            bucket.valueCounts.put(value, bucketValueCount + 1);
            int prevValueCount = valueCounts.get(value) == null ? 0 : valueCounts.get(value);
            valueCounts.put(value, prevValueCount + 1);
        }

        public synchronized double getMin() {
            return valueCounts.firstKey();
        }

        public synchronized double getMax() {
            return valueCounts.lastKey();
        }

        public boolean isEmpty() {
            return valueCounts.isEmpty();
        }
    }

    /**
     * Maps a value in from..to onto -scaleFrom..scaleFrom along a square-root curve that is flat
     * near from and steepest near to. Example: from 0, to 100 and scaleFrom 10 give -10 at 0, 0 at
     * 75 and 10 at 100. Values past to make the root NaN, which rounds to 0.
     */
    public static int sqrtScaledPosition(int from, int to, int value, int scaleFrom) {
        return (int) Math.round((1 - 2 * Math.sqrt(1 - (double) (value - from) / (double) (to - from))) * (double) scaleFrom);
    }
}
