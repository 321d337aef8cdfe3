/*
 * Projects a stream of market events onto a grid of sampleCount time columns by depthLevels price
 * rows, where row = referenceIndex - price, so higher prices sit in lower rows. processEvent drops
 * or flags out-of-order events, then lets advanceTime turn the event time into a column, shifting
 * every per-column container together when the column moves, and then routes the event by type to
 * its series. Recentering checks on depth events run only after initialize, and they raise a
 * validity state that nothing here lowers again. Row arrays for the depth grid and its cache come
 * from one rolling pool handed out by nextRowBuffer.
 */
package velox.bookmap;

import java.util.Map;

import velox.api.layer1.common.Log;
import velox.api.layer1.datastructure.events.Event;
import velox.common.Utils;
import velox.config.beans.BookMapGlTableSettings;
import velox.config.beans.ChartSettings;
import velox.config.beans.DepthSettings;

public class BookSampler {

    public final IndicatorConfig input;
    public final BookConfig bookConfig;
    private final DepthSettings depthSettings;
    public final ChartSettings chartSettings;
    private final PageCache dataSource;
    /**
     * Pool of 200 rows, each depthLevels wide; nextRowBuffer hands them out one by one and
     * poolIndex marks the next free slot.
     */
    private int[][] pool;

    public enum ForceMode {
        DEFAULT,
        FORCE_ON,
        FORCE_OFF
    }

    public enum ValidityState {
        VALID,
        PRICE_OUT,
        TIME_OUT
    }

    private int poolIndex = 0;
    /**
     * Raised only by escalateValidity, in the order VALID, PRICE_OUT, TIME_OUT; no shown code
     * lowers it.
     */
    private ValidityState validity = ValidityState.VALID;
    /**
     * When true, isPriceOut reports false even though validity may already be PRICE_OUT; the
     * constructor sets it from input.invert.
     */
    private boolean priceOutSuppressed;

    public int sampleCount;
    public int depthLevels;
    /**
     * Width of one column in event-time units, taken from input.endTime; advanceTime, toIndex and
     * toTime divide or multiply by it, so a zero value breaks the time mapping.
     */
    public long sampleInterval;
    /**
     * Advanced by whole columns in advanceTime when the grid scrolls; toTime and toIndex convert
     * against its current value.
     */
    public long startTime;
    public double tickSize;
    public double centerOffset;
    /**
     * Price that maps to row 0; indexOfPrice and the other converters subtract from it.
     */
    public int referenceIndex;
    public int currentIndex;
    public final String name;
    public DepthLevels depthGrid;
    public IntPairTable bestPrices;
    public ValueBuffer tradeProfile;
    public VwapCalculator vwap;
    public PriceSeries volumes;
    public CandleSeries ticker;
    public ClusteringAggregator bidLevels;
    public ClusteringAggregator askLevels;
    public MarketModeHistory markers;
    public ChartColumnManager display;
    public BookTrackers trackers;
    public SideTracker bidSide;
    public SideTracker askSide;
    public DepthCache depthCache;
    private BookMapGlTableSettings.RecenterSettings.RecenterMode recenterMode;
    /**
     * Per-row counts from STATISTIC events, indexed by row rather than column and left untouched
     * by shiftSamples.
     */
    public int[] levelSizes;
    /**
     * Number of columns scrolled off so far. timeOffset + currentIndex gives a column number that
     * stays fixed across shifts, and it keys the rolling ranges and the display calls.
     */
    public long timeOffset;

