/*
 * Keeps a live order book for one instrument and builds heatmap sampling models from stored
 * history. buildModel asks the event source for a timeline of aggregated snapshot bundles. A first
 * pass over the bundles replays them into a scratch book to find the visible price range, then
 * picks the top row and row count from the recenter mode. A second pass rebuilds the book and
 * replays every bundle into a new BookSampler, which becomes the live model. onEvent then feeds
 * live events into that book and model and keeps a capped trade history for the time-and-sales
 * panels. The model, book and seek fields are guarded by the recorder's own lock; listeners and
 * recentEvents have their own locks, and when both are held listeners is taken first.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.MboAggregationEvent;
import velox.api.layer1.datastructure.events.MboAggregationEvent.Order;
import velox.api.layer1.datastructure.events.MboAggregationEvent.PriceSizeUpdate;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.colors.ColorsChangedListener;
import velox.config.beans.BookMapGlTableSettings.RecenterSettings;
import velox.config.beans.BookMapGlTableSettings.RecenterSettings.RecenterMode;
import velox.config.beans.ChartSettings;

public class BookMapRecorder implements ColorsChangedListener {
	/**
	 * Row count and reference time saved at the end of each buildModel; while rows is still null,
	 * NONE mode builds its range from scratch instead of reusing stored settings.
	 */
	public static class RecenterState {
		public Integer rows = null;
		public Long centerTime = null;
	}
	
    /**
     * Read once when the class loads, default 1; pixelWidth is divided by it when requesting
     * snapshots, so a value of 2 with a 1000-pixel chart asks for 500 columns.
     */
    private final static int MERGE_PIXELS = SettingsStore.getIntSettingOrDefault("merge-pixels", 1);
    private final InstrumentTracker instrument;
    private final double tickSize;
    private final double scale;
    private final String instrumentAlias;
    private final MainPanel controlGui;

    /**
     * Both aggregators are instance fields, so every buildModel call merges into the same
     * aggregator objects; the merged results land in the per-call levelFlags and rowEvent objects.
     */
    private Aggregators.CounterAggregator levelAggregator = new Aggregators.CounterAggregator();
    private Aggregators.MapAggregator rowAggregator = new Aggregators.MapAggregator();
    private EventSource treeManager;
    /**
     * Live book; buildModel and seek replace it wholesale, and onEvent mutates it in place.
     */
    private MboEventProcessor orderBook = new MboEventProcessor();
    /**
     * Null until buildModel succeeds and again after clearModel; while null, live events update
     * only the book.
     */
    private BookSampler model;
    private final PageCache store;
	private final RecenterState lastRecenter = new RecenterState();
	/**
	 * Snapshot pairs per named setting, written by buildModel and read by the unsynchronized
	 * getLevels, so both sides lock on the map itself.
	 */
	private Map<String, ChartSnapshots.VolumePair> levelsByKey = new HashMap<>();
	private List<TimeAndSalesPanel> listeners = new ArrayList<>();
	/**
	 * Holds at most 10000 trades; onEvent appends at the tail and drops from the head.
	 */
	private Deque<TradeEvent> recentEvents = new LinkedList<>();
	/**
	 * Throttles the "Large heatmap" log line to at most once every 5000 ms.
	 */
	private long lastLargeLogTime = 0;
	/**
	 * Set by seek and cleared only at the end of the next buildModel, which hands seekTime to
	 * onTime while the flag is up.
	 */
	private boolean seeking;
	private long seekTime;
	private Lifecycle resetHandler;

	/**
	 * In NONE mode the first depth or trade event sets noneDeadline 2000 ms ahead; the first such
	 * event after it starts resetHandler and zeroes the deadline, and nothing sets it again, so
	 * the reset fires at most once per recorder.
	 */
	private boolean firstNoneEvent = true;
	private long noneDeadline = 0;


	/**
	 * Registers itself as a colors listener so onColorsChanged can refresh the panels; dispose
	 * removes that registration. The page cache is keyed on the instrument alias.
	 */
	public BookMapRecorder(InstrumentTracker inst, MainPanel controlGui, EventSource treeManager) {
        Log.info("new BmRecorder");
        Objects.requireNonNull(treeManager, "Tree structure manager for recorder " + inst.account + " is null");
        Objects.requireNonNull(controlGui, "ControlGui for recorder " + inst.account + " is null");
        this.instrument = inst;
        this.instrumentAlias = inst.account;
        this.tickSize = inst.tickSize;
        this.scale = inst.multiplier;
        this.treeManager = treeManager;
        this.controlGui = controlGui;
        controlGui.addColorsListener(this);
        this.store = new PageCache(this.instrumentAlias, treeManager);
    }

    /**
     * Rows are whole ticks from zero, e.g. row 250 with tick size 0.25 gives price 62.5; getSizeAt
     * does the reverse.
     */
    public double rowToPrice(int row) {
    	return tickSize * row; 
    }

    public long alignTime(long time) {
        return treeManager.getAlignedTime(instrumentAlias, time);
    }

    public void addTreeListener(EventSource.TreeListener listener) {
        treeManager.addTreeListener(listener);
    }

    public void removeTreeListener(EventSource.TreeListener listener) {
        treeManager.removeTreeListener(listener);
    }

    /**
     * The entry key is a price in rows, the same unit buildModel uses for its ranges.
     */
    public synchronized Map.Entry<Integer, Integer> getBestLevel(boolean isBid) {
    	return orderBook.book.getBestEntry(isBid);
    }

    /**
     * Pushes a TimeEvent through the current model against the live book; does nothing when there
     * is no model.
     */
    public synchronized void refreshTime(long time) {
    	if (model != null) {
    	   TimeEvent timeEv = new TimeEvent(time);
           model.processEvent(timeEv, orderBook, false);
    	}
    }

    public synchronized BookSampler buildModel(IndicatorConfig config, long currenTimeForSession, ChartSettings chartSettings) throws DataException {
        BookConfig is = config.indicatorSettings;
    	RecenterSettings rs = is.recenterSettings;
    	RecenterMode recenterMode = rs.getRecenterMode();
    	
		// After alignment, endTime acts as the duration of one column, so start 1000, endTime 50
		// and pixelWidth 200 give end 11000.
		IndicatorConfig aligned = alignWindow(config, currenTimeForSession);
		final long start = aligned.startTime;
		final long end = start + aligned.endTime * aligned.pixelWidth;

		IntRange priceRange = new IntRange();
		IntRange tradeRange = new IntRange();
		int topRow = 0;
		int rows = 0;
		
		// Entries overwrite earlier ones with the same key, but keys from previous builds that no
		// longer appear stay in the map.
		for (Map.Entry<String, VwapIndicator.TimeRange> e: aligned.namedSettings.entrySet()) {
			VwapIndicator.TimeRange chartObject = e.getValue();
			ChartSnapshots.VolumePair levels = new ChartSnapshots.VolumePair();
			// A bid or ask reset time of zero or less leaves that side of the pair null. Equal
			// times share one snapshot instead of looking it up twice.
			if (chartObject.bid > 0) {
				levels.first = treeManager.queryAt(instrumentAlias, chartObject.bid);
			} 
			if (chartObject.bid == chartObject.ask) {
				levels.second = levels.first;
			} else {
				if (chartObject.ask > 0) {
					levels.second = treeManager.queryAt(instrumentAlias, chartObject.ask);
				}
			}
			synchronized (levelsByKey) {
				levelsByKey.put(e.getKey(), levels);
			}
		}

        // The end is passed as end - 1 so the query stays inside the window; the column count is
        // pixelWidth / MERGE_PIXELS.
        ArrayList<AggregationEventsBundle> timeline = treeManager.requestSnapshots(
        		new DataRequest(instrumentAlias, true, DataRequest.RequestType.DATA), 
        		start, end - 1, aligned.timeStep, aligned.pixelWidth / MERGE_PIXELS, currenTimeForSession, true);

        // Without data, only a 1-row placeholder sampler is returned; model, orderBook and seeking
        // keep their old values, although levelsByKey was already updated above.
        if (timeline == null) {
        	Log.info("Can't find data for " + instrumentAlias + ", creating temporary model (M)");
        	return new BookSampler(store, instrumentAlias, aligned, 1, 1, 1, 1, chartSettings, false);
        }
        
        // Clamps to the session time, e.g. last bundle at 5000 and current time 4800 give 4800.
        long dataTime = Math.min(currenTimeForSession, timeline.get(timeline.size() - 1).timestamp);
        
    	LevelFlagsEvent levelFlags = new LevelFlagsEvent(dataTime);
        LevelMapEvent rowEvent = new LevelMapEvent(dataTime);

        // Bundle 0 is the starting state, so it adds only its level map, while pnl flags are
        // merged from bundles 1 onward.
        rowAggregator.mergeAll(rowEvent, timeline.get(0).levelMap);
        for (int i = 1; i < timeline.size(); i++) {
        	levelAggregator.mergeAll(levelFlags, timeline.get(i).pnlAggregation);
        	rowAggregator.mergeAll(rowEvent, timeline.get(i).levelMap);
        }

        // Scratch book used only to find the price range; the loop below mutates it, so it is
        // rebuilt before the real replay.
        MboEventProcessor tempBook = buildBook(timeline.get(0));
        
        Integer midPrice = bestPrice(tempBook);
		// When the first bundle has a valid last trade, this overwrites centerPrice, which then
		// decides the center further down.
		updateLastTrade(aligned, timeline.get(0).tradeAggregation);
        int deltaAlpha = 0;
        // Columns elapsed up to now, capped at the last bundle index; e.g. now - start = 1000 and
        // endTime 50 give 20, and with 10 bundles it becomes 9.
        long lastColumn = Math.min((currenTimeForSession - start) / aligned.endTime, timeline.size() - 1);
        for (int i = 1; i < timeline.size(); i++) {
        	// Weight for column i handed to IntRange.include, computed from i's position up to
        	// lastColumn and the recenter tolerance.
        	deltaAlpha = StatsUtil.sqrtScaledPosition(1, (int) lastColumn, i, is.recenterTolerance);
        	AggregationEventsBundle newEv = timeline.get(i);
        	DepthAggregationEvent deltaEv = newEv.depthAggregation;
        	TradeAggregationEvent tradeEv = newEv.tradeAggregation;
        	// With a null target, applyDepth only updates the scratch book. midPrice is taken from
        	// the first non-empty book and then limits which levels may widen the range.
        	if (deltaEv != null && (deltaEv.asksMap != null || deltaEv.bidsMap != null)) {
        		applyDepth(null, tempBook, deltaEv);		                
        		if (midPrice == null) {
        			midPrice = bestPrice(tempBook);
        		}
        		addBestLevels(tempBook.book.getBestEntry(true), tempBook.book.getBestEntry(false), tradeEv.bidAggressorMap, tradeEv.askAggressorMap, priceRange, midPrice, deltaAlpha);
        	} 
        	addPrices(tradeEv.askAggressorMap, tradeRange, deltaAlpha);
        	addPrices(tradeEv.bidAggressorMap, tradeRange, deltaAlpha);

        	updateLastTrade(aligned, tradeEv);
		}        	

		// Adds the final best levels once more with the last column's weight and no aggressor
		// fallback.
		addBestLevels(tempBook.book.getBestEntry(true), tempBook.book.getBestEntry(false), null, null, priceRange, midPrice, deltaAlpha);
        if (is.centerPrice != null) {
        	tradeRange.include(is.centerPrice, deltaAlpha);
        }

		// Fallback order: the price range borrows the trade range, then defaults to -10..10; the
		// trade range borrows the price range.
		if (!priceRange.isValid()) {
			priceRange = new IntRange(tradeRange);
			if (!priceRange.isValid()) {
				priceRange.max = 10;
				priceRange.min = -10;
			}
		}
		if (!tradeRange.isValid()) {
			tradeRange = new IntRange(priceRange);
		}

        // Integer midpoint of the best bid and ask keys, e.g. 401 and 404 give 402; 0 if either
        // side is empty; a set centerPrice wins.
        if (is.centerPrice == null) {
        	Entry<Integer, Integer> lastBid = tempBook.book.getBestEntry(true);
        	Entry<Integer, Integer> lastAsk = tempBook.book.getBestEntry(false);
        	if (lastBid != null && lastAsk != null) {
    	        is.center = (lastBid.getKey() + lastAsk.getKey()) / 2;
        	} else {
    	        is.center = 0;
        	}
        } else {
	        is.center = is.centerPrice;
        }

        switch (recenterMode) {
		// top is max plus the margin and rows is the span plus 1 plus twice the margin, e.g. range
		// 100..120 with margin 5 gives top 125 and 31 rows.
		case AUTO:
			topRow = topRow(priceRange, aligned);
			rows = rowCount(priceRange, aligned);
			break;
		case CURRENT:
			// A single-row range at the center, so rows become 1 + 2 × margin and top becomes
			// center + margin.
			priceRange = new IntRange();
			priceRange.include(is.center, 0);
			rows = rowCount(priceRange, aligned);
			topRow = topRow(priceRange, aligned);
			break;
		case NONE:
	    	// NONE starts from scratch on the first build, on an override, or when no stored
	    	// height or reference price exists; otherwise it reuses the values stored at the end
	    	// of the previous build.
	    	boolean needsInit = lastRecenter.rows == null;
	    	boolean authorityOverride = is.noneOverride;
	    	boolean hasConfig = rs.getNoneHeight() != null && rs.getNoneRefPrice() != null && !needsInit;
	    	if (authorityOverride || !hasConfig) {
				priceRange = new IntRange();
				priceRange.include(is.center, 0);
	    		rows = rs.getNoneHeight() == null ? rowCount(priceRange, aligned) : rs.getNoneHeight();
	    		// The range has zero span here, so top is center plus half the height, e.g. center
	    		// 500 and height 40 give top 520.
	    		topRow = priceRange.max + ((rows - (priceRange.max - priceRange.min)) / 2);
	    	} else {
	    		
	    		topRow = rs.getNoneRefPrice();
	    		rows = rs.getNoneHeight();
	    		
	    		if (lastRecenter.centerTime != null) {
					// Grow or shrink the view on both sides by the reference time shift,
					// keeping the height between 6 and 8000 rows
					int ticks = (int) (is.referenceTime - lastRecenter.centerTime);
					// Clamped so the resulting height stays within 6..8000, e.g. last rows 100 and
					// a shift of 30 give min(max(30, -47), 3950) = 30, so top grows by 30 and rows
					// by 60.
					int sidesToAdd = Math.min(Math.max(ticks, (6 - lastRecenter.rows) / 2), (8000 - lastRecenter.rows) / 2);
					if (sidesToAdd != 0 && lastRecenter.rows + sidesToAdd * 2 >= 6) {
						topRow += sidesToAdd;
						rows += sidesToAdd * 2;
					}
				}
				
				double clusterRowsPerLevel = (double) aligned.clusterSize / lastRecenter.rows;
				
	    		// Recenter offset only applies in NONE mode
				topRow += is.priceOffset; 
	    	}
			// Fixed reference price and height, when set, override whatever NONE computed.
			topRow = ObjectUtils.firstNonNull(is.fixedRefPrice, topRow);
			rows = ObjectUtils.firstNonNull(is.fixedHeight, rows);
			break;
		case TRADES:
			// Uses only traded prices, which after the fallbacks above are never an invalid range.
			rows = rowCount(tradeRange, aligned);
			topRow = topRow(tradeRange, aligned);
			break;
		default:
			throw new IllegalArgumentException("Unknown recenter mode: " + recenterMode);
        }

        // Logs very large heatmaps, throttled by lastLargeLogTime, and then caps rows at 12000
        // whatever the mode.
        if (aligned.pixelWidth * rows >= 16000 * 3000 || rows > 12000) {
        	long now = System.currentTimeMillis();
        	if (now - lastLargeLogTime > 5000) {
                Log.info("Large heatmap: " + aligned.pixelWidth + " x " + rows);
                lastLargeLogTime = now;
        	}
        }
        rows = Math.min(rows, 12000);
        // The last argument is true when the instrument does not report full depth.
        BookSampler result = new BookSampler(store, instrumentAlias, aligned, topRow, rows, tickSize, scale, chartSettings, !instrument.instrumentInfo.isFullDepth);

        // Stored so the next NONE build can reuse this top row and height; lastRecenter is updated
        // so needsInit becomes false.
        rs.setNoneHeight(rows);
        rs.setNoneRefPrice(topRow);
        
        lastRecenter.rows = rows;
        lastRecenter.centerTime = is.referenceTime;

        // Seed the model with the first snapshot before replaying the rest
        tempBook = buildBook(timeline.get(0));
        // The first pass left tempBook at the final state, which is why it is rebuilt from bundle
        // 0 before seeding the sampler with the first bundle's data.
        result.processEvent(FstSerializationUtils.convertEvent(timeline.get(0).volumeProfile), tempBook, true);
        result.volumes.prices[0] = timeline.get(0).tradeAggregation.lastPrice;
        result.ticker.onSnapshot(timeline.get(0).sessionStats);
        result.vwap.onEvent(timeline.get(0).tradeAggregation);

        applyTimedLevels(result, tempBook, timeline.get(0).spreadStats);
        applyUpdates(result, tempBook, timeline.get(0).orderBookStats);
        // Passes the seek time only when seek has been called since the last build, otherwise 0.
        result.onTime(seeking ? seekTime : 0);
        applyHistograms(result, tempBook, timeline.get(0).positionStats);
        applyFlag(result, tempBook, timeline.get(0).ohlcAggregation);
        applyMarker(result, tempBook, timeline.get(0).marketModeAggregation);
        result.updateSample(tempBook);

        // Each bundle is replayed in a fixed order; events going through applyEvent update the
        // book first, so the sampler always sees the book after each change.
        for (int i = 1; i < timeline.size(); i++) {
        	AggregationEventsBundle newEv = timeline.get(i);
        	applyEvent(result, tempBook, (FstSerializationUtils.convertEvent(newEv.volumeProfile)));
        	applyDepth(result, tempBook, newEv.depthAggregation);
    		applyMbo(result, tempBook, newEv.mboAggregation);
        	applyTrades(result, tempBook, newEv.tradeAggregation);
        	applyTimedLevels(result, tempBook, newEv.spreadStats);
        	applyUpdates(result, tempBook, newEv.orderBookStats);
    		applyNonEmpty(result, tempBook, newEv.sessionStats);
    		applyHistograms(result, tempBook, newEv.positionStats);
    		applyFlag(result, tempBook, newEv.ohlcAggregation);
    		applyMarker(result, tempBook, newEv.marketModeAggregation);
		}
        // The merged level flags are applied once after the replay, and a final TimeEvent at
        // dataTime closes the model.
        applyCounts(result, tempBook, levelFlags);
        result.processEvent(new TimeEvent(dataTime), tempBook, true);
        
        // Copy in level size history
        for (int i = 0; i < result.depthLevels; i++) {
        	// Row i maps to price referenceIndex - i, so row 0 is the top; prices with no recorded
        	// count get 0.
        	int levelCount = rowEvent.levels.getOrDefault(result.referenceIndex - i, 0);
            result.levelSizes[i] = levelCount;
        }

        TradeAggregationEvent lastTrade = timeline.get(0).tradeAggregation;
		result.bidLevels.buyVolume = lastTrade.getBidTradeSize();
		result.askLevels.buyVolume = lastTrade.getBidTradeSize();
		result.bidLevels.sellVolume = lastTrade.getAskTradeSize();
		result.askLevels.sellVolume = lastTrade.getAskTradeSize();
		
		// Commit point: from here on, onEvent feeds this model and book, and a pending seek is
		// consumed.
		result.initialize(tempBook);
        model = result;
        orderBook = tempBook;
        seeking = false;
        return result;
    }

	/**
	 * Only applies when timeStep is Long.MAX_VALUE. If the window ends at or before now, start
	 * moves forward by whole columns: start 0, endTime 100 and pixelWidth 10 give end 1000, and
	 * now 1250 gives 1 + 250/100 = 3 steps, so start becomes 300.
	 */
	private static IndicatorConfig alignWindow(IndicatorConfig config, long currenTimeForSession) {
		if (config.timeStep == Long.MAX_VALUE) {
			long start = config.startTime;
			long end = start + config.endTime * config.pixelWidth;
			if (end <= currenTimeForSession) {
				// Advance the start by whole steps past the current time
				long ticks = 1 + (currenTimeForSession - end) / config.endTime;
				start = start + ticks * config.endTime; 
			}
			config = config.withTimeRange(start, currenTimeForSession);
		}
		return config;
	}

	/**
	 * Ignored when the price is NaN or the size is missing or not positive; otherwise the price is
	 * rounded, e.g. 101.6 becomes 102.
	 */
	private void updateLastTrade(IndicatorConfig aligned, TradeAggregationEvent tradeEv) {
		if (!Double.isNaN(tradeEv.lastPrice) && tradeEv.lastSize != null && tradeEv.lastSize > 0) {
			aligned.indicatorSettings.centerPrice = (int) Math.round(tradeEv.lastPrice);
			aligned.indicatorSettings.lastSize = tradeEv.lastSize;
		}
	}

	/**
	 * Best bid key if there is one, else best ask key, else null.
	 */
	private Integer bestPrice(MboEventProcessor book) {
		Entry<Integer, Integer> entry = book.book.getBestEntry(true);
		if (entry != null) {
			return entry.getKey();
		} else {
			entry = book.book.getBestEntry(false);
			if (entry != null) {
				return entry.getKey();
			}
		}
		return null;
	}

	private int topRow(IntRange pricesAndCounts, IndicatorConfig config) {
		return pricesAndCounts.max + config.indicatorSettings.recenterMargin;
	}

	/**
	 * Same margin on both sides, so the row count equals the inclusive span plus 2 × margin.
	 */
	private int rowCount(IntRange pricesAndCounts, IndicatorConfig config) {
		return pricesAndCounts.max - pricesAndCounts.min + 1 + config.indicatorSettings.recenterMargin * 2;
	}

	/**
	 * Rebuilds the live book from the snapshot at the given time, drops the trade history and
	 * tells the panels to reactivate; the model is rebuilt only by a later buildModel.
	 */
	public synchronized void seek(long currentTime) {
		seeking = true;
		this.seekTime = currentTime;
		orderBook = buildBook(treeManager.queryAt(instrumentAlias, currentTime));
		synchronized (recentEvents) {
			recentEvents.clear();
		}
		notifyReset();
	}

	/**
	 * Each price key is rounded to a whole row before it widens the range.
	 */
	private void addPrices(Map<Double, Map<Integer, Integer>> bidsMap, IntRange pricesAndCounts, int alpha) {
		bidsMap.keySet().forEach(price -> pricesAndCounts.include((int) Math.round(price), alpha));
	}

	private void addAggressorLevels(Map<Double, Map<Integer, Integer>> bidsMap, IntRange pricesAndCounts, Integer bi, int alpha) {
		bidsMap.keySet().forEach(price -> addPriceIfNear((int) Math.round(price), pricesAndCounts, bi, alpha));
	}

	private void addBestLevels(Entry<Integer, Integer> bestBid, Entry<Integer, Integer> bestAsk, Map<Double, Map<Integer, Integer>> bidAggMap, Map<Double, Map<Integer, Integer>> askAggMap, IntRange pricesAndCounts, Integer midPrice, int alpha) {
		// Use the best levels when both sides exist, otherwise fall back to aggressor prices
		if (bestBid != null && bestAsk != null) {
			addPriceIfNear(bestBid.getKey(), pricesAndCounts, midPrice, alpha);
			addPriceIfNear(bestAsk.getKey(), pricesAndCounts, midPrice, alpha);
		} else {
			if (bidAggMap != null) {
				addAggressorLevels(bidAggMap, pricesAndCounts, midPrice, alpha);
			}
			if (askAggMap != null) {
				addAggressorLevels(askAggMap, pricesAndCounts, midPrice, alpha);
			}
		}
	}

	/**
	 * A price counts only within 5000 rows of the reference price, e.g. reference 1000 skips 7000;
	 * with a null reference every price counts.
	 */
	private void addPriceIfNear(int price, IntRange pricesAndCounts, Integer bi, int alpha) {
		if (bi == null || Math.abs(price - bi) <= 5000) {
			pricesAndCounts.include(price, alpha);
		}
	}
    
	/**
	 * Ask-aggressor trades are emitted with the flag false before bid-aggressor trades with it
	 * true.
	 */
	private void applyTrades(BookSampler target, MboEventProcessor book, TradeAggregationEvent deltaEv) {
		applyTradeMap(target, book, deltaEv.time, deltaEv.askAggressorMap, false);
		applyTradeMap(target, book, deltaEv.time, deltaEv.bidAggressorMap, true);
	}

	private void applyTradeMap(BookSampler target, MboEventProcessor book, long time,
			Map<Double, Map<Integer, Integer>> askAggMap, boolean isBid) {
		for (Entry<Double, Map<Integer, Integer>> e: askAggMap.entrySet()) {
			double price = e.getKey();
			for (Entry<Integer, Integer> he: e.getValue().entrySet()) {
				// The key times the value gives the total size, e.g. key 5 and value 3 give 15;
				// the key alone is also passed as the last argument.
				int size = he.getKey() * he.getValue();
				target.processEvent(new ExtendedTradeEvent(time, isBid, price, size, true, true, he.getKey()), book, true);
			}
		}
	}

	/**
	 * Bids are applied before asks, each checked against the opposite map; with a null target only
	 * the book changes and no range update happens.
	 */
	private void applyDepth(BookSampler target, MboEventProcessor book, DepthAggregationEvent ev) {
		if (ev == null) {
			return;
		}
		applyDepthMap(target, book, ev.time, ev.bidsMap, true, ev.asksMap);
		applyDepthMap(target, book, ev.time, ev.asksMap, false, ev.bidsMap);
		if (target != null) {
			target.updateRanges(book);
		}
	}

	private void applyDepthMap(BookSampler target, MboEventProcessor book, long time, Map<Integer, Integer> map, boolean isBid, 
			Map<Integer, Integer> opMap) {
		if (map == null) {
			return;
		}
		// Example: bids has 100→0 and asks has 100→7, so the bid pass emits bid 0 and ask 7; the
		// ask pass then sees opposite 0 with a non-zero value and skips, so ask 7 is sent once.
		for (Entry<Integer, Integer> e: map.entrySet()) {
			Integer oe = opMap == null ? null : opMap.get(e.getKey());
			if (oe != null && oe == 0 && e.getValue() != 0) {
				// Skip when the opposite side is zero and this side is being updated
				continue;
			} else if (oe != null && oe != 0 && e.getValue() == 0) {
				// Opposite side is non-zero and this one is zero: emit both sides
				applyEvent(target, book, new DepthEvent(time, isBid, e.getKey(), e.getValue()));
				applyEvent(target, book, new DepthEvent(time, !isBid, e.getKey(), oe));
			} else {
				applyEvent(target, book, new DepthEvent(time, isBid, e.getKey(), e.getValue()));
			}
		}
	}

	private void applyMbo(BookSampler target, MboEventProcessor book, MboAggregationEvent deltaEv) {
		// Runs only when MBO is enabled; new orders go before updates, and a zero-size update
		// becomes a cancel rather than a replace.
		if (AppVersion.isMboEnabled && deltaEv != null) {
			for (Entry<String, Order> e: deltaEv.newOrders.entrySet()) {
				String key = e.getKey();
				Order order = e.getValue();
				applyEvent(target, book, new MboSendEvent(deltaEv.time, key, order.isBid, order.price, order.size));
			}
			for (Entry<String, PriceSizeUpdate> e: deltaEv.updates.entrySet()) {
				PriceSizeUpdate update = e.getValue();
				String key = e.getKey();
				
				if (update.size == 0) {
					applyEvent(target, book, new MboCancelEvent(deltaEv.time, key));
				} else {
					applyEvent(target, book, new MboReplaceEvent(deltaEv.time, key, update.price, update.size));
				}
			}
		}
		
	}

	private void applyTimedLevels(BookSampler target, MboEventProcessor book, OrderBookEvent timedEv) {
		// For each level the ask side (second) is applied before the bid side (first); a null side
		// is skipped.
		for (Entry<Integer, VolumePair> e: timedEv.levels.entrySet()) {
			VolumePair value = e.getValue();
			applyLevelUpdate(target, book, value.second, timedEv.time, e.getKey(), false);
			applyLevelUpdate(target, book, value.first, timedEv.time, e.getKey(), true);
		}
	}

	private void applyLevelUpdate(BookSampler target, MboEventProcessor book, CountVolume value, long time, int key, boolean isBid) {
		if (value == null) {
			return;
		}
		applyEvent(target, book, new LevelUpdateEvent(time, key, value.count, value.volume, isBid));
	}

	private void applyUpdates(BookSampler target, MboEventProcessor book, PriceLevelsEvent timedEv) {
		// Same order as applyTimedLevels: the second counter as ask, then the first as bid,
		// skipping nulls.
		for (Entry<Integer, CounterPair> e: timedEv.levels.entrySet()) {
			CounterPair value = e.getValue();
			applyStep(target, book, value.second, timedEv.time, e.getKey(), false);
			applyStep(target, book, value.first, timedEv.time, e.getKey(), true);
		}
	}

	private void applyStep(BookSampler target, MboEventProcessor book, IntCounter that, long time, int key, boolean isBid) {
		if (that == null) {
			return;
		}
		PriceSizeEvent stepEvent = new PriceSizeEvent(time);
		stepEvent.price = key;
		stepEvent.size = that.value;
		stepEvent.isBid = isBid;
		applyEvent(target, book, stepEvent);
	}

	private void applyCounts(BookSampler target, MboEventProcessor book, LevelFlagsEvent counts) {
		// Sends one QuotesDeltaEvent per level, carrying that flag's size.
		for (Entry<Integer, LevelFlagsEvent.LevelFlag> e: counts.levels.entrySet()) {
			applyEvent(target, book, new QuotesDeltaEvent(counts.time, e.getKey(), e.getValue().size));
}
		
	}

	private void applyHistograms(BookSampler target, MboEventProcessor book, ColumnConditionalResetAggregationEvent histograms) {
		// Both aggregator-specific maps are sent with the flag true, and both global-reset maps
		// with it false.
		applyHistogramMap(target, histograms.aggregatorSpecificResetInfo.globalMap, book, histograms, true);
		applyHistogramMap(target, histograms.aggregatorSpecificResetInfo.aggregatorMap, book, histograms, true);
		applyHistogramMap(target, histograms.globalResetInfo.globalMap, book, histograms, false);
		applyHistogramMap(target, histograms.globalResetInfo.aggregatorMap, book, histograms, false);
	}

	private void applyHistogramMap(BookSampler target, Map<Integer, Map<Integer, TradeCounters>> map, MboEventProcessor book,
			ColumnConditionalResetAggregationEvent histograms, boolean isBid) {
		// Emits one ResetEvent per reset type and index pair, all stamped with the bundle time.
		map.forEach((resetType, countersByIndex) -> {
				countersByIndex.forEach((resetIndex, value) -> {
					applyEvent(target, book, new ResetEvent(histograms.time, resetType, resetIndex, value, isBid));
				});
			});
	}

	private void applyMarker(BookSampler target, MboEventProcessor book, MarketModeAggregationEvent markers) {
		// Emitted only when a market mode is present.
		if (markers.marketMode != null) {
			applyEvent(target, book, new MarketModeEvent(markers.time, markers.marketMode));
		}
	}

	private void applyNonEmpty(BookSampler target, MboEventProcessor book, LevelsEvent ev) {
		// Skips empty level sets so replay does not push blank snapshots.
		if (!ev.levels.isEmpty()) {
			applyEvent(target, book, new LevelsSnapshotEvent(ev.time, ev.levels));
		}
	}

	private void applyFlag(BookSampler target, MboEventProcessor book, OhlcAggregationEvent flagEvent) {
		// Goes straight to the sampler without touching the book, and does nothing during the
		// range pass where target is null.
		if (!flagEvent.isEmpty() && target != null) {
			target.processEvent(new OhlcEvent(flagEvent.time, flagEvent.high, flagEvent.low, flagEvent.open, flagEvent.close), book, true);
		}
	}

	private void applyEvent(BookSampler target, MboEventProcessor book, Event e) {
		// An AdEvent with both best bid and ask at zero is dropped; otherwise the book handles the
		// event before the sampler sees it, so the sampler reads the updated book.
		if (e == null) {
			return;
		}
		if (e instanceof AdEvent) {
			AdEvent adEvent = (AdEvent) e;
			if (adEvent.bestBid == 0 && adEvent.bestAsk == 0) {
				return;
			}
		}
		book.handleEvent(e);
		if (target != null) {
			target.processEvent(e, book, true);
		}
	}

	/**
	 * Builds an order book from a snapshot's volume profile, depth and MBO aggregations
	 */
	private MboEventProcessor buildBook(AggregationEventsBundle state) {
		// The volume profile goes first, then all bid and then all ask depth, then MBO sends and
		// cancels or replaces as in applyMbo; unlike applyDepthMap, no opposite-side filtering is
		// done here.
		DepthAggregationEvent currentDepth = state.depthAggregation;
		MboAggregationEvent currentOrders = state.mboAggregation;
		PositionEvent volProfile = state.volumeProfile;
		
		MboEventProcessor result = new MboEventProcessor();
		result.handleEvent(FstSerializationUtils.convertEvent(volProfile));
		if (currentDepth != null) {
			for (Entry<Integer, Integer> mapBid: currentDepth.getMap(true).entrySet()) {
				result.handleEvent(new DepthEvent(currentDepth.time, true, mapBid.getKey(), mapBid.getValue()));
			}
			for (Entry<Integer, Integer> mapAsk: currentDepth.getMap(false).entrySet()) {
				result.handleEvent(new DepthEvent(currentDepth.time, false, mapAsk.getKey(), mapAsk.getValue()));
			}
		}
		if (AppVersion.isMboEnabled && currentOrders != null) {
			for (Entry<String, Order> mapOrders: currentOrders.newOrders.entrySet()) {
				String key = mapOrders.getKey();
				Order value = mapOrders.getValue();
				result.handleEvent(new MboSendEvent(currentOrders.time, key, value.isBid, value.price, value.size));
			}
			for (Entry<String, PriceSizeUpdate> entrySet: currentOrders.updates.entrySet()) {
				PriceSizeUpdate value = entrySet.getValue();
				String key = entrySet.getKey();
				if (value.size == 0) {
					result.handleEvent(new MboCancelEvent(currentOrders.time, key));
				} else {
					result.handleEvent(new MboReplaceEvent(currentOrders.time, key, value.price, value.size));
				}
			}
		}
		return result;
	}

	/**
	 * After this, live events update only the book until the next buildModel.
	 */
	public synchronized void clearModel() {
		model = null;
	}

	public synchronized int getSizeAt(boolean isBid, double price) {
		// The price is converted back to rows, e.g. 62.5 with tick size 0.25 gives row 250.
		return orderBook.book.getSize((int) Math.round(price / tickSize));
	}

	/**
	 * Returns null for keys no buildModel has stored.
	 */
	public ChartSnapshots.VolumePair getLevels(String key) {
		ChartSnapshots.VolumePair levels;
		synchronized (levelsByKey) {
			levels = levelsByKey.get(key);
		}
		return levels;
	}

	public synchronized void onEvent(Event e) {
		// The event source supplies the lock for this event; when it returns null the event is
		// ignored entirely, even by the book.
		Object lock = treeManager.lockFor(instrumentAlias, e);
		if (lock == null) {
			return;
		}
		synchronized (lock) {
			MboEventProcessor.ProcessingException lastError = null;
			// A book error is held back until the model has processed the event; it is rethrown
			// only when a model exists and has not timed out, and with no model it goes no
			// further.
			try {
				orderBook.handleEvent(e);
			} catch (MboEventProcessor.ProcessingException pe) {
				lastError = pe;
			}
			if (model != null) {
				model.processEvent(e, orderBook, false);
				if (model.isTimedOut() || lastError == null) {
					// Only depth and trade events in NONE mode drive the one-shot reset timer
					// described at the field.
					if (model.getRecenterMode() == RecenterMode.NONE && (e.eventType == EventType.DEPTH || e.eventType == EventType.TRADE)) {
						if (firstNoneEvent) {
							noneDeadline = System.currentTimeMillis() + 2000;
						} else if (noneDeadline != 0 && System.currentTimeMillis() > noneDeadline) {
							noneDeadline = 0;
							resetHandler.start();
						}
						firstNoneEvent = false;
					}
				} else {
					throw lastError;
				}	
			}
			// Trades go to the tail and the head is popped past 10000, so the oldest trade is
			// dropped; panels are notified while both locks are held.
			if (e.eventType == EventType.TRADE) {
				TradeEvent jexEvent = (TradeEvent)e;
				synchronized (listeners) {
					synchronized (recentEvents) {
						recentEvents.add(jexEvent);
						if (recentEvents.size() > 10000) {
							recentEvents.pop();
						}
						for (ActivationListener listener : listeners) {
							listener.onData(jexEvent);
						}
					}
				}
			}
		}
	}


	public RecenterState getLastRecenter() {
		return lastRecenter;
	}

	public Deque<TradeEvent> getRecentEvents() {
		// Returns a copy taken under the lock, so callers can iterate without blocking onEvent.
		synchronized (recentEvents) {
			return new LinkedList<TradeEvent>(recentEvents);
		}
	}

	private void notifyReset() {
		synchronized (listeners) {
			for (ActivationListener listener : listeners) {
				listener.onActivate();
			}
		}
	}

	/**
	 * The new panel is activated at once, inside the listener lock.
	 */
	public void addListener(TimeAndSalesPanel panel) {
		synchronized (listeners) {
			listeners.add(panel);
			panel.onActivate();
		}
	}
	public void removeListener(TimeAndSalesPanel panel) {
		synchronized (listeners) {
			listeners.remove(panel);
		}
	}

	@Override
	public void onColorsChanged() {
		synchronized (listeners) {
			listeners.forEach(l -> l.refresh());
		}
	}

	public double getTickSize() {
		return tickSize;
	}

	public void dispatchUpdate(String key, BookmapGlPanel data) {
		synchronized (listeners) {
			// Only panels whose alias equals the key are updated, each with a fresh detach
			// listener from the data.
			listeners.stream().filter(l -> l.getAlias().equals(key)).forEach(l -> {
					l.updateSource(data, data.createDetachListener(), false); 
					
				});
		}
		
	}

	public void dispatchRemove(String key, BookmapGlPanel data) {
		synchronized (listeners) {
			// Matching panels get a null detach listener and the final flag set to true.
			listeners.stream().filter(l -> l.getAlias().equals(key)).forEach(l -> l.updateSource(data, null, true));
		}
		
	}

	/**
	 * The loop ends only once each notifyOwner call leads to that panel being removed from the
	 * list.
	 */
	public void dispose() {
		controlGui.removeColorsListener(this);
		synchronized (listeners) {
			while (!listeners.isEmpty()) {
				listeners.get(0).notifyOwner();
			}
		}
	}

	public void setFrozen(boolean frozen) {
		// Does nothing when no model has been built.
		if (model != null) {
			model.setPriceOutSuppressed(frozen);
		}
	}

	public MboEventProcessor getBook() {
		return orderBook;
	}

	public void clearStore() {
		store.clear();
		
	}

	public List<Event> getEvents(String alias, long from, long to, long timeStep, DataRequest req) {
		// Queries the event source directly with the given request and time step.
		return treeManager.queryRange(req, from, to, timeStep);
	}

	public void setResetHandler(Lifecycle lifecycle) {
		this.resetHandler = lifecycle;
	}

}
