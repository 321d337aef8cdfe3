/*
 * Chart column that draws per-price bid and ask volumes as bars or numbers, plus a VWAP line,
 * taking its data from the histogram that the host type selects. Each update hands over pending
 * resets, advances the reset timer, picks the histograms and computes the VWAP index. It
 * optionally turns the arrays into cumulative sums, then pushes them to two bar-and-text layers:
 * one draws only bars, the other only numbers. Manual resets reach onManualReset through
 * ColumnResetTimer and are kept as nanosecond times in two TimeRange slots, regular and aggregate.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.common.Log;
import velox.common.MutablePair;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnResetSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.TradingSettings;

public class VwapIndicator extends Column {
	
	/**
	 * Pair of nanosecond timestamps, one per side; 0 means that side has no reset. toString
	 * divides by 1,000,000 to get milliseconds for Date.
	 */
	public static class TimeRange {
		public long bid;
		public long ask;
		public boolean isSet() {
			return (bid != 0 || ask != 0);			
		}
		public void copyFrom(TimeRange timeRange) {
			bid = timeRange.bid;
			ask = timeRange.ask;
		}
		public void clear() {
			bid = 0;
			ask = 0;			
		}
		@Override
		public String toString() {
			return "[" + new Date(bid / 1_000_000) + " " + new Date(ask / 1_000_000) + "]";
		}
	}

	public static class VolumePair {
		public AggregationEventsBundle first;
		public AggregationEventsBundle second;
	}

	/**
	 * Alpha held in the top byte of an ARGB int, OR-ed onto the VWAP line colour in applyTheme.
	 */
	private static int vwapAlpha = 0xB0000000;
	/**
	 * Read when the layers are created in the constructor, so a width loaded later affects only
	 * columns built afterwards.
	 */
	protected static int vwapLineWidth = 2;

	private final ColoredRows priceLadder;
	private final BarAndTextColumnApi bidVolumes;
	private final BarAndTextColumnApi askVolumes;
	private final ColoredWidget bidMarker;
	private final ColoredWidget askMarker;
	
	// Time after which an instrument has been reset manually.
	private TimeRange regularResetTimes = new TimeRange();
	/**
	 * Holds resets made while the host accumulates by session; update moves them into
	 * regularResetTimes once the cursor info knows this column's sessionId.
	 */
	private TimeRange aggregateResetTimes = new TimeRange();	
	
	/**
	 * Guards only the replacement of resetTracker.
	 */
	private Object lock = new Object();
	private ColumnResetTimer resetTracker;
	private ColorManager palette = ColorManager.getInstance();
	private final ChartSettings chartSettings;
	private SettingsManager settingsManager = SettingsManager.getInstance();
	/**
	 * Regenerated on each manual reset of a session-accumulated host; update checks
	 * cursorInfo.getLevels(sessionId) to see whether that reset has been picked up.
	 */
	private String sessionId = TimerFactory.newInstanceId();
	/**
	 * Start at -1 so the first update always counts as a change of rows or centre.
	 */
	private int lastRowCount = -1;
	private int lastCenterIndex = -1;
	
	public VwapIndicator(BookMapChart context, ColumnType type, ChartSettings chartSettings, ColumnSettings settings) {
		super(
				context, type, new PositionedLayer[] {
						context.getPanelModel().createCellsBackgroundLayer(),
						context.getPanelModel().createCellFrameLayer(),
						context.getPanelModel().createCellFrameLayer(),
						context.getPanelModel().createBarAndTextColumnLayer(0.6, 0.2, 200, vwapLineWidth),
						context.getPanelModel().createBarAndTextColumnLayer(0.6, 0.2, 200, vwapLineWidth) },
				settings);
		this.chartSettings = chartSettings;
		// The casts assume painters follows the order of the layer array passed to super:
		// background, two frames, then two bar-and-text layers.
		priceLadder = (ColoredRows) painters[0];
		bidMarker = (ColoredWidget) painters[1];
		askMarker = (ColoredWidget) painters[2];
		bidVolumes = (BarAndTextColumnApi) painters[3];
		askVolumes = (BarAndTextColumnApi) painters[4];
		bidVolumes.setShowZeroes(false);
		askVolumes.setShowZeroes(false);
		refreshResetTimes();
	}

	/**
	 * Replaces the reset timer with one bound to the current reset settings. If the saved session
	 * id matches this run's instance id, it restores the last manual reset times into the
	 * aggregate or regular slot, depending on the host. Otherwise it stamps the new id and saves.
	 */
	public void refreshResetTimes() {
		ColumnResetSettings resetSettings = settings.getColumnResetSettings();
		synchronized (lock) {
			resetTracker = new ColumnResetTimer(new ColumnResetTimer.ResetListener() {
				@Override
				public long getTimeNs() {
					return chartContext.getCurrentTime();
				}

				@Override
				public void onReset(boolean intentional, boolean bidReset, boolean askReset) {
					onManualReset(intentional, bidReset, askReset);
				}
			}, resetSettings);
		}
		if (settingsManager.getInstanceId().equals(resetSettings.getSessionId())) {
			// Session is the same, we have a chance to restore saved resets.
			long now = chartContext.getCurrentTime();
			if (host.isSessionAccumulated()) {
				aggregateResetTimes.bid = resetSettings.getLastManualResetTimeBid(now, true);
				aggregateResetTimes.ask = resetSettings.getLastManualResetTimeAsk(now, true);
			} else {
				regularResetTimes.bid = resetSettings.getLastManualResetTimeBid(now, true);
				regularResetTimes.ask = resetSettings.getLastManualResetTimeAsk(now, true);
			}
		} else {
			// New session, resets are not relevant anymore. Save the updated session id.
			settings.getColumnResetSettings().setSessionId(settingsManager.getInstanceId());
			persistSettings();
		}
	}
	
	private void persistSettings() {
		this.settingsManager.saveChartSettings(chartSettings);
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public static void loadVwapStyle() {
		String style = SettingsStore.getSetting("vwap_line_style");
		if (style != null) {
			try {
				// Expected as "width,alpha". For "3,128" the width becomes 3 and the alpha 128 <<
				// 24. For "3" alone, the width is already set to 3 when split[1] throws, so only
				// the alpha keeps its previous value.
				String[] split = style.split(",");
				vwapLineWidth = Integer.parseInt(split[0]);
				vwapAlpha = Integer.parseInt(split[1]) << 24;
			} catch (Exception e) {
				Log.warn("cannot parse vwap_line_style: " + style, e);
			}
		}
	}
	
	/**
	 * Picks the histogram by host: trade-stats sources for SVP, STC and SQC, column-set sources
	 * for CTC, CVP and CQC. Returns null when that source is absent, which makes update skip
	 * drawing volumes.
	 */
	private ExpiringVolumeHistogram selectIndicatorData(boolean bidSide, BookSampler sampler) {
		ExpiringVolumeHistogram result = null;
		TradeStatsBundle tradesStats = sampler.display.getTree(settings, bidSide);
		ColumnSet columnsDataSet = sampler.display.getColumn(settings, bidSide);
		switch (host) {
		case SVP:
			if (tradesStats != null) {
				result = tradesStats.getVolumeIndicator();
			}
			break;
		case STC:
			if (tradesStats != null) {
				result = tradesStats.getTradeCountIndicator();
			}
			break;
		case SQC:
			if (tradesStats != null) {
				result = tradesStats.getQuotesCountIndicator();
			}
			break;
		case CTC:
			if (columnsDataSet != null) {
				result = columnsDataSet.getSecondary();
			}
			break;
		case CVP:
			if (columnsDataSet != null) {
				result = columnsDataSet.getPrimary();
			}
			break;
		case CQC:
			if (columnsDataSet != null) {
				result = columnsDataSet.getTertiary();
			}
			break;
		default:
			throw new IllegalStateException("Unknwon indicator " + host);
		}
		return result;
	}

	@Override
	public void update(ColumnUpdate update) {
		TradingSettings tradingSettings = update.chartSettings.getTrading();
		applyMultiplier(update);

		// A pending aggregate reset is promoted to a regular one once the cursor info has levels
		// for this column's sessionId. Until then, the affected sides are marked pending and the
		// chart refreshes.
		if (aggregateResetTimes.isSet()) {
			if (update.cursorInfo.getLevels(sessionId) != null) {
				// Session id in aggregate column is the same as local session id. Save the last resets to regular ones.
				regularResetTimes.copyFrom(aggregateResetTimes);
				aggregateResetTimes.clear();
			} else {
				// Session id differs. Mark reset as pending.
				Utils.resetColumnPending(aggregateResetTimes.bid != 0, aggregateResetTimes.ask != 0, settings, update.context.getModel(), new Runnable() {
					@Override
					public void run() {
						update.context.refresh();
					}
				});
			}
		}		
		

		BookSampler sampler = update.model;
		// True when the depth or the reference index differs from the previous update.
		boolean centersEqual = lastRowCount != sampler.depthLevels || lastCenterIndex != sampler.referenceIndex;
		lastRowCount = sampler.depthLevels;
		lastCenterIndex = sampler.referenceIndex;
		
		// Not advanced for the SESSION_START reset type.
		if (resetTracker != null && settings.getColumnResetSettings().getResetType() != ColumnResetSettings.ResetType.SESSION_START) {
			resetTracker.update(chartContext.getCurrentTime());
		}

		ExpiringVolumeHistogram bidVals = selectIndicatorData(true, sampler);
		ExpiringVolumeHistogram askVals = selectIndicatorData(false, sampler);

		if (bidVals != null && askVals != null) {
			double volumeWeightedPrice = computeVwap(sampler, bidVals, askVals);
			
			bidVolumes.setSeparateVolumes(split);
			askVolumes.setSeparateVolumes(split);

			int[] bids = bidVals.toArray();
			int[] asks = askVals.toArray();

			if (host.supportsAccumulation() && settings.isAggregate()) {
				bids = accumulate(bids, true);	
				asks = accumulate(asks, false);
			} 
			
			// Snapshots taken before aggregateCurrent runs on bids and asks. askVolumes receives
			// these snapshots, while bidVolumes receives the arrays that went through
			// aggregateCurrent.
			int[] bidsDup = Arrays.copyOf(bids, bids.length);
			int[] asksDup = Arrays.copyOf(asks, asks.length);
			
			sampler.aggregateCurrent(bids);
			sampler.aggregateCurrent(asks);
			
			MutablePair centers = Utils.computeLabelGrid(bidVolumes.getHeight() - CanvasChart.getRowHeight(), sampler, tradingSettings.getPriceDisplay(), SettingsManager.getInstance().getGeneralSettings().getFontSettings().fontSize);
			// inverse swaps which side is passed first, and which is shown left or right.
			if (inverse) {
				bidVolumes.setValues(bids, asks, (Integer) centers.first, (Integer) centers.second, volumeWeightedPrice, sampler.referenceIndex, centersEqual);
				askVolumes.setValues(bidsDup, asksDup, (Integer) centers.first, (Integer) centers.second, volumeWeightedPrice, sampler.referenceIndex, centersEqual);
			} else {
				bidVolumes.setValues(asks, bids, (Integer) centers.first, (Integer) centers.second, volumeWeightedPrice, sampler.referenceIndex, centersEqual);	
				askVolumes.setValues(asksDup, bidsDup, (Integer) centers.first, (Integer) centers.second, volumeWeightedPrice, sampler.referenceIndex, centersEqual);			
			}
			
			bidVolumes.showLeft(inverse ? showBids : showAsks);
			bidVolumes.showRight(inverse ? showAsks : showBids);
			askVolumes.showLeft(inverse ? showBids : showAsks);
			askVolumes.showRight(inverse ? showAsks : showBids);
			bidVolumes.showBars(showsBars());
			bidVolumes.showNumbers(false);
			askVolumes.showBars(false);
			askVolumes.showNumbers(showsNumbers());

			bidVolumes.showMaxValue(false);
			askVolumes.showMaxValue(false);
			
			if (showsBars()) {
				askMarker.setVisible(false);
				bidMarker.setVisible(false);
			} else {
				askMarker.setVisible(true);
				bidMarker.setVisible(true);
				// Markers appear only without bars and sit at the best ask and bid, as offsets
				// from the reference index at the current sample.
				int askPos = sampler.referenceIndex - sampler.bestPrices.seconds[sampler.currentIndex];
				int bidPos = sampler.referenceIndex - sampler.bestPrices.firsts[sampler.currentIndex];
				askMarker.setPosition(askPos, sampler.depthLevels);
				bidMarker.setPosition(bidPos, sampler.depthLevels);
			}
		}
		priceLadder.setRowsCount(sampler.depthLevels);
		applyBarColors(priceLadder);
	}

	// accumulate entire grid
	private int[] accumulate(int[] vals, boolean bids) {
		int[] result = new int[vals.length];
		int counter = 0;
		if (bids) {
			for (int i = 0; i < result.length; ++i) {
				counter += vals[i];
				result[i] = counter;
			}
		} else {
			for (int i = result.length - 1; i >= 0; --i) {
				counter += vals[i];
				result[i] = counter;
			}
		}
		return result;
	}

	/**
	 * Weighted mean of the index prices over the shown sides, converted to an index and flipped.
	 * For example, volumes {10:2, 12:1} at prices 100.0 and 101.5 give total 3 and a weighted sum
	 * of 301.5, so a mean of 100.5. With depthLevels 100 and that price at index 40, the result is
	 * 100 - 40 - 1 = 59.
	 */
	private double computeVwap(BookSampler sampler, ExpiringVolumeHistogram bidVals, ExpiringVolumeHistogram askVals) {
		Map<Integer, Integer> bidVolumes = bidVals.getVolumes();
		Map<Integer, Integer> askVolumes = askVals.getVolumes();
		Map<Integer, Integer> volumes = null;

		if (this.settings.isShowAsk() && this.settings.isShowBid()) {
			// overlap data
			volumes = mergeVolumes(bidVolumes, askVolumes);
		} else if (this.settings.isShowAsk()) {
			volumes = askVolumes;
		} else if (this.settings.isShowBid()) {
			volumes = bidVolumes;
		} else {
			return -1;
		}

		double total = 0D;
		double weightedPrice = 0D;
		for (int price : volumes.keySet()) {
			total += volumes.get(price);
			weightedPrice += volumes.get(price) * sampler.indexToPrice(price);
		}
		double vwap = ((double) sampler.depthLevels) - (sampler.priceToIndex(weightedPrice / total)) - 1D;

		// -1 means no line; it is also returned when neither side is shown.
		if (!this.showTotals || Double.isNaN(vwap)) {
			vwap = -1;
		}

		return vwap;
	}

	/**
	 * Works on a copy of the first map; keys present in both maps are summed. For example, {5:3}
	 * plus {5:2, 6:1} gives {5:5, 6:1}.
	 */
	private Map<Integer, Integer> mergeVolumes(Map<Integer, Integer> first, Map<Integer, Integer> second) {
		Map<Integer, Integer> merged = new HashMap<>(first);

		for (Map.Entry<Integer, Integer> entry : second.entrySet()) {
			merged.put(entry.getKey(), merged.getOrDefault(entry.getKey(), 0) + entry.getValue());
		}

		return merged;
	}

	/**
	 * Volume hosts SVP and CVP scale the values by the symbol's price multiplier; count hosts use
	 * 1.0.
	 */
	private void applyMultiplier(ColumnUpdate update) {
		switch (this.host) {
		case SVP:
		case CVP:
			bidVolumes.setMultiplier(update.scaler.getPrice(update.symbol));
			askVolumes.setMultiplier(update.scaler.getPrice(update.symbol));
			break;
		default:
			bidVolumes.setMultiplier(1.0D);
			askVolumes.setMultiplier(1.0D);
		}
	}

	@Override
	public void applyTheme() {
		Color background = getBackgroundColor();
		applyBarColors(priceLadder);
		Color fillBid = palette.getColor(inverse ? "Buyers" : "Sellers");
		Color fillAsk = palette.getColor(inverse ? "Sellers" : "Buyers");
		int vwapLinePartialColor = palette.getColor("VWAP Line").getRGB();
		// Keeps the palette RGB and replaces its alpha. For example, 0x12345678 becomes 0xB0345678
		// with the default alpha.
		Color lineVwap = new Color((vwapLinePartialColor & 0x00FFFFFF) | (vwapAlpha), true);

		bidVolumes.setColors(background, fillBid, fillAsk, palette.getColor("bookmap.TEXT_FOREGROUND"), palette.getColor("Text Highlight"), lineVwap);
		askVolumes.setColors(background, fillBid, fillAsk, palette.getColor("bookmap.TEXT_FOREGROUND"), palette.getColor("Text Highlight"), lineVwap);
		// Marker colours stay fixed per side and do not follow inverse.
		bidMarker.setColor(palette.getColor("Sellers"));
		askMarker.setColor(palette.getColor("Buyers"));
	}	

	/**
	 * Records the reset time for the given sides and saves. Session-accumulated hosts also get a
	 * new sessionId and an aggregate entry that update applies later. Other hosts, unless silent,
	 * mark both sides pending regardless of which sides were reset.
	 */
	private void onManualReset(boolean silent, boolean bid, boolean ask) {
		long time = chartContext.getCurrentTime();
		if (bid) {
			regularResetTimes.bid = time;
		}
		if (ask) {
			regularResetTimes.ask = time;
		}
		persistSettings();
		if (host.isSessionAccumulated()) {
			// Session id is used only in aggregate, but regular resets are used as well.
			// The aggregate resets are applied on the next update.
			sessionId = TimerFactory.newInstanceId();
			if (bid) {
				aggregateResetTimes.bid = time;
			}
			if (ask) {
				aggregateResetTimes.ask = time;
			}
		} else if (!silent) {
			Utils.resetColumnPending(true, true, settings, chartContext.getModel(), new Runnable() {
				@Override
				public void run() {
					chartContext.refresh();
				}
			});
		}
	}
	
	/**
	 * Reads from the persisted reset settings, not from the in-memory TimeRange fields.
	 */
	public TimeRange getResetTimes(long time) {
		TimeRange res = new TimeRange();
		res.ask = settings.getColumnResetSettings().getLastManualResetTimeAsk(time, true);
		res.bid = settings.getColumnResetSettings().getLastManualResetTimeBid(time, true);
		return res;
	}

	/**
	 * True exactly for the hosts whose data comes from trade statistics in selectIndicatorData.
	 */
	public boolean isSnapshotMode() {
		switch (host) {
		case SVP:
		case STC:
		case SQC:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void setFontSize(int fontSize) {
		bidVolumes.setFontSize(fontSize);
		askVolumes.setFontSize(fontSize);
	}

}