    /**
     * Rolling min/max of prices keyed by absolute column: primaryRange mostly collects best book
     * prices, secondaryRange trade prices.
     */
    private StatsUtil.IntRollingRange primaryRange = new StatsUtil.IntRollingRange();
    private StatsUtil.IntRollingRange secondaryRange = new StatsUtil.IntRollingRange();
    private boolean initialized = false;
    /**
     * Allowed distance, in ticks, between the configured center and a price in CURRENT mode before
     * PRICE_OUT is raised.
     */
    private final int toleranceTicks;
    /**
     * Starts at Long.MIN_VALUE so the first event always passes the ordering check.
     */
    private long lastEventTime = Long.MIN_VALUE;
    private boolean outOfOrder = false;
    private boolean resetDone = false;
    /**
     * Whether the book had both a best bid and a best ask when initialize ran; AUTO recentering
     * compares against this snapshot.
     */
    private boolean hadBothSides;

    /**
     * Builds every per-column container with sampleCount slots. depthLevels, referenceIndex and
     * sampleCount are assigned before DepthCache is built because its constructor reads them back
     * from this sampler.
     */
    public BookSampler(
            PageCache dataSource,
            String name,
            IndicatorConfig input,
            int referenceIndex,
            int depthLevels,
            double tickSize,
            double centerOffset,
            ChartSettings chartSettings,
            boolean extendedAllowed
    ) {

        if (Utils.isDepthLogActive()) {
            Log.info("Create sample time");
        }
        this.dataSource = dataSource;
        this.name = name;
        this.input = input;
        this.bookConfig = input.indicatorSettings;
        this.sampleCount = input.pixelWidth;
        this.sampleInterval = input.endTime;
        this.pool = new int[200][depthLevels];
        this.startTime = input.startTime;
        this.referenceIndex = referenceIndex;
        this.depthLevels = depthLevels;
        this.tickSize = tickSize;
        this.centerOffset = centerOffset;
        this.recenterMode = bookConfig.recenterSettings.getRecenterMode();
        this.depthSettings = chartSettings.getDepthSettings();
        this.chartSettings = chartSettings;

        // The depth grid draws its row arrays from the same pool that DepthCache uses.
        this.depthGrid = new DepthLevels(sampleCount, depthLevels, this::nextRowBuffer, this.depthSettings.isEnabled());
        this.bestPrices = new IntPairTable(sampleCount);
        this.tradeProfile = new ValueBuffer(sampleCount);
        this.vwap = new VwapCalculator(sampleCount, startTime, sampleInterval, chartSettings.getStudies().getVwapSettings(),
                dataSource);
        this.volumes = new PriceSeries(sampleCount);
        this.markers = new MarketModeHistory(sampleCount);
        this.depthCache = new DepthCache(this, this::nextRowBuffer, extendedAllowed);

        levelSizes = new int[depthLevels];

        this.ticker = new CandleSeries(startTime, sampleInterval, sampleCount,
                input.candlestickMode, input.chartData, tickSize);
        this.bidLevels = new ClusteringAggregator(this, input.clusteringType,
                input.useLogScale, input.minPrice, input.maxPrice);
        this.askLevels = new ClusteringAggregator(this, input.secondaryClusteringType,
                input.showVolume, input.minValue, input.maxValue);
        this.display = new ChartColumnManager(this, chartSettings);
        this.trackers = new BookTrackers(this);
        bidSide = new SideTracker(true);
        askSide = new SideTracker(false);
        // Both sides start at the configured center price. When lastSize is configured, it also
        // becomes both the last size and the volume.
        bidSide.price = askSide.price = bookConfig.centerPrice;
        if (bookConfig.lastSize != null) {
            bidSide.lastSize = askSide.lastSize = bookConfig.lastSize;
            bidSide.volume = askSide.volume = bookConfig.lastSize;
        }

        this.setPriceOutSuppressed(input.invert);

        // PERCENTAGE turns a share of the visible rows into ticks with integer arithmetic: 400
        // levels at 25 percent give 400 * 25 / 100 = 100. The percentage is truncated to an int
        // before the multiplication.
        switch (input.indicatorSettings.recenterSettings.getToleranceMode()) {
            case ABSOLUTE:
                this.toleranceTicks = input.indicatorSettings.recenterSettings.getCurrentAbsoluteToleranceValue();
                break;
            case PERCENTAGE:
                this.toleranceTicks =
                        depthLevels * input.indicatorSettings.recenterSettings.getCurrentPercentageToleranceValue().intValue() / 100;
                break;
            // Any other tolerance mode makes construction fail.
            default:
                throw new IllegalStateException(
                        "Unknown recenter tolerance mode: " + input.indicatorSettings.recenterSettings.getToleranceMode());
        }
    }

