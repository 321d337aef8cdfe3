/*
 * Tracks quoted volume per price as a total and, when useBuckets is set, as an array of time
 * buckets, with lower buckets earlier. Volume that expires or is deducted moves into a per-price
 * pending balance. Each non-master instance owns a master of the same size: record and forward
 * methods write only to the master, expiry and bucket shifts apply to both, and getVolumes reads
 * the master's totals.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of quoted volume at price level, and expires timed out quotes.
 */
public class ExpiringVolumeHistogram {

	/**
	 * Created only when useBuckets is set, and null otherwise.
	 */
	private Map<Integer, int[]> bucketsByPrice;
	private Map<Integer, Integer> totals = new ConcurrentHashMap<>();
	/**
	 * Volume taken out of totals by expiry, deltas or shifts, which removeVolume later draws on.
	 */
	private Map<Integer, Integer> pending = new HashMap<>();
	private ExpiringVolumeHistogram master;

	protected final int priceLevels;
	protected final int timeBuckets;

	public final boolean useBuckets;
	public final boolean isMaster;

	public ExpiringVolumeHistogram(int priceLevels, int timeBuckets, boolean useBuckets) {
		this(priceLevels, timeBuckets, useBuckets, false);
	}

	public ExpiringVolumeHistogram(int priceLevels, int timeBuckets, boolean useBuckets, boolean isMaster) {
		this.bucketsByPrice = useBuckets ? new ConcurrentHashMap<>() : null;

		this.priceLevels = priceLevels;
		this.timeBuckets = timeBuckets;
		this.useBuckets = useBuckets;
		this.isMaster = isMaster;

		if (!isMaster) {
			this.master = new ExpiringVolumeHistogram(priceLevels, timeBuckets, useBuckets, true);
		}
	}

	/*
	 * High-level API
	 */

	public synchronized void addVolume(int price, int quoteSize, long time, boolean doAdjust) {
		// With buckets on, volume is added only when doAdjust is set. A time past the last bucket
		// is clamped, so time 25 with 10 buckets lands in bucket 9.
		if (!this.useBuckets || doAdjust) {
			this.totals.put(price, this.totals.getOrDefault(price, 0) + quoteSize);

			int t = time >= this.timeBuckets ? this.timeBuckets - 1 : (int) time;
			if (this.useBuckets) {
				int[] vTimed = this.bucketsByPrice.computeIfAbsent(price, (x) -> new int[this.timeBuckets]);
				vTimed[t] += quoteSize;
				this.bucketsByPrice.put(price, vTimed);
			}
		}
	}

	public synchronized void recordVolume(int price, int quoteSize, long time, boolean doAdjust) {
		if (this.isMaster) {
			this.addVolume(price, quoteSize, time, doAdjust);
		} else {
			this.master.recordVolume(price, quoteSize, time, doAdjust);
		}
	}

	public synchronized void applyDelta(Map<Integer, Integer> quoteSizeAvg) {
		for (Map.Entry<Integer, Integer> e : quoteSizeAvg.entrySet()) {
			int price = e.getKey();
			int quoteSize = e.getValue();
			// Each delta is subtracted from the total and from bucket 0, and credited to pending.
			this.totals.put(price, this.totals.getOrDefault(price, 0) - quoteSize);
			if (this.useBuckets) {
				this.bucketsByPrice.computeIfAbsent(price, (x) -> new int[this.timeBuckets])[0] -= quoteSize;
			}
			this.pending.put(price, this.pending.getOrDefault(price, 0) + quoteSize);
		}
	}

	public synchronized void forwardDelta(Map<Integer, Integer> quoteSizeAvg) {
		if (this.isMaster) {
			this.applyDelta(quoteSizeAvg);
		} else {
			this.master.forwardDelta(quoteSizeAvg);
		}
	}

	/*
	 * Low-level API
	 */

	public synchronized void removeVolume(int price, int quoteSize) {
		// Removal draws on pending first, and any shortfall comes from the total and from the
		// buckets, lowest first. With pending 5 and a removal of 8, the total drops by 3, and a
		// bucket 0 holding 2 becomes 0 with -1 carried to bucket 1.
		this.pending.put(price, this.pending.getOrDefault(price, 0) - quoteSize);
		if (this.pending.getOrDefault(price, 0) < 0) {
			int val = this.pending.getOrDefault(price, 0);
			this.totals.put(price, this.totals.getOrDefault(price, 0) + val);
			this.pending.put(price, 0);
			if (this.useBuckets) {
				int[] vTimed = this.bucketsByPrice.computeIfAbsent(price, (x) -> new int[this.timeBuckets]);
				for (int i = 0; i < vTimed.length; i++) {
					vTimed[i] += val;
					if (vTimed[i] >= 0) break;
					val = vTimed[i];
					vTimed[i] = 0;
				}
				this.bucketsByPrice.put(price, vTimed);
			}
		}
	}

