/*
 * Running volume-weighted price average that keeps price times volume in sum and total volume in
 * count. It can be copied, diffed against a base, and saved to or restored from a Snapshot.
 */
package velox.bookmap;

import java.io.Serializable;
import java.util.Map;

import velox.api.layer1.datastructure.events.TradeAggregationEvent;

public class WeightedAverage implements Serializable {

    public double sum = 0.0;
    public long count = 0;

    public void accumulate(double price, int volume) {
        sum += price*volume;
        count += volume;
    }

    public double average() {
        // Zero volume yields NaN rather than dividing by zero.
        return count == 0 ? Double.NaN : sum/count;
    }

    public void reset() {
        sum = 0.0;
        count = 0;
    }

    public WeightedAverage copy() {
        WeightedAverage result = new WeightedAverage();
        result.sum = this.sum;
        result.count = this.count;
        return result;
    }

    public WeightedAverage difference(WeightedAverage base) {
        WeightedAverage result = new WeightedAverage();
        // Takes the absolute difference of each field. With sum 500 and count 5 against a base of
        // 200 and 2, the result is 300/3, an average of 100.
        result.sum = Math.abs(this.sum - base.sum);
        result.count = Math.abs(this.count - base.count);
        return result;
    }

    public void accumulateEvent(TradeAggregationEvent sell) {
        accumulateAggressors(sell.askAggressorMap);
        accumulateAggressors(sell.bidAggressorMap);
    }

    private void accumulateAggressors(Map<Double, Map<Integer, Integer>> aggressorMap) {

        for (Map.Entry<Double, Map<Integer, Integer>> e1 : aggressorMap.entrySet()) {
            double price = e1.getKey();
            for (Map.Entry<Integer, Integer> e2 : e1.getValue().entrySet()) {
                // Volume is the inner key times its value. Price 10.5 with {2:3} adds volume 6 and
                // adds 63 to the sum.
                accumulate(price, e2.getKey() * e2.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return "[" + sum + " / " + count + " = " + average() + "]";
    }

    public static class Snapshot {
        public double value = 0;
        public long count = 0;
        public Snapshot(double value, long count) {
            this.value = value;
            this.count = count;
        }
    }

    /**
     * Overwrites both fields, so a snapshot taken earlier brings back that exact state.
     */
    public void restore(Snapshot snapshot) {
        sum = snapshot.value;
        count = snapshot.count;
    }

    public Snapshot snapshot() {
        return new Snapshot(sum, count);
    }
}