    /**
     * Turns on recenter checks for later depth and trade events, pushes the current book to the
     * display, and takes the two-sided snapshot that AUTO mode uses.
     */
    public void initialize(MboEventProcessor eventProcessor) {
        initialized = true;
        display.processUpdate(eventProcessor);
        hadBothSides = hasBothSides(eventProcessor);
    }

    private boolean hasBothSides(MboEventProcessor eventProcessor) {
        return eventProcessor.book.getBestEntry(true) != null
                && eventProcessor.book.getBestEntry(false) != null;
    }

    /**
     * Refreshes the current column from the book without an event: depth values, best prices,
     * visible limits and the no-bid flag on the volume series.
     */
    public void updateSample(MboEventProcessor eventProcessor) {
        depthGrid.update(eventProcessor.book, this.referenceIndex, eventProcessor.bestBid, eventProcessor.bestAsk);
        updateLimits(eventProcessor);
        volumes.setVisible(this.currentIndex, isNoBid(eventProcessor));
    }

    /**
     * Every event first passes the ordering check and advanceTime, which may shift all columns;
     * per-type handling then writes into the current column. Once the sampler has timed out or
     * seen an out-of-order event, only the time handling runs, and outOfOrder is never cleared in
     * this class.
     */
    public void processEvent(Event currentEvent, MboEventProcessor eventProcessor,
            boolean isRewind) {
        // Null events and PnlEvent are ignored before the ordering check, so they never move
        // lastEventTime.
        if (currentEvent == null || currentEvent instanceof PnlEvent) {
            return;
        }
        // An older event whose exact class is TimeEvent is dropped quietly. Any other older
        // event switches on outOfOrder, and after that lastEventTime keeps following event time.
        if (currentEvent.time < lastEventTime && !outOfOrder) {
            if (((Object) currentEvent).getClass() == TimeEvent.class) {
                return;
            }
            Log.warn("Event order: " + currentEvent.getClass()
                    + " time " + currentEvent.time + ", last =  " + lastEventTime + ". Ok if on rewind");
            outOfOrder = true;
        } else {
            lastEventTime = currentEvent.time;
        }

        // Time still advances for an out-of-order event that was just flagged.
        advanceTime(currentEvent.time, isRewind, eventProcessor);

        if (isTimedOut() || outOfOrder) {
            return;
        }
        switch (currentEvent.eventType) {
            case DEPTH:
                // Best prices and limits are written before the level value, and recentering runs
                // only after initialize.
                updateLimits(eventProcessor);
                applyLevelUpdate((DepthEvent) currentEvent);
                display.processEvent((DepthEvent) currentEvent);
                volumes.setVisible(this.currentIndex, isNoBid(eventProcessor));
                if (initialized) {
                    recenter(eventProcessor);
                }
                break;
            case TRADE:
                TradeEvent tradeEvent = (TradeEvent) currentEvent;
                // Captured before the sides update, so TRADES mode can tell whether a bid-side
                // price existed before this trade.
                boolean hadBid = bidSide.hasPrice();
                // Only the first trade before initialize resets both sides; resetDone stops later
                // trades from doing it again.
                if (!initialized && !resetDone) {
                    resetDone = true;
                    askSide.reset();
                    bidSide.reset();
                }

                askSide.update(tradeEvent);
                bidSide.update(tradeEvent);
                volumes.setPrice(this.currentIndex, tradeEvent,
                        isNoBid(eventProcessor));
                // Every trade reaches askLevels; the flag tells whether the trade falls at or
                // after startTime.
                askLevels.addTrade(this.currentIndex, tradeEvent, currentEvent.time >= startTime);
                vwap.addVolume(tradeEvent.price, tradeEvent.size, this.currentIndex);

                if (initialized) {
                    recenterOnTrade(eventProcessor, tradeEvent, hadBid);
                } else {
                    // Before initialize, trade prices only collect in secondaryRange, with no
                    // validity check.
                    addToRange(Integer.valueOf((int) Math.round(tradeEvent.price)), secondaryRange);
                }

                // An ExtendedTradeEvent is measured by totalSize. With lineWidth 10, a trade of
                // size 3 and totalSize 12 still reaches bidLevels.
                int volume = (Object) tradeEvent instanceof ExtendedTradeEvent
                        ? ((ExtendedTradeEvent) (Object) tradeEvent).totalSize
                        : tradeEvent.size;
                if (volume >= input.lineWidth) {
                    bidLevels.addTrade(this.currentIndex, tradeEvent, currentEvent.time >= startTime);
                }
                break;
            case AD:
                // Row indices of the best bid and ask are stored only when both are known.
                if (eventProcessor.bestBid != null && eventProcessor.bestAsk != null) {
                    int bidIndex = this.indexOfPrice(eventProcessor.bestBid);
                    int askIndex = this.indexOfPrice(eventProcessor.bestAsk);
                    if (Utils.isDepthLogActive()) {
                        Log.info("refPrice: "
                                + referenceIndex + " @ " + this.currentIndex
                                + ", ADE: " + eventProcessor.bestBid + " " + eventProcessor.bestAsk
                                + ", AD: " + bidIndex + " " + askIndex);
                    }
                    depthGrid.setIndices(this.currentIndex, bidIndex, askIndex);
                }
                break;
            case STATISTIC:
                LevelStatisticEvent statisticEvent = (LevelStatisticEvent) currentEvent;
                int statisticIndex = this.indexOfPrice(statisticEvent.value);
                // Statistics for prices outside the visible rows are dropped.
                if (isValidLevel(statisticIndex)) {
                    levelSizes[statisticIndex] = statisticEvent.count;
                }
                break;
            case LEVEL_UPDATE:
                LevelUpdateEvent levelUpdateEvent = (LevelUpdateEvent) currentEvent;
                int levelIndex = this.indexOfPrice(levelUpdateEvent.price);
                // The display gets the absolute column, timeOffset + currentIndex, which stays
                // valid after shifts.
                display.onTradeUpdate(levelUpdateEvent.price, levelIndex,
                        levelUpdateEvent.size, levelUpdateEvent.count, levelUpdateEvent.isBid, timeOffset + currentIndex,
                        currentEvent.time >= startTime);
                break;
            case PRICE_SIZE:
                PriceSizeEvent priceSizeEvent = (PriceSizeEvent) currentEvent;
                int modeIndex = this.indexOfPrice(priceSizeEvent.price);
                display.notifyColumns(modeIndex, priceSizeEvent.size,
                        priceSizeEvent.isBid, timeOffset + currentIndex,
                        currentEvent.time >= startTime);
                break;
            case QUOTES_DELTA:
                QuotesDeltaEvent quotesDeltaEvent = (QuotesDeltaEvent) currentEvent;
                int bidPriceIndex = this.indexOfPrice(quotesDeltaEvent.bidDelta);
                display.addSample(bidPriceIndex, quotesDeltaEvent.askDelta);
                // Feeds the display the best prices already recorded for the current column.
                display.setSample(bestPrices.firsts[this.currentIndex], bestPrices.seconds[this.currentIndex]);
                break;
            case MARKET_MODE:
                MarketModeEvent marketModeEvent = (MarketModeEvent) currentEvent;
                markers.setMode(this.currentIndex, marketModeEvent.marketMode);
                break;
            case OHLC:
                OhlcEvent ohlc = ((OhlcEvent) currentEvent);
                tradeProfile.setValues(this.currentIndex, ohlc.open, ohlc.close,
                        ohlc.high, ohlc.low);
                break;
            case LEVELS_SNAPSHOT:
                ticker.onEvent((LevelsSnapshotEvent) currentEvent);
                break;
            case RESET:
                ResetEvent resetEvent = (ResetEvent) currentEvent;
                int indexOfResetPrice = this.indexOfPrice(resetEvent.resetIndex);
                display.onMarketEvent(indexOfResetPrice,
                        resetEvent, isRewind, timeOffset + currentIndex,
                        currentEvent.time >= startTime);
                break;
        }
    }