	public synchronized void forwardRemoveVolume(int price, int quoteSize) {
		if (this.isMaster) {
			this.removeVolume(price, quoteSize);
		} else {
			this.master.forwardRemoveVolume(price, quoteSize);
		}
	}

	public synchronized void expireBefore(int time) {
		// Buckets 0 through time expire for every price that has a total, with time clamped to the
		// last bucket.
		int t = time >= this.timeBuckets ? this.timeBuckets - 1 : time;
		for (Integer price : this.totals.keySet()) {
			this.expireLevel(price, t);
		}
		if (!this.isMaster) this.master.expireBefore(time);
	}

	public synchronized void expireAll() {
		this.expireBefore(this.timeBuckets - 1);
	}

	public synchronized void expireKey(int price, int time) {
		this.expireLevel(price, time >= this.timeBuckets ? this.timeBuckets - 1 : time);
		if (!this.isMaster) this.master.expireKey(price, time);
	}

	private void expireLevel(int price, int time) {
		// Without buckets the whole total expires. In both modes the expired sum moves from totals
		// to pending, and a missing bucket array is created as a side effect.
		int sum = 0;
		if (this.useBuckets) {
			int[] vTimed = this.bucketsByPrice.computeIfAbsent(price, (x) -> new int[this.timeBuckets]);
			for (int i = 0; i <= time; i++) {
				sum += vTimed[i];
				vTimed[i] = 0;
			}
		} else {
			sum = this.totals.getOrDefault(price, 0);
		}
		this.pending.put(price, this.pending.getOrDefault(price, 0) + sum);
		this.totals.put(price, this.totals.getOrDefault(price, 0) - sum);
	}

	/**
	 * Advance time
	 * 
	 * @param shift number of time buckets to shift down
	 * @param missed not used
	 */
	public synchronized void shiftBuckets(int shift, int missed) {
		// Only bucket mode changes here, but the master is still shifted even when shift is 0.
		if (shift != 0) {
			if (this.useBuckets) {
				this.shiftBucketsDown(shift, missed);
			}
		}
		if (!this.isMaster) this.master.shiftBuckets(shift, missed);
	}

	/**
	 * shift must not exceed timeBuckets. Five buckets [a,b,c,d,e] shifted by 2 become [c,d,e,0,0],
	 * with a+b moved to pending. A level whose remaining total is not positive is dropped from
	 * both maps, but its pending balance is kept.
	 */
	private void shiftBucketsDown(int shift, int missed) {
		for (Map.Entry<Integer, int[]> e : this.bucketsByPrice.entrySet()) {
			int price = e.getKey();
			int[] vTimed = e.getValue();

			int vol = this.totals.getOrDefault(price, 0);
			int vExp = this.pending.getOrDefault(price, 0);
			for (int i = 0; i < shift; i++) {
				vol -= vTimed[i];
				vExp += vTimed[i];
			}
			this.pending.put(price, vExp);

			if (vol > 0) {
				// shift down and reassign
				System.arraycopy(vTimed, shift, vTimed, 0, vTimed.length - shift);
				for (int i = this.timeBuckets - shift; i < this.timeBuckets; i++) {
					vTimed[i] = 0;
				}
				this.totals.put(price, vol);
			} else {
				// no volume left: drop the price level
				this.bucketsByPrice.remove(price);
				this.totals.remove(price);
			}
		}
	}

	/*
	 * Getters
	 */

	public synchronized Map<Integer, Integer> getVolumes() {
		return this.isMaster ? this.getTotalsView() : this.master.getVolumes();
	}

	public synchronized Map<Integer, Integer> getTotalsView() {
		// A read-only view of the live concurrent map, so it reflects later changes.
		return Collections.unmodifiableMap(this.totals);
	}

	public synchronized int[] toArray() {
		// Prices outside 0..priceLevels-1 are left out of the array.
		int[] stored = new int[this.priceLevels];
		for (Map.Entry<Integer, Integer> e : this.totals.entrySet()) {
			if (e.getKey() >= 0 && e.getKey() < this.priceLevels) {
				stored[e.getKey()] = e.getValue();
			}
		}
		return stored;
	}

}
