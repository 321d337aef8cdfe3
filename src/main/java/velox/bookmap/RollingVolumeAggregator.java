/*
 * Keeps a weighted average over a sliding time window. addAt feeds the inherited average and a
 * bucket for that time, and evictBefore subtracts whole buckets older than a cutoff from sum and
 * count. Every add and eviction is repeated on each child aggregator.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;

public class RollingVolumeAggregator extends WeightedAverage {
	class Bucket {
		double notional;
		long volume;
		long time;

		private Bucket() {}
	}
	private ArrayList<RollingVolumeAggregator> children = new ArrayList<RollingVolumeAggregator>();
	private Deque<Bucket> buckets = new LinkedList<Bucket>();

	@Override
	public void accumulate(double x, int weight) {
		// Plain accumulate is rejected because it would bypass the time buckets and the children.
		throw new RuntimeException("Use different version of this method");
	}

	public synchronized void addAt(double x, int weight, long time) {
		super.accumulate(x, weight);
		Bucket bucket = buckets.peekLast();
		// A new bucket starts only when the time is later than the newest bucket. Equal or earlier
		// times merge into the last bucket, so adds at 10, 10 and 12 give two buckets.
		if (bucket == null || bucket.time < time) {
			bucket = new Bucket();
			bucket.time = time;
			buckets.add(bucket);
		}
		bucket.notional += x * weight;
		bucket.volume += weight;
		for (RollingVolumeAggregator child : children) {
			child.addAt(x, weight, time);
		}
	}

	/**
	 * Removes buckets from the oldest until it reaches one at or after time. With buckets at 5, 8
	 * and 12, evictBefore(10) removes 5 and 8.
	 */
	public synchronized void evictBefore(long time) {
		Bucket bucket = buckets.peek();
		while (bucket != null && bucket.time < time) {
			bucket = buckets.peek();
			if (bucket == null || bucket.time >= time) {
				break;
			}
			buckets.remove();
			sum -= bucket.notional;
			count -= bucket.volume;
		}
		for (RollingVolumeAggregator child : children) {
			child.evictBefore(time);
		}
	}
}