    private boolean isValidLevel(int index) {
        return index >= 0 && index < depthLevels;
    }

    private void applyLevelUpdate(DepthEvent event) {
        int priceIndex = this.indexOfPrice(event.price);
        depthGrid.setValue(this.currentIndex, priceIndex, event.size, event.isBid);
    }

    /**
     * Recentering on depth events, by mode. In AUTO, moving between a one-sided and a two-sided
     * book relative to the initialize snapshot raises PRICE_OUT; if a side was lost the checks
     * stop there, otherwise both best prices go through checkRange on primaryRange. CURRENT and
     * TRADES act only while bidSide has no price: CURRENT checks the midpoint against the center,
     * TRADES checks both best prices against primaryRange.
     */
    private void recenter(MboEventProcessor eventProcessor) {
        switch (recenterMode) {
            case AUTO:
                if (hasBothSides(eventProcessor) && !hadBothSides) {
                    escalateValidity(ValidityState.PRICE_OUT);
                }
                if (!hasBothSides(eventProcessor) && hadBothSides) {
                    escalateValidity(ValidityState.PRICE_OUT);
                    break;
                }
                recenterOnEntry(eventProcessor.book.getBestEntry(true));
                recenterOnEntry(eventProcessor.book.getBestEntry(false));
                break;
            case CURRENT:
                if (!bidSide.hasPrice()) {
                    recenterToMidpoint(eventProcessor.book.getBestEntry(true),
                            eventProcessor.book.getBestEntry(false));
                }
                break;
            case TRADES:
                if (!bidSide.hasPrice()) {
                    recenterOnEntry(eventProcessor.book.getBestEntry(true));
                    recenterOnEntry(eventProcessor.book.getBestEntry(false));
                }
                break;
            case NONE:
                break;
            default:
                throw new IllegalArgumentException("Unknown recenter mode: " + recenterMode);
        }
    }

