/*
 * Groups up to three ExpiringVolumeHistogram instances over the same index range. Each operation
 * (resize, key expiry, full reset, recording volume) goes to whichever histograms the init methods
 * created. Histograms never initialized stay null and are skipped. applyUpdate also updates trade
 * counters, which live in two caches kept across calls.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.common.Utils;
import velox.common.Utils.CounterContext;
import velox.common.Utils.TradeCounters;
import velox.config.beans.ColumnSettings;

public class ColumnSet extends AbstractColumn {
	private ExpiringVolumeHistogram primary;
	private ExpiringVolumeHistogram secondary;
	private ExpiringVolumeHistogram tertiary;
	private Map<Integer, TradeCounters> cacheFirst = new HashMap<>();
	private Map<Integer, TradeCounters> cacheSecond = new HashMap<>();

	/**
	 * The argument order differs from the superclass constructor: the bounds come first, then the
	 * side flag.
	 */
	public ColumnSet(int minIndex, int maxIndex, boolean bySide, ColumnSettings settings) {
		super(bySide, minIndex, maxIndex, settings);
	}

	@Override
	public void initPrimary() {
		primary = new ExpiringVolumeHistogram(minIndex, maxIndex, true);
	}

	@Override
	public void initSecondary() {
		secondary = new ExpiringVolumeHistogram(minIndex, maxIndex, true);
	}

	@Override
	public void initTertiary() {
		tertiary = new ExpiringVolumeHistogram(minIndex, maxIndex, true);
	}

	public ExpiringVolumeHistogram getPrimary() {
		return primary;
	}

	public ExpiringVolumeHistogram getSecondary() {
		return secondary;
	}

	public ExpiringVolumeHistogram getTertiary() {
		return tertiary;
	}

	public void resizeColumns(int diffMin, int diffMax) {
		if (primary != null) {
			primary.shiftBuckets(diffMin, diffMax);
		}
		if (secondary != null) {
			secondary.shiftBuckets(diffMin, diffMax);
		}
		if (tertiary != null) {
			tertiary.shiftBuckets(diffMin, diffMax);
		}
	}

	/**
	 * Expires key x in each histogram at currentTime. The cast to int passes only the low 32 bits
	 * of the time. It then gives both counter caches, the reset event and the full time to
	 * Utils.updateCounters.
	 */
	public void applyUpdate(int x, boolean isBuy, ResetEvent resetEvent, long currentTime) {
		final CounterContext counterContext = new CounterContext(cacheFirst, cacheSecond, resetEvent, currentTime);
		if (primary != null) {
			primary.expireKey(x, (int) currentTime);
		}
		if (secondary != null) {
			secondary.expireKey(x, (int) currentTime);
		}
		if (tertiary != null) {
			tertiary.expireKey(x, (int) currentTime);
		}
		Utils.updateCounters(counterContext);
	}

	public void resetColumns() {
		if (primary != null) {
			primary.expireAll();
		}
		if (secondary != null) {
			secondary.expireAll();
		}
		if (tertiary != null) {
			tertiary.expireAll();
		}
	}

	public void addValues(int delta, int width, long time, boolean isMax) {
		if (primary != null) {
			primary.recordVolume(delta, width, time, isMax);
		}
		if (secondary != null) {
			secondary.recordVolume(delta, width, time, isMax);
		}
		if (tertiary != null) {
			tertiary.recordVolume(delta, width, time, isMax);
		}
	}

}
