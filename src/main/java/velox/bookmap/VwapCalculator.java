/*
 * Maintains a per-bin VWAP series that resets at configured reset points. The constructor can seed
 * startState from the PageCache. onEvent folds in aggregated trades and addVolume folds in single
 * trades. onShift scrolls the series and fills new bins with the running average.
 */
package velox.bookmap;

import java.util.Arrays;

import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.config.beans.studies.VwapSettings;

public class VwapCalculator {

	private WeightedAverage running;
	private WeightedAverage startState;
	public final double[] values;

	private final VwapSettings settings;
	private final long period;
	private Long lastResetPoint;
	private long nextTimestamp;

	public VwapCalculator(int size, long nextTimestamp, long period, VwapSettings settings, PageCache cache) {
		this.settings = settings;
		this.period = period;
		// Stored as the last timestamp of the current period, while the reset point is looked up
		// with the timestamp as given.
		this.nextTimestamp = nextTimestamp + period - 1;
		this.values = new double[size];
		this.running = new WeightedAverage();
		this.startState = new WeightedAverage();
		Long resetPoint = TimerFactory.resetPointAt(nextTimestamp, settings.getResetPoints(),
			settings.isSessionStartTimeEnabled());
		if (resetPoint != null && cache != null) {
			// load from cache or compute once
			WeightedAverage.Snapshot cached = cache.getEntry(resetPoint);
			if (cached != null) {
				// A cached snapshot is reused; otherwise the start state is computed from the
				// cached events and stored back.
				this.startState.restore(cached);
			} else {
				AggregationEventsBundle val = cache.getValue(resetPoint);
				if (val != null) {
					this.startState.accumulateEvent(val.tradeAggregation);
					cache.putEntry(resetPoint, this.startState.snapshot());
				}
			}
		}
		lastResetPoint = resetPoint;
	}

	public void onEvent(TradeAggregationEvent e) {
		this.running.accumulateEvent(e);
		// startState is subtracted from the running state on the first event and then emptied, so
		// later events take a difference with an empty average.
		this.running = this.running.difference(this.startState);
		this.startState = new WeightedAverage();
		Arrays.fill(this.values, this.running.average());
	}

	public void onShift(int shift, int lastIdx, int newVisibleVal) {
		int from = lastIdx;
		// For shift 2, lastIdx 9 and newVisibleVal 0, bins 2..9 move to 0..7 and bins 8 and 9 get
		// the running average.
		if (shift > 0) {
			for (int i = shift; i <= lastIdx; i++) {
				this.values[i - shift] = this.values[i];
			}
			from -= shift;
			newVisibleVal += shift;
		}

		// reset if needed
		this.nextTimestamp += newVisibleVal * this.period;
		Long resetPoint = TimerFactory.resetPointAt(this.nextTimestamp, this.settings.getResetPoints(),
			this.settings.isSessionStartTimeEnabled());
		// running restarts only when the reset point differs from the last one.
		if (resetPoint != null && (lastResetPoint == null || !lastResetPoint.equals(resetPoint))) {
			this.lastResetPoint = resetPoint;
			this.running.reset();
		}
		for (int i = from + 1; i <= from + newVisibleVal; i++) {
			this.values[i] = this.running.average();
		}
	}

	public void addVolume(double price, int volume, int idx) {
		this.running.accumulate(price, volume);
		this.values[idx] = this.running.average();
	}

}