    /**
     * Recentering on trades, by mode. AUTO checks the trade price only when the book is one-sided.
     * CURRENT compares the price with the center within toleranceTicks. TRADES raises PRICE_OUT if
     * no bid-side price existed before the trade, and otherwise checks the price against
     * secondaryRange.
     */
    private void recenterOnTrade(MboEventProcessor eventProcessor, TradeEvent tradeEvent,
            boolean hadBid) {
        switch (recenterMode) {
            case AUTO:
                if (eventProcessor.book.getBestEntry(true) == null
                        || eventProcessor.book.getBestEntry(false) == null) {
                    checkRange((int) Math.round(tradeEvent.price), primaryRange, bookConfig.recenterMargin,
                            bookConfig.recenterTolerance);
                }
                break;
            case CURRENT:
                checkPriceOut(tradeEvent.price);
                break;
            case TRADES:
                if (!hadBid) {
                    escalateValidity(ValidityState.PRICE_OUT);
                    break;
                }
                recenterTo(Integer.valueOf((int) Math.round(tradeEvent.price)));
                break;
            case NONE:
                break;
            default:
                throw new IllegalArgumentException("Unknown recenter mode: " + recenterMode);
        }
    }

    private void recenterToMidpoint(Map.Entry<Integer, Integer> bestBid, Map.Entry<Integer, Integer> bestAsk) {
        if (bestBid != null && bestAsk != null) {
            // Integer division truncates the midpoint: bid 1001 and ask 1004 give 2005 / 2 = 1002.
            checkPriceOut((bestBid.getKey() + bestAsk.getKey()) / 2);
        }
    }

