/*
 * Builds heatmap trade dots by regrouping the inherited per-bin volumes and average prices into
 * clusters, then writing those clusters back into the bins. recalculate() runs cluster() with the
 * configured type and, when smartThreshold is set, runs a second SMART pass over the result.
 * cluster() bisects a radius threshold until the largest dot matches targetHeight, picks a
 * technique through collectClusters(), and rewrites the bins. shift() and addTrade() keep
 * buyVolume, sellVolume, pivotIndex and anchorIndex consistent as bins scroll and trades arrive.
 * The static weighting and weightScale are shared by every instance.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import velox.config.beans.studies.ClusteringType;

public class ClusteringAggregator extends AveragePriceBuffer implements RadiusCalculator {

	protected static final Function<Double, DotScorer> defaultWeighting = DotScorers::createRadiusScorer;
	/**
	 * Builds a pair scorer with -ln(size) for both arguments, so a size of 10 gives about -2.30
	 * for each.
	 */
	protected static final Function<Double, DotScorer> logWeighting = size -> {
		Double logW = -Math.log(size);
		return DotScorers.createPairScorer(logW, logW);
	};

	/**
	 * Multiplier shared by scaleWeight and unscaleWeight, which must stay inverse; it is static,
	 * so a change affects every aggregator.
	 */
	protected static double weightScale = 2.0;
	/**
	 * Factory that clusterSmart uses to build the merge scorer from the SMART threshold; it is
	 * static and shared across instances.
	 */
	protected static Function<Double, DotScorer> weighting = defaultWeighting;

	public ClusteringType clusteringType;
	public double clusterSize;
	public double smartThreshold;
	public boolean absoluteDistance;

	private BookSampler context;
	private HeatmapTimeframe profileModel;
	private double targetHeight = 0;
	/**
	 * NaN until the first bisection in cluster() calibrates it; after that it is the threshold
	 * passed to setMinRadius and computeCircleRadius.
	 */
	private double threshold = Double.NaN;

	/**
	 * Bid and ask volume of the bins already shifted out, summed by shift(); clusterByVolume uses
	 * their total so volume boundaries stay aligned after scrolling.
	 */
	public int buyVolume = 0;
	public int sellVolume = 0;
	/**
	 * clusterByPrice never merges bins at or before this index; cluster() sets it one bin before a
	 * highlighted cluster.
	 */
	public int pivotIndex = 0;
	/**
	 * Bin of the highlighted cluster, or -1 for none; clusterSmart keeps it out of merging and
	 * addTrade treats it specially.
	 */
	public int anchorIndex = -1;

	public interface ClusterModel {
		void setThreshold(double threshold);
		double getModelWeight(int volume, double newWeight);
		double getDefaultWidth();
	}

	public interface HeatmapTimeframe {
		double getRowHeightPx();
		double computeCircleRadius(int volume, double radius);
		void setMinRadius(double rawCircleSize);
	}

	public ClusteringAggregator(
		BookSampler context,
		ClusteringType clusteringType,
		boolean absoluteDistance,
		double clusterSize,
		double smartThreshold
	) {
		// The bins are sized to the sampler's sample count, and profileModel is taken from the
		// sampler's input.
		super(context.sampleCount);
		this.clusteringType = clusteringType;
		this.absoluteDistance = absoluteDistance;
		this.clusterSize = clusterSize;
		this.smartThreshold = smartThreshold;
		this.context = context;
		this.profileModel = context.input.clusterModel;
	}

	public void setTargetHeight(double targetHeight) {
		this.targetHeight = targetHeight;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	@Override
	public void shift(int idx, int newVisibleIndex) {
		// Before the buffer shifts by idx, the bid and ask volume of bins 0..idx-1 go into the
		// running totals and both indices move down by idx. An anchor at 3 with idx 5 becomes -1.
		if (idx > 0) {
			for (int i = 0; i < idx; i++) {
				this.buyVolume += this.bidVolumes[i];
				this.sellVolume += this.volumes[i] - this.bidVolumes[i];
			}
			this.pivotIndex -= idx;
			this.anchorIndex = this.anchorIndex >= idx ? this.anchorIndex - idx : -1;
		}
		super.shift(idx, newVisibleIndex);
	}

	public void recalculate() {
		cluster(this.clusteringType, this.clusterSize);
		// The SMART pass reads the bins that the first pass just rewrote.
		if (!Double.isNaN(this.smartThreshold)) {
			cluster(ClusteringType.SMART, this.smartThreshold);
		}
	}

	private void cluster(ClusteringType ctype, double csize) {
		ArrayList<DotSnapshot> clusters = null;
		double clusterH = 0;
		this.profileModel.setMinRadius(this.threshold);
		for (int i = 0; i <= this.context.currentIndex; i++) {
			clusterH = Math.max(computeRadius(this.bidVolumes[i], this.volumes[i] - this.bidVolumes[i]), clusterH);
		}

		// A rebuild is forced only when the current threshold lets a dot exceed the target by more
		// than 10.
		boolean needRebuild = clusterH > this.targetHeight + 10;
		if (!Double.isNaN(this.threshold) && !needRebuild) {
			clusters = collectClusters(ctype, csize);
		} else {
			// bisect the threshold until the largest cluster matches the target height
			double t = (Double.isNaN(this.threshold) || !needRebuild ? 100.0 : this.threshold);
			// The upper bound is 100 when no threshold is known, otherwise the current threshold
			// that produced dots that were too tall. With t0 = 0 the first try is 50, then 25 if
			// the dots are too tall or 75 if not.
			double t0 = 0;
			// At most 25 halvings run, narrowing the interval to 100/2^25; the loop stops early
			// once the largest radius is within 0.5 of targetHeight.
			for (int i = 0; i < 25; i++) {
				this.threshold = (t0 + t) / 2.0;

				clusters = collectClusters(ctype, csize);
				clusterH = 0;
				// A null result means the technique leaves the bins as they are, so the raw bins
				// are measured instead.
				if (clusters == null) {
					for (int j = 0; j <= this.context.currentIndex; j++) {
						clusterH = Math.max(computeRadius(this.bidVolumes[j], this.volumes[j] - this.bidVolumes[j]), clusterH);
					}
				} else {
					clusterH = clusters.stream().mapToDouble((x) -> computeRadius(x.bidCount, x.askCount)).max().orElse(0.0);
				}
				if (this.targetHeight - .5 < clusterH && clusterH < this.targetHeight + .5) {
					break;
				}
				if (clusterH > this.targetHeight) {
					t = this.threshold;
				} else {
					t0 = this.threshold;
				}
			}
			// After an early break, t0 and t are unchanged, so this is the threshold just tested;
			// the clusters are then rebuilt with it applied to the model.
			this.threshold = (t0 + t) / 2.0;
			this.profileModel.setMinRadius(this.threshold);
			clusters = collectClusters(ctype, csize);
		}

		// A null result from collectClusters leaves the bins untouched.
		if (clusters == null) return;

		// aggregate to picture
		resetBins();
		// The anchor is cleared here, and only a highlighted cluster sets it again, with
		// pivotIndex one bin before it.
		this.anchorIndex = -1;
		for (DotSnapshot cluster : clusters) {
			int x = (int) Math.round(cluster.x);
			if (x < 0 || x >= this.size) continue;
			int volume = cluster.bidCount + cluster.askCount;
			// Prices combine weighted by volume: 10 at 100.0 plus a cluster of 30 at 101.0 gives
			// (1000 + 3030) / 40 = 100.75.
			this.averages[x] = (this.volumes[x] * this.averages[x] + cluster.y * volume) / (volume + this.volumes[x]);

			this.volumes[x] += volume;
			this.bidVolumes[x] += cluster.bidCount;
			if (this.absoluteDistance) updateLevel(x);
			if (cluster.highlighted) {
				this.anchorIndex = x;
				this.pivotIndex = x - 1;
			}
		}
	}

	private void resetBins() {
		for (int i = 0; i < this.size; i++) {
			this.averages[i] = 0.0;
			this.volumes[i] = 0;
			this.bidVolumes[i] = 0;
		}
		this.pivotIndex = 0;
	}

	private ArrayList<DotSnapshot> collectClusters(ClusteringType ctype, double csize) {
		// BY_TIME may return null, and any type not listed also yields null; cluster() treats null
		// as no change.
		switch (ctype) {
			case BY_PRICE:
				return ClusteringAggregator.this.clusterByPrice();
			case BY_VOLUME:
				return ClusteringAggregator.this.clusterByVolume(csize);
			case BY_TIME:
				return ClusteringAggregator.this.clusterByTime(csize);
			case SMART:
				return ClusteringAggregator.this.clusterSmart(csize);
		}
		return null;
	}

	/* CLUSTER TECHNIQUES */

	private ArrayList<DotSnapshot> clusterByPrice() {
		// Runs of non-empty bins after pivotIndex with the same average price merge into one dot,
		// placed at the bin before the price changes. Bins up to pivotIndex stay single, and the
		// last run is placed at currentIndex as a flagged snapshot.
		ArrayList<DotSnapshot> clusters = new ArrayList<>();

		DotCluster curCluster = null;
		double curPrice = Double.NaN;
		for (int i = 0; i <= this.context.currentIndex; i++) {
			int bidVol = this.bidVolumes[i];
			int askVol = this.volumes[i] - this.bidVolumes[i];
			double avgPrice = this.averages[i];
			if (bidVol + askVol <= 0) {
				continue;
			} else if (i <= this.pivotIndex) {
				clusters.add(new DotSnapshot(new DotCluster(i, avgPrice, bidVol, askVol)));
			} else if (curCluster == null || isPriceDifferent(curPrice, avgPrice)) {
				if (curCluster != null) {
					curCluster.setX(Math.max(0, i - 1));
					clusters.add(new DotSnapshot(curCluster));
				}
				curCluster = new DotCluster(i, avgPrice, bidVol, askVol);
				curPrice = avgPrice;
			} else {
				curCluster = DotCluster.merge(curCluster, new DotCluster(i, avgPrice, bidVol, askVol));
			}
		}
		if (curCluster != null) {
			curCluster.setX(this.context.currentIndex);
			clusters.add(new DotSnapshot(curCluster, true));
		}

		return clusters;
	}

	private boolean isPriceDifferent(double a, double b) {
		// Any difference above 1e-20 counts, so for ordinary prices only equal averages merge.
		return Math.abs(b - a) > 1e-20;
	}

	private ArrayList<DotSnapshot> clusterSmart(double thresh) {
		// Each non-empty bin's distance below referenceIndex is scaled to pixels; reference 105,
		// average 100 and row height 4 give 5 * 4 * 2 = 40. The anchor bin skips merging and is
		// appended as a flagged dot.
		ArrayList<DotSnapshot> clusters = new ArrayList<>();
		ArrayList<RadiusDot> smartClusters = new ArrayList<>();
		ArrayList<DotSnapshot> pivots = new ArrayList<>();

		double defaultWidth = this.profileModel.getRowHeightPx();
		for (int i = 0; i <= this.context.currentIndex; i++) {
			int bidVol = this.bidVolumes[i];
			int askVol = this.volumes[i] - this.bidVolumes[i];
			if (bidVol + askVol <= 0) {
				continue;
			}
			double value = this.context.referenceIndex - this.averages[i];
			double absVal = scaleWeight(value, defaultWidth);
			if (i == this.anchorIndex) {
				pivots.add(new DotSnapshot(new DotCluster(i, this.averages[i], bidVol, askVol), true));
			} else {
				smartClusters.add(new RadiusDot(i, absVal, bidVol, askVol, this));
			}
		}

		// DotMerger merges the dots with a scorer built from thresh, then placeClusters turns each
		// y back into a price.
		DotScorer smartScorer = weighting.apply(thresh);
		applyWeighting(smartClusters, smartScorer);
		placeClusters(smartClusters, clusters, this.context, defaultWidth);
		clusters.addAll(pivots);

		return clusters;
	}

	private ArrayList<DotSnapshot> clusterByTime(double secInterval) {
		ArrayList<DotSnapshot> clusters = new ArrayList<>();

		// Seconds are rounded to whole seconds before conversion to nanoseconds. Below 0.5 s the
		// interval is 0, and like an interval for which sampleCount intervals fall short of
		// getSampleSpan(), this returns null.
		long interval = TimeUnit.SECONDS.toNanos(Math.round(secInterval));
		if (interval == 0 || this.context.sampleCount * interval < this.context.getSampleSpan()) {
			return null;
		}

		long prevCluster = -1;
		DotCluster curCluster = null;
		for (int i = 0; i <= this.context.currentIndex; i++) {
			int bidVol = this.bidVolumes[i];
			int askVol = this.volumes[i] - this.bidVolumes[i];
			if (bidVol + askVol > 0) {
				// Bins are grouped into buckets by toTime(i) / interval. With 60 s buckets, a bin
				// at 125 s falls in bucket 2, and the finished bucket is placed at the index of
				// 180 s minus 1 ns. It is dropped if that index lies outside the buffer.
				long cluster = this.context.toTime(i) / interval;
				if (cluster != prevCluster) {
					if (curCluster != null) {
						int endIdx = (int) this.context.toIndex((prevCluster + 1) * interval - 1);
						if (endIdx >= 0 && endIdx < this.context.sampleCount) {
							curCluster.setX(endIdx);
							clusters.add(new DotSnapshot(curCluster));
						}
					}
					curCluster = new DotCluster(i, this.averages[i], bidVol, askVol);
					prevCluster = cluster;
				} else if (curCluster == null) {
					curCluster = new DotCluster(i, this.averages[i], bidVol, askVol);
				} else {
					curCluster = DotCluster.merge(curCluster, new DotCluster(i, this.averages[i], bidVol, askVol));
				}
			}
		}
		// The last bucket is placed at its end index when that index has already been reached. If
		// the bucket ends past currentIndex, it is flagged at currentIndex instead, and a negative
		// end index drops it.
		if (curCluster != null) {
			int endIdx = (int) this.context.toIndex((prevCluster + 1) * interval - 1);
			if (endIdx >= 0 && endIdx <= this.context.currentIndex) {
				curCluster.setX(endIdx);
				clusters.add(new DotSnapshot(curCluster));
			} else if (endIdx > 0) {
				curCluster.setX(this.context.currentIndex);
				clusters.add(new DotSnapshot(curCluster, true));
			}
		}

		return clusters;
	}

	private ArrayList<DotSnapshot> clusterByVolume(double vInterval) {
		ArrayList<DotSnapshot> clusters = new ArrayList<>();

		// The interval must round to at least 1, since % by zero throws. curSize starts with the
		// shifted-out volume modulo the interval, but curBid and curAsk do not include it.
		int interval = (int) Math.round(vInterval);
		int curSize = (this.buyVolume + this.sellVolume) % interval;
		int curBid = 0;
		int curAsk = 0;
		DotCluster curCluster = new DotCluster();
		for (int i = 0; i <= this.context.currentIndex; i++) {
			int bidVol = this.bidVolumes[i];
			int askVol = this.volumes[i] - this.bidVolumes[i];
			int totalVol = bidVol + askVol;
			if (totalVol > 0) {
				// A bin that completes the interval emits the fill plus whole intervals of its
				// overflow, split by its bid share. With interval 100, curSize 70, bid 60 and ask
				// 40: fill 30, overflow 70, so 30 is emitted as bid 18 and ask 12, and 42 and 28
				// start the next cluster.
				if (curSize + totalVol >= interval) {
					int bidTmp = interval - curSize;
					int askTmp = totalVol - bidTmp;

					int resTmp = askTmp - askTmp % interval + bidTmp;
					// The long product avoids int overflow for large volumes.
					int bidDiff = (int) ((long) bidVol * resTmp / totalVol);
					int askDiff = resTmp - bidDiff;
					// The emitted dot takes the price of the bin that completes it.
					DotCluster newCluster = new DotCluster(i, this.averages[i], bidDiff + curBid, askDiff + curAsk);
					newCluster.setX(i);
					clusters.add(new DotSnapshot(newCluster));

					curBid = bidVol - bidDiff;
					curAsk = askVol - askDiff;
					curCluster = new DotCluster(i, this.averages[i], curBid, curAsk);
					curSize = curBid + curAsk;
				} else {
					curCluster = DotCluster.merge(curCluster, new DotCluster(i, this.averages[i], bidVol, askVol));
					curCluster.setX(i);
					curSize += totalVol;
					curBid += bidVol;
					curAsk += askVol;
				}
			}
		}
		// A trailing cluster of at least one interval is cut at a multiple of the interval, and
		// any rest is flagged at currentIndex. A smaller non-empty cluster is flagged at
		// currentIndex.
		if (curCluster.getSize() >= interval) {
			int x = (int) Math.round(curCluster.getPoint().getX());
			int bidTmp = curCluster.getBidCount();
			int askTmp = curCluster.getAskCount();
			int totalVol = bidTmp + askTmp;

			int resTmp = totalVol - totalVol % interval;
			int bidDiff = (int) ((long) bidTmp * resTmp / totalVol);
			int askDiff = resTmp - bidDiff;
			DotCluster newCluster = new DotCluster(x, this.averages[x], bidDiff + curBid, askDiff + curAsk);
			curCluster = DotCluster.merge(curCluster, newCluster);
			curCluster.setX(x);
			clusters.add(new DotSnapshot(curCluster));

			bidDiff = bidTmp - bidDiff;
			askDiff = askTmp - askDiff;
			if (bidDiff + askDiff > 0) {
				newCluster = new DotCluster(x, this.averages[x], bidDiff, askDiff);
				newCluster.setX(this.context.currentIndex);
				clusters.add(new DotSnapshot(newCluster, true));
			}
		} else if (curCluster.getSize() > 0) {
			curCluster.setX(this.context.currentIndex);
			clusters.add(new DotSnapshot(curCluster, true));
		}

		return clusters;
	}

	private void placeClusters(
		ArrayList<? extends DotCluster> clusters, ArrayList<DotSnapshot> weightedClusters, BookSampler context, double weightUnit
	) {
		for (DotCluster cluster : clusters) {
			// Each cluster's point is changed in place, with y going from scaled distance back to
			// a price, the inverse of scaleWeight.
			cluster.getPoint().setLocation(cluster.getPoint().getX(), context.referenceIndex
				- unscaleWeight(cluster.getPoint().getY(), weightUnit));

			weightedClusters.add(new DotSnapshot(cluster));
		}
	}

	private double scaleWeight(double x, double pixelInUnit) {
		return x * pixelInUnit * weightScale;
	}

	private double unscaleWeight(double x, double pixelInUnit) {
		return x / (pixelInUnit * weightScale);
	}

	private void applyWeighting(ArrayList<RadiusDot> dots, DotScorer dotScorer) {
		DotMerger.mergeDots(dots, dotScorer, 0.0, this);
	}

	@Override
	public double computeRadius(int bidVolume, int askVolume) {
		// With absoluteDistance, the size is the bid-ask imbalance, so bid 30 and ask 10 give 20
		// instead of 40; the current threshold is passed on to the model.
		int totalVolume = this.absoluteDistance ? Math.abs(bidVolume - askVolume) : bidVolume + askVolume;
		return this.profileModel.computeCircleRadius(totalVolume, threshold);
	}

	@Override
	public void addTrade(int index, TradeEvent trade, boolean useClientId) {
		// When a client-id trade reaches the non-empty anchor bin at a new price and the anchor is
		// not bin 0, the anchor's bid and ask volume move into the previous bin. The anchor is
		// then emptied before the trade is added.
		if (useClientId && index == this.anchorIndex && this.volumes[index] > 0 && isPriceDifferent(averages[index], trade.price) && index > 0) {
			this.addToAverage(index - 1, this.averages[index], this.bidVolumes[index], true);
			this.addToAverage(index - 1, this.averages[index], this.volumes[index] - this.bidVolumes[index], false);
			this.volumes[index] = this.bidVolumes[index] = 0;
		}
		super.addTrade(index, trade, useClientId);
		if (this.absoluteDistance) this.updateLevel(index);
	}

	private void updateLevel(int idx) {
		int bVolume = this.bidVolumes[idx];
		// Bid is netted against ask: bid 30 of 50 leaves 10 as bid volume, while bid 10 of 50
		// leaves 30 with no bid volume.
		int delta = bVolume - (this.volumes[idx] - bVolume);
		if (delta > 0) {
			this.volumes[idx] = delta;
			this.bidVolumes[idx] = delta;
		} else {
			this.volumes[idx] = -delta;
			this.bidVolumes[idx] = 0;
		}
	}

}