    private void checkPriceOut(double centerPrice) {
        // With center 1000 and toleranceTicks 100, a price of 1101 is 101 away and raises
        // PRICE_OUT, while 1100 does not.
        if (Math.abs(input.indicatorSettings.center - Math.round(centerPrice)) > toleranceTicks) {
            escalateValidity(ValidityState.PRICE_OUT);
        }
    }

    private void recenterTo(Integer centerPrice) {
        if (centerPrice != null) {
            checkRange(centerPrice, secondaryRange, bookConfig.recenterMargin, bookConfig.recenterTolerance);
        }
    }

    private void recenterOnEntry(Map.Entry<Integer, Integer> entry) {
        if (entry != null) {
            checkRange(entry.getKey(), primaryRange, bookConfig.recenterMargin, bookConfig.recenterTolerance);
        }
    }

    /**
     * Raises PRICE_OUT when the price comes within max(0, recenterMargin - recenterTolerance) rows
     * of either grid edge, or when spanOf the range exceeds their sum. The price joins the range
     * only after both checks. With referenceIndex 1200 and 400 levels the grid covers prices 801
     * to 1200; margin 30 and tolerance 10 give a threshold of 20, so price 1185, 15 rows from the
     * top, raises PRICE_OUT.
     */
    private void checkRange(
            int price,
            StatsUtil.IntRollingRange range,
            int minExtremeIndex,
            int maxExtremeIndex
    ) {
        if (referenceIndex - price < Math.max(0, minExtremeIndex - maxExtremeIndex)
                || price - (referenceIndex - depthLevels + 1) < Math.max(0, minExtremeIndex - maxExtremeIndex)) {
            escalateValidity(ValidityState.PRICE_OUT);
        }
        Integer spread = spanOf(range);
        if (spread != null && spread > (minExtremeIndex + maxExtremeIndex)) {
            escalateValidity(ValidityState.PRICE_OUT);
        }

        addToRange(Integer.valueOf(price), range);
    }

    /**
     * Keys each value by absolute column, so expireBefore(timeOffset) in advanceTime works on the
     * same scale.
     */
    private void addToRange(Integer index, StatsUtil.IntRollingRange range) {
        if (index != null) {
            range.addValue(timeOffset + currentIndex, index);
        }
    }

    private void addEntryToRange(Map.Entry<Integer, Integer> entry) {
        if (entry != null) {
            addToRange(entry.getKey(), primaryRange);
        }
    }

    /**
     * Adds the best bid and ask to primaryRange without running any check.
     */
    public void updateRanges(MboEventProcessor eventProcessor) {
        addEntryToRange(eventProcessor.book.getBestEntry(true));
        addEntryToRange(eventProcessor.book.getBestEntry(false));
    }

    /**
     * Records the current column's best prices. With depth limits enabled and both sides present,
     * it also stores rows depth ticks beyond them: depth 5, bid 1000 and ask 1002 give bottom
     * price 996 and top price 1006. The bottom price maps to the larger row index.
     */
    private void updateLimits(MboEventProcessor eventProcessor) {
        updateEdge(eventProcessor, true);
        updateEdge(eventProcessor, false);

        if (depthSettings.isEnabled()) {
            Map.Entry<Integer, Integer> bestBid = eventProcessor.book.getBestEntry(true);
            Map.Entry<Integer, Integer> bestAsk = eventProcessor.book.getBestEntry(false);
            if (bestBid != null && bestAsk != null) {
                int topPrice = bestAsk.getKey() + depthSettings.getDepth() - 1;
                int bottomPrice = bestBid.getKey() - depthSettings.getDepth() + 1;
                depthGrid.setLimits(currentIndex, indexOfPrice(bottomPrice), indexOfPrice(topPrice));
            }
        }
    }

    private boolean isNoBid(MboEventProcessor eventProcessor) {
        return eventProcessor.book.getBestEntry(true) == null;
    }

    private void updateEdge(MboEventProcessor eventProcessor, boolean isBid) {
        Map.Entry<Integer, Integer> entry = eventProcessor.book.getBestEntry(isBid);
        if (entry != null) {
            int priceValue = entry.getKey();
            bestPrices.setValue(this.currentIndex, isBid, priceValue);
        } else {
            // Integer.MAX_VALUE stands for a side with no entry in this column.
            bestPrices.setValue(this.currentIndex, isBid, Integer.MAX_VALUE);
        }
    }

    /**
     * Maps event time to a column and moves the grid. With showLabels the grid scrolls so the new
     * column is the last one: sampleCount 100 and raw column 105 give startIndex 6 and column 99,
     * and containers shift by min(6, currentIndex). Without showLabels, a column past the end pins
     * currentIndex to the last column, shifting once if needed, and raises TIME_OUT.
     */
    private void advanceTime(long currentEventTime, boolean rewind, MboEventProcessor eventProcessor) {
        // Division truncates toward zero. With startTime 1000 and interval 100, an event at 950
        // lands in column 0; only events at least a full interval early are skipped.
        long newBasedIndex = (currentEventTime - startTime) / sampleInterval;
        if (newBasedIndex < 0) {
            return;
        }

        long startIndex = 0;
        if (input.showLabels) {
            startIndex = Math.max(0, newBasedIndex - this.sampleCount + 1);
        }

        int containerShift = (int) Math.min(startIndex, this.currentIndex);

        newBasedIndex -= startIndex;
        long newIndex = newBasedIndex;
        if (newIndex >= this.sampleCount && !input.showLabels) {
            if (this.currentIndex != this.sampleCount - 1) {
                shiftSamples(this.sampleCount - 1, this.currentIndex, containerShift,
                        eventProcessor.book, currentEventTime, rewind);
                this.currentIndex = this.sampleCount - 1;
                trackers.rebase(eventProcessor.book);
            }
            escalateValidity(ValidityState.TIME_OUT);
        } else if (newIndex != this.currentIndex || containerShift != 0) {
            startTime += startIndex * sampleInterval;

            if (!outOfOrder) {
                timeOffset += startIndex;
            } else {
                return;
            }

            shiftSamples((int) newIndex, this.currentIndex, containerShift, eventProcessor.book,
                    currentEventTime, rewind);

            this.currentIndex = (int) newIndex;
            trackers.rebase(eventProcessor.book);
            // expireBefore is given the first visible absolute column, on the same scale as
            // addToRange.
            primaryRange.expireBefore(timeOffset);
            secondaryRange.expireBefore(timeOffset);
        }
    }

    /**
     * Moves every per-column container with the same arguments: cshift columns scrolled off the
     * left, from the old current column, and popSize = to - from new columns. depthGrid shifts
     * before depthCache because depthCache copies the already shifted depthGrid rows. display
     * receives timeOffset after it has been updated.
     */
    private void shiftSamples(int to, int from, int cshift, DepthBook depthBook,
            long eventTime, boolean rewind
    ) {
        int popSize = to - from;
        depthGrid.shiftRows(cshift, from, popSize);
        bestPrices.shiftRange(cshift, from, popSize);
        tradeProfile.shiftValues(cshift, from, popSize);
        vwap.onShift(cshift, from, popSize);
        volumes.shiftEntries(cshift, from, popSize);
        ticker.advance(cshift, eventTime);
        bidLevels.shift(cshift, from);
        askLevels.shift(cshift, from);
        depthCache.shiftRows(cshift, from, popSize);
        markers.shiftModes(cshift, from, popSize);
        trackers.shift(cshift, from, popSize, depthBook);
        display.onTimeUpdate(timeOffset, cshift, from, popSize, rewind);
    }

    /**
     * Inverse of toIndex against the current startTime: column 3 with startTime 1000 and interval
     * 100 starts at 1300.
     */
    public long toTime(long index) {
        return startTime + index * sampleInterval;
    }

    public long toIndex(long time) {
        return (time - startTime) / sampleInterval;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Full time width of the grid from the input settings, independent of scrolling.
     */
    public long getSampleSpan() {
        return input.endTime * input.pixelWidth;
    }

    public boolean isValid() {
        return validity == ValidityState.VALID;
    }

    public boolean isPriceOut() {
        return validity == ValidityState.PRICE_OUT && !priceOutSuppressed;
    }

    public boolean isTimedOut() {
        return validity == ValidityState.TIME_OUT;
    }

    /**
     * Compares enum ordinals, so the state can only rise; PRICE_OUT never replaces TIME_OUT.
     */
    private void escalateValidity(ValidityState newState) {
        if (validity.compareTo(newState) < 0) {
            validity = newState;
        }
    }

    public void setPriceOutSuppressed(boolean priceOutSuppressed) {
        this.priceOutSuppressed = priceOutSuppressed;
    }

    public double getMinPrice() {
        return display.getImbalance();
    }

    public double getMaxPrice() {
        return display.getImbalanceRatio();
    }

    public int getBaseIndex() {
        return 0;
    }

    public int[][] getRowsUpTo(int last) {
        return depthCache.getRowsUpTo(last);
    }

    public int[] getRow(
            int index,
            ForceMode aggregate,
            ForceMode extended,
            boolean asImage
    ) {
        return depthCache.getRow(index, aggregate, extended, asImage);
    }

    public void aggregateCurrent(int[] row) {
        depthCache.aggregateCurrent(row);
    }

    public long getCurrentTime() {
        return toTime(currentIndex);
    }

    /**
     * Returns the larger of two distances: the highest price's row from the top edge and the
     * lowest price's row from the bottom edge. With referenceIndex 1200, 400 levels, max 1150 and
     * min 900, the rows are 50 and 300, giving max(50, 400 - 300 - 1) = 99. An empty range gives
     * null, which skips the check.
     */
    private Integer spanOf(StatsUtil.IntRollingRange range) {
        if (range.isEmpty()) {
            return null;
        }

        int max = indexOfPrice(range.getMax());
        int min = indexOfPrice(range.getMin());
        return Math.max(max, depthLevels - min - 1);
    }

    /**
     * Prices here are integer ticks. A higher price gives a smaller row, and results outside 0 to
     * depthLevels - 1 are possible.
     */
    public int indexOfPrice(int price) {
        return referenceIndex - price;
    }

    public int priceToRow(double p) {
        return indexOfPrice((int) Math.round(p));
    }

    /**
     * After the 200th array is handed out the pool is replaced by a new one, so no array is
     * returned twice and callers keep the old ones.
     */
    public int[] nextRowBuffer() {
        int[] nextBuffer = pool[poolIndex];
        poolIndex++;
        if (poolIndex >= 200) {
            poolIndex = 0;
            pool = new int[200][depthLevels];
        }
        return nextBuffer;
    }

    public int rowOfPrice(int p) {
        return referenceIndex - p;
    }

    /**
     * Takes a price in currency units: tickSize 0.25 and referenceIndex 1200 map 250.0 to 1200 -
     * 1000 = 200.
     */
    public double priceToIndex(double p) {
        return referenceIndex - p / tickSize;
    }

    public double indexToPrice(int index) {
        return tickSize * (referenceIndex - index);
    }

    public AggregationEventsBundle getSnapshot(long index) {
        return dataSource.getValue(index);
    }

    public void onTime(long time) {
        display.rewindTo(time);
    }

    public BookMapGlTableSettings.RecenterSettings.RecenterMode getRecenterMode() {
        return recenterMode;
    }
}
