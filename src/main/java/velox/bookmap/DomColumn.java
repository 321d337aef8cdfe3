/*
 * Draws a depth-of-market column as a row of slices, each owning a stack of painter layers: row
 * backgrounds, bars, numbers, order annotations, price labels, last-trade markers, frames and a
 * header. The column keeps its origin and pixel size, and any call to setSize or setPosition
 * reruns layoutSlices, which splits the width among the slices and places their layers. On each
 * update every slice reads the BookSampler snapshot and its subcolumn settings, shows or hides its
 * layers and feeds them data. The cursor point and the cancel flag are set from outside and read
 * during update to decide which slice draws hover frames.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.stream.Collectors;

import velox.api.layer1.data.OrderType;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.MutablePair;
import velox.common.Utils;
import velox.config.beans.ColumnSettings;
import velox.config.beans.DomSettings;
import velox.config.beans.studies.LargeLotTrackerSettings;
import velox.opengl.painter.data.Alignment;

public class DomColumn extends Column {
    /**
     * Aggregated order counts and volumes for a price level.
     * <p>Filled by {@link #buildOrderLabels} and used for the order annotations in the DOM.
     */
    static class OrderCounts {
        /**
         * Total volume of buy stop orders.
         */
        public int bidStopVolume;
        /**
         * Total volume of buy limit orders.
         */
        public int bidLimitVolume;
        /**
         * Total volume of sell stop orders.
         */
        public int askStopVolume;
        /**
         * Total volume of sell limit orders.
         */
        public int askLimitVolume;
        /**
         * Number of buy stop orders at this level.
         */
        public int bidStopCount;
        /**
         * Number of buy limit orders at this level.
         */
        public int bidLimitCount;
        /**
         * Number of sell stop orders at this level.
         */
        public int askStopCount;
        /**
         * Number of sell limit orders at this level.
         */
        public int askLimitCount;

        /**
         * Private, so instances are made only inside DomColumn, created lazily for each price
         * level in buildOrderLabels.
         */
        private OrderCounts() {}
    }

    /**
     * Preferred column width for DOM type.
     * @param setting Column settings
     * @return 20 for last trades, 50 otherwise
     */
    public static int getMinWidth(ColumnSettings setting) {
        return setting.getTypeAsType() == ColumnType.DOM_LAST_TRADE ? 20 : 50;
    }

    /**
     * Top-left corner stored by setPosition; layoutSlices places the first slice here.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Column size stored by setSize; layoutSlices splits pixelWidth among the slices and gives
     * each one pixelHeight.
     */
    private int pixelWidth = 1;
    private int pixelHeight = 1;
    /**
     * Shared ColorManager instance; all theme colours are looked up in it by name.
     */
    private ColorManager theme = ColorManager.getInstance();
    /**
     * Set from outside; a slice shows the cancel frame only when this is true, it is the hovered
     * slice and it has icon-triggered actions.
     */
    private boolean cancelEnabled;
    /**
     * Null when there is no cursor. Update then uses Integer.MIN_VALUE as the cursor row and slice
     * 0 as the hovered zone.
     */
    private Point cursorPoint;

    /**
     * One horizontal part of the column with its own layers; it reads the outer settings,
     * chartContext, cursorPoint and slices.
     */
    class ColumnSlice {
        private int index;
        private int x;
        private int y;
        private int width;
        private int height;
        private final VolumeHistogramLayer largeLotBars;
        private final AggregatedBidAskLayer cobNumbers;
        private boolean multiplierSet = false;
        private final BuySellRowsLayer buySellRows;
        private final DomOrdersApi orderNotes;
        private final AveragePriceLayer priceLabels;
        private final MultiColorLayer lastTradeMarkers;
        private final ColumnsLayer workingOrders;
        private final ColumnsLayer lastTradeHighlight;
        private final ThreeColorLayer titleLabel;
        /**
         * All nine layers in creation order; layoutPainters and dispose walk this array, and the
         * DomColumn constructor registers the layers with the chart in this order.
         */
        private final PositionedLayer[] painters;

        public ColumnSlice(int index, PainterApi api) {
            this.index = index;
            // Each element is an assignment expression, so every named field and the array hold
            // the same layer object; layoutPainters depends on this when it compares by identity.
            painters = new PositionedLayer[] {
                    buySellRows = api.createDomBackgroundLayer(),
                    largeLotBars = api.createCobbLayer(0.6,0.2),
                    cobNumbers = api.createCobnLayer(),
                    orderNotes = api.createDomOrdersLayer(),
                    priceLabels = api.createCurrentPricesLayer(),
                    lastTradeMarkers = api.createLastTradePriceLayer(),
                    workingOrders = api.createDomFramesLayer(),
                    lastTradeHighlight = api.createDomFramesLayer(),
                    titleLabel = api.createDomHeadersLayer()
            };
            cobNumbers.setShowZeroes(false);
        }

        public PositionedLayer[] getPainters() {
            return painters;
        }

        /**
         * Read live from the outer settings on every call and may be null; callers return early in
         * that case.
         */
        private DomSettings.DomSubcolumnSettings getSubcolumnSettings() {
            return settings.getDomSettings().getDomSubcolumnSettings();
        }

        public void applyColors() {
            DomSettings.DomSubcolumnSettings sub = getSubcolumnSettings();
            // When subcolumn settings are missing, returns before any layer colour is changed.
            if (getSubcolumnSettings() == null) return;
            Color textColor = theme.getColor("bookmap.TEXT_FOREGROUND");
            Color gridColor = theme.getColor("bookmap.TABLE_GRID_ON");
            Color ordersBuy = theme.getColor("Buy Orders");
            Color ordersSell = theme.getColor("Sell Orders");
            Color colorClear = theme.getColor("bookmap.TRANSPARENT");

            Color bg = sub.getBackgroundColor();
            // Row highlight colour contrasts with the background: (200,200,200) sums to 600 > 500
            // and is darkened, while (30,30,30) sums to 90 and is brightened.
            Color priceLevelBg = bg.getRed() + bg.getGreen() + bg.getBlue() > 500 ? bg.darker() : bg.brighter();
            buySellRows.setColors(bg,
                    theme.getColor("Buyers").darker(),
                    theme.getColor("Sellers").darker(),
                    ordersBuy.darker(), ordersSell.darker(),
                    gridColor, priceLevelBg);
            priceLabels.setColors(gridColor, textColor, colorClear, colorClear);
            lastTradeMarkers.setColors(theme.getColor("Last Price"),
                    theme.getColor("Buy Trades Circles"),
                    theme.getColor("Sell Trades Circles"),
                    priceLevelBg);
            // With a coloured background, the text uses the text colour over darkened buy and sell
            // fills; otherwise the text takes the side colour over the plain background.
            orderNotes.setColors(
                    sub.isColoredBackground() ? textColor : ordersBuy,
                    sub.isColoredBackground() ? textColor : ordersSell,
                    textColor,
                    sub.isColoredBackground() ? ordersBuy.darker() : bg,
                    sub.isColoredBackground() ? ordersSell.darker() : bg);
            workingOrders.setColors(
                    gridColor, textColor, ordersBuy, ordersSell,
                    theme.getColor("Text Highlight"));
            lastTradeHighlight.setColors(
                    Color.WHITE, theme.getColor("bookmap.TRANSPARENT"),
                    theme.getColor("Buyers"),theme.getColor("Sellers"),
                    Color.WHITE);
            titleLabel.setColors(textColor, gridColor, theme.getColor("bookmap.CURRENT_PRICES_BACKGROUND_COLOR"));
            titleLabel.setVisible(false);
            largeLotBars.setColors(bg,
                    theme.getColor("Sellers"),
                    theme.getColor("Buyers"),
                    theme.getColor("Large Lot Tracker"),
                    theme.getColor("Order Queue"),
                    theme.getColor("Hidden Volume"));
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setRange(int width, int height) {
            setWidth(width);
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void layoutPainters() {
            for (PositionedLayer p : painters) {
                // Price labels move one pixel left and the background grows one pixel wider, so
                // the background also covers the one-pixel spacing that layoutSlices leaves after
                // each slice.
                p.move(x - (p == priceLabels ? 1 : 0), y);
                p.resize(getWidth() + (p == buySellRows ? 1 : 0), height);
            }
            // The frame layers get one column from x to x + width; the background's right bound is
            // width + 1 to match its wider resize.
            workingOrders.setColumns(new int[]{x, x + width}, 0, 0, 0, 0);
            lastTradeHighlight.setColumns(new int[]{x, x + width}, 0, 0, 0, 0);
            buySellRows.setColumns(new int[]{x, x + width + 1}, 0, 0, 0);
        }

        public void update(ColumnUpdate u) {
            BookSampler model = u.model;
            // Sets the price scaler for the symbol as the multiplier of the number and last-trade
            // layers.
            if (!multiplierSet) {
                double scaler = u.scaler.getPrice(u.symbol);
                cobNumbers.setMultiplier(scaler);
                lastTradeMarkers.setMultiplier(scaler);
            }
            DomSettings.DomSubcolumnSettings subcolumnSettings = getSubcolumnSettings();
            if (subcolumnSettings == null) return;
            // Last-trade markers are shown only in DOM_LAST_TRADE columns.
            boolean tickType = DomColumn.this.settings.getTypeAsType() == ColumnType.DOM_LAST_TRADE;
            lastTradeMarkers.setVisible(tickType);
            int activeBidLevel = 0;
            int activeAskLevel = 0;
            int ltLevel = 0;

            Integer lastTradeRow = null;
            int bidValue = model.bidSide.volume;
            int askValue = model.askSide.volume;
            boolean bid = model.bidSide.isBid();

            // When the current time is past the last sample, or either side has no price, bidValue
            // is zeroed, so no last-trade row is computed.
            if ((model.getCurrentTime() > model.toTime(model.sampleCount - 1))
                || model.bidSide.price == null
                || model.askSide.price == null) {
                bidValue = 0;
            }

            if (bidValue != 0) {
                // Row counted from the top: referenceIndex 1000 and price 995 give row 5.
                lastTradeRow = model.referenceIndex - model.bidSide.price;
                int levels = model.depthGrid.values[0].length;
                // Keeps one volume: bid 3 / ask 3 becomes 3 / 0, and bid 3 / ask 5 becomes 0 / 5.
                if (bidValue == askValue) askValue = 0;
                else bidValue = 0;
                if (tickType) {
                    lastTradeMarkers.setData(levels, lastTradeRow, bidValue, askValue, bid);
                }
            }
            lastTradeHighlight.setVisible(subcolumnSettings.isLastTradeHighlighted() && lastTradeRow != null);
            if (lastTradeRow != null) {
                lastTradeHighlight.setRowsCount(model.depthLevels, lastTradeRow, "");
                boolean bidLastTrade = false;
                boolean askLastTrade = false;
                // After the step above one of the two volumes is zero whenever lastTradeRow is
                // set, so the side frame is chosen by the bid flag.
                if (bidValue == 0 || askValue == 0) {
                    if (bid) {
                        bidLastTrade = true;
                    } else {
                        askLastTrade = true;
                    }
                }
                lastTradeHighlight.setBidAskFramesVisible(bidLastTrade, askLastTrade);
            }
            Alignment alignment = subcolumnSettings.getBidsAlignment();
            // Split when bid and ask alignments differ; inverse only when split with bids aligned
            // left.
            boolean split = subcolumnSettings.getBidsAlignment() != subcolumnSettings.getAsksAlignment();
            boolean inverse = split && subcolumnSettings.getBidsAlignment() == Alignment.left;
            // Annotations are drawn only when at least one side and at least one order type are
            // enabled.
            boolean buySellRowsVisible = (subcolumnSettings.isShowBidOrders() || subcolumnSettings.isShowAskOrders()) &&
                                (subcolumnSettings.isShowStops() || subcolumnSettings.isShowLimits());
            orderNotes.setVisible(buySellRowsVisible);
            boolean colorValues = subcolumnSettings.isColoredBackground();
            ArrayList<Integer> buyBars = new ArrayList<>();
            ArrayList<Integer> sellBars = new ArrayList<>();
            if (buySellRowsVisible) {
                String[] orders = buildOrderLabels(u,
                        subcolumnSettings.isShowBidOrders(),
                        subcolumnSettings.isShowAskOrders(),
                        subcolumnSettings.isShowStops(),
                        subcolumnSettings.isShowLimits(), true);
                orderNotes.setOrders(orders);
                // Order rows count down from the top; the background rows count up from the bottom.
                for (int i = 0; i < orders.length; i++) {
                    if (orders[i] == null) continue;
                    char side = orders[i].charAt(0);
                    // With 50 depth levels, annotation index 0 becomes background row 49 and index
                    // 49 becomes row 0; '=' levels go to both lists.
                    if (side == '+' || side == '=') buyBars.add(model.depthLevels - i - 1);
                    if (side == '-' || side == '=') sellBars.add(model.depthLevels - i - 1);
                }
            }
            // Called even when annotations are hidden, and then gets empty arrays, so no order
            // rows from earlier updates stay marked.
            buySellRows.setBuySellOrderRows(PrimitiveArrays.toIntArray(buyBars), PrimitiveArrays.toIntArray(sellBars));
            Object limitOrderRow = null;
            boolean showPrices = DomColumn.this.settings.getTypeAsType() == ColumnType.DOM_PRICE_AXIS;
            priceLabels.setVisible(showPrices);
            if (showPrices) {
                // The label area is the layer height less one row height.
                String[] priceLabelsText = Utils.buildLabels(priceLabels.getHeight() - CanvasChart.getRowHeight(),
                        chartContext, model, u.chartSettings.getTrading().getPriceDisplay(),
                        SettingsManager.getInstance().getGeneralSettings().getFontSettings().fontSize);
                priceLabels.update(priceLabelsText, false);
            }
            // Best bid and ask rows are counted from the top against referenceIndex, the same way
            // as lastTradeRow.
            int bestBidRow = model.referenceIndex - model.bestPrices.firsts[model.currentIndex];
            int bestAskRow = model.referenceIndex - model.bestPrices.seconds[model.currentIndex];

            boolean showCobNumbers = subcolumnSettings.isShowCobBidNumbers() || subcolumnSettings.isShowCobAskNumbers();
            cobNumbers.setVisible(showCobNumbers);
            if (showCobNumbers) {
                // This local variable hides the field of the same name, so the layer is reached
                // through this.cobNumbers below.
                int[] cobNumbers = computeLevels(model, false, subcolumnSettings.isExtended());
                MutablePair result = Utils.computeLabelGrid(priceLabels.getHeight() - CanvasChart.getRowHeight(),
                        model, u.chartSettings.getTrading().getPriceDisplay(),
                        SettingsManager.getInstance().getGeneralSettings().getFontSettings().fontSize);
                this.cobNumbers.setValues(cobNumbers, (Integer) result.first, (Integer) result.second, model.referenceIndex);
                this.cobNumbers.setShowBidAsk(subcolumnSettings.isShowCobBidNumbers(), subcolumnSettings.isShowCobAskNumbers(),
                        bestBidRow);
                // Each side's numbers take the side colour only when there is no coloured
                // background and that side's bars are off; otherwise they use the text colour.
                this.cobNumbers.setColors(!colorValues && !subcolumnSettings.isShowCobBidBars() ?
                                theme.getColor("Buyers") :
                                theme.getColor("bookmap.TEXT_FOREGROUND"),
                        !colorValues && !subcolumnSettings.isShowCobAskBars() ?
                                theme.getColor("Sellers") :
                                theme.getColor("bookmap.TEXT_FOREGROUND"));
                this.cobNumbers.setContentAlignment(alignment);
                this.cobNumbers.setSplit(split);
                this.cobNumbers.setInverse(inverse);
            }
            boolean showCobBars = subcolumnSettings.isShowCobBidBars() || subcolumnSettings.isShowCobAskBars();
            largeLotBars.setVisible(showCobBars);
            if (showCobBars) {
                int[] cobBars = computeLevels(model, true, subcolumnSettings.isExtended());
                largeLotBars.setValues(cobBars, bestBidRow);
                largeLotBars.setShowBidAsk(subcolumnSettings.isShowCobBidBars(), subcolumnSettings.isShowCobAskBars());
                largeLotBars.setContentAlignment(alignment);
                largeLotBars.setSplit(split);
                largeLotBars.setInverse(inverse);
                LargeLotTrackerSettings lltSettings = u.chartSettings.getStudies().getLargeLotTracker();
                int[] maxOrders = null;
                // Large-lot data is built only when the tracker is active and the column is not
                // aggregated: levelSizes is copied, levels with no bar volume are zeroed, and the
                // result goes through aggregateCurrent. Otherwise null is passed.
                if (lltSettings.isActive()
                        && !DomColumn.this.settings.isAggregate()) {
                    maxOrders = new int[model.levelSizes.length];
                    for (int i = 0; i < maxOrders.length; i++) {
                        maxOrders[i] = model.levelSizes[i];
                        if (cobBars[i] == 0) {
                            maxOrders[i] = 0;
                        }
                    }
                    model.aggregateCurrent(maxOrders);
                }
                largeLotBars.setMaxOrders(maxOrders, lltSettings.getLevelThreshold(), lltSettings.getTotalThreshold());
            }
            int cursorPriceRow = cursorPoint != null ? chartContext.getRowAt(cursorPoint) : Integer.MIN_VALUE;
            // For a coloured market-depth column the row range runs between the best bid and the
            // best ask, counted from the bottom. With 50 levels, bestBidRow 26 gives 23 and
            // bestAskRow 24 gives 25. Other columns get the sentinels MIN_VALUE and MAX_VALUE.
            int marketDepthColored = DomColumn.this.settings.getTypeAsType() == ColumnType.DOM_MARKET_DEPTH && colorValues ? 1 : 0;
            int levelsFrom = (DomColumn.this.settings.getTypeAsType() == ColumnType.DOM_MARKET_DEPTH && colorValues ? 1 : 0) != 0 ? model.depthLevels - bestBidRow - 1 : Integer.MIN_VALUE;
            int levelsTo = marketDepthColored != 0 ? model.depthLevels - bestAskRow - 1 : Integer.MAX_VALUE;
            buySellRows.setRowsCount(model.depthLevels, levelsFrom, levelsTo, cursorPriceRow);
            int lastTrade = lastTradeRow == null ? -1 : lastTradeRow;
            // With no last trade the row is -1, so the index equals depthLevels, one past the top
            // row.
            int lastTradeIndex = model.depthLevels - lastTrade - 1;
            buySellRows.setLastTrade(lastTradeIndex);
            // Picks the slice under the cursor, or 0 without a cursor. The value -1, a cursor
            // right of every slice, skips the frame and header updates.
            int clickedZone = cursorPoint != null ? findSliceIndex(cursorPoint.x) : 0;
            if (clickedZone != -1) {
                ColumnSlice clickedSlice = cursorPoint != null ? slices.get(clickedZone) : null;
                workingOrders.setRowsCount(model.depthLevels, cursorPriceRow,
                        Utils.formatLabel(chartContext, model, model.referenceIndex - cursorPriceRow));
                // With no cursor, clickedSlice is null and every frame and the price tag stay
                // hidden.
                workingOrders.setPriceVisible(showPrices && clickedSlice != null && clickedSlice.hasOrderActions());
                // Frames show only on the hovered slice itself, for each side that has a send
                // action configured.
                workingOrders.setBidAskFramesVisible(clickedSlice == this && hasBuyOrders(), clickedSlice == this && hasSellOrders());
                workingOrders.setCancelFrameVisible(clickedSlice == this && hasIconActions() && cancelEnabled);
                titleLabel.setText(settings.getTitle());
            }
        }

        private boolean hasOrderActions() {
            return hasBuyOrders() || hasSellOrders();
        }

        private boolean hasBuyOrders() {
            if (getSubcolumnSettings() == null) return false;
            // True when any configured action value is one of the three buy send actions;
            // hasSellOrders does the same for sell actions.
            return getSubcolumnSettings().getActions().values().stream().anyMatch(v ->
                    v == DomSettings.OrderAction.SEND_BUY_AUTO ||
                            v == DomSettings.OrderAction.SEND_BUY_LIMIT ||
                            v == DomSettings.OrderAction.SEND_BUY_STOP);
        }
        private boolean hasSellOrders() {
            if (getSubcolumnSettings() == null) return false;
            return getSubcolumnSettings().getActions().values().stream().anyMatch(v ->
                    v == DomSettings.OrderAction.SEND_SELL_AUTO ||
                            v == DomSettings.OrderAction.SEND_SELL_LIMIT ||
                            v == DomSettings.OrderAction.SEND_SELL_STOP);
        }
        private boolean hasIconActions() {
            if (getSubcolumnSettings() == null) return false;
            // True when any action trigger key is an icon trigger.
            return getSubcolumnSettings().getActions().keySet().stream().anyMatch(trigger -> trigger.isByIcon());
        }

        public void dispose() {
            for (PositionedLayer p : painters) {
                chartContext.getPanel().removeLayer(p);
            }
        }

        /**
         * Sets the size on eight of the nine layers; the row background layer is left out.
         */
        public void setFontSize(int size) {
            priceLabels.setFontSize(size);
            cobNumbers.setFontSize(size);
            titleLabel.setFontSize(size);
            lastTradeMarkers.setFontSize(size);
            largeLotBars.setFontSize(size);
            workingOrders.setFontSize(size);
            lastTradeHighlight.setFontSize(size);
            orderNotes.setFontSize(size);
        }

    }

    /**
     * Slices in left-to-right order; findSliceIndex and layoutSlices depend on this order.
     */
    private final ArrayList<ColumnSlice> slices = new ArrayList<>();
    DomColumn(BookMapChart chart, ColumnType columnType, ColumnSettings columnSettings) {
        // Passes an empty layer array to the superclass; the slice layers are registered with the
        // chart below.
        super(chart, columnType, new PositionedLayer[0], columnSettings);
        PainterApi api = chart.getPanelModel();
        ColumnSlice slice = new ColumnSlice(0, api);
        slices.add(slice);
        for (PositionedLayer p : slice.getPainters()) {
            chart.addItemWithOrder(p, Layer1ApiUserMessageModifyIndicator.a.d);
        }
    }

    @Override
    public void update(ColumnUpdate u) {
        for (ColumnSlice slice : slices) {
            slice.update(u);
        }

    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        pixelWidth = width;
        pixelHeight = height;
        layoutSlices();
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        originX = x;
        originY = y;
        layoutSlices();
    }

    @Override
    public void applyTheme() {
        slices.forEach(ColumnSlice::applyColors);
    }

    public void setCursorPoint(Point cursorPoint) {
        this.cursorPoint = cursorPoint;
    }

    public void setCancelEnabled(boolean cancelEnabled) {
        this.cancelEnabled = cancelEnabled;
    }

    /**
     * Returns the first slice whose right edge is at or after x. With slices at x 0 width 49 and x
     * 50 width 50: x 49 gives 0, x 50 gives 1, x 101 gives -1. An x left of the first slice also
     * gives 0.
     */
    public int findSliceIndex(int x) {
        for (int i = 0; i < slices.size(); i++) {
            ColumnSlice slice = slices.get(i);
            if (x <= slice.getX() + slice.getWidth()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when absoluteX lies in a band ending at the slice's right edge, of width
     * max(resizeRange, 4 + font size). Edge 99, range 3 and font 12 give 83..99. gapN must be a
     * valid slice index.
     */
    public boolean isNearSlice(int absoluteX, int gapN, int resizeRange) {
        ColumnSlice slice = slices.get(gapN);
        int gapX = slice.getX() + slice.getWidth();
        return gapX - Math.max(resizeRange, 4 + SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize()) <= absoluteX && absoluteX <= gapX;
    }

    public void layoutSlices() {
        // Rounding error carries into the next slice, so the slice widths plus one-pixel gaps add
        // up to pixelWidth.
        double remainder = 0;
        for (int i = 0; i < slices.size(); i++) {
            ColumnSlice slice = slices.get(i);
            // A slice without settings stops the layout before any slice is positioned.
            if (slice.getSubcolumnSettings() == null) return;
            double exact = pixelWidth * slice.getSubcolumnSettings().getWidthPart() + remainder;
            int rounded = (int) Math.round(exact);
            remainder = exact - rounded;
            // Example: pixelWidth 101 with two 0.5 parts. 50.5 rounds to 51 with remainder -0.5,
            // less one pixel for the gap, gives 50. The last slice gets exactly 50, so the total
            // is 50 + 1 + 50.
            slice.setWidth(rounded - (i == slices.size() - 1 ? 0 : 1));
        }
        int currentX = originX;
        for (int i = 0; i < slices.size(); i++) {
            ColumnSlice slice = slices.get(i);
            slice.setPosition(currentX, originY);
            slice.setRange(slice.getWidth(), pixelHeight);
            slice.layoutPainters();
            // Each later slice starts one pixel after the previous slice's right edge.
            currentX += slice.getWidth() + 1;
        }
    }

    /**
     * Reads the sampler row at the current index. aggregate is passed through, and aggregateForce
     * picks FORCE_ON or FORCE_OFF for the second mode.
     */
    private int[] computeLevels(BookSampler model, boolean aggregate, boolean aggregateForce) {
        return model.getRow(model.currentIndex, BookSampler.ForceMode.DEFAULT,
                aggregateForce ? BookSampler.ForceMode.FORCE_ON : BookSampler.ForceMode.FORCE_OFF, aggregate);
    }

    /**
     * Builds order annotation strings for DOM display.
     * 
     * <p>Algorithm:
     * 1. Scan all orders, filter by: live status, type (stop/limit), side (buy/sell)
     * 2. Aggregate volume and count per price level
     * 3. Format each level as a prefix character followed by comma-separated entries
     *    like "BL 4.5" or "SS 2.1(3)" (3 sell stops)
     * <p>Entry codes: BS=BuyStop, BL=BuyLimit, SS=SellStop, SL=SellLimit
     * 
     * @param u Column update context with order tracker
     * @param showBidOrders Whether to include buy orders
     * @param showAskOrders Whether to include sell orders
     * @param showStops Whether to include stop orders
     * @param showLimits Whether to include limit orders
     * @param showPlus Whether to prefix buy-only levels with '+' and sell-only levels with '-';
     *                 otherwise every level is prefixed with '='
     * @return Array of annotation strings (one per level, null where there are no orders)
     */
    private String[] buildOrderLabels(ColumnUpdate u,
                                      boolean showBidOrders,
                                      boolean showAskOrders,
                                      boolean showStops,
                                      boolean showLimits,
                                      boolean showPlus) {
        BookSampler model = u.model;
        BookMapRecorder cursorInfo = u.cursorInfo;
        OrderCounts[] data = new OrderCounts[model.depthLevels];
        // Holds the lock on the order collection for the whole scan.
        synchronized (u.orders) {
            for (Utils.OrderTracker ot : u.orders) {
                if (!ot.isLive()) continue;
                // Converts the order price to ticks, then to a row from the top: referenceIndex
                // 1000 and 990 ticks give row 10. Rows outside 0..depthLevels-1 are skipped.
                int absolutePrice = Utils.scale(ot.getPrice(), cursorInfo.getTickSize());
                int price = model.referenceIndex - absolutePrice;
                if (price < 0 || price >= model.depthLevels) continue;
                // Plain stops and unacknowledged stop-limits count as stops; acknowledged
                // stop-limits count as limits.
                boolean stop = (ot.getOrderType() == OrderType.STP ||
                        (ot.getOrderType() == OrderType.STP_LMT && !ot.isAcknowledged()));
                if (stop ? !showStops : !showLimits) continue;
                if (ot.isBuy() ? !showBidOrders : !showAskOrders) continue;
                OrderCounts od = data[price];
                if (od == null) {
                    od = new OrderCounts();
                }
                if (ot.isBuy()) {
                    if (stop) {
                        od.bidStopCount++;
                        od.bidStopVolume += ot.getSize();
                    } else {
                        od.bidLimitCount++;
                        od.bidLimitVolume += ot.getSize();
                    }
                } else {
                    if (stop) {
                        od.askStopCount++;
                        od.askStopVolume += ot.getSize();
                    } else {
                        od.askLimitCount++;
                        od.askLimitVolume += ot.getSize();
                    }
                }
                data[price] = od;
            }
        }
        String[] result = new String[model.depthLevels];
        for (int i = 0; i < model.depthLevels; i++) {
            OrderCounts od = data[i];
            if (od == null) continue;
            int askOrders = od.askLimitCount + od.askStopCount;
            int bidOrders = od.bidLimitCount + od.bidStopCount;
            // Prefix example: buy and sell orders on one level give '=', buy only gives '+', sell
            // only gives '-'. With showPlus false every level gets '='.
            char c = bidOrders > 0 && askOrders > 0 || !showPlus ? '=' : (bidOrders > 0 ? '+' : '-');
            ArrayList<String> labels = new ArrayList<>();
            double scaler = u.scaler.getPrice(u.symbol);
            if (od.bidStopCount > 0) {
                // Volumes are divided by the price scaler before formatting. Two buy stops of
                // sizes 3 and 2 with scaler 1 give "BS ", the formatted 5.0, then "(2)". A single
                // order gets no count suffix.
                labels.add("BS " + (Utils.formatNumber(od.bidStopVolume / scaler)) + (od.bidStopCount > 1 ? "(" + od.bidStopCount + ")" : ""));
            }
            if (od.bidLimitCount > 0) {
                labels.add("BL " + (Utils.formatNumber(od.bidLimitVolume / scaler)) + (od.bidLimitCount > 1 ? "(" + od.bidLimitCount + ")" : ""));
            }
            if (od.askStopCount > 0) {
                labels.add("SS " + (Utils.formatNumber(od.askStopVolume / scaler)) + (od.askStopCount > 1 ? "(" + od.askStopCount + ")" : ""));
            }
            if (od.askLimitCount > 0) {
                labels.add("SL " + (Utils.formatNumber(od.askLimitVolume / scaler)) + (od.askLimitCount > 1 ? "(" + od.askLimitCount + ")" : ""));
            }
            // Entries are joined with commas and no spaces, in the order BS, BL, SS, SL. Levels
            // with no counted orders stay null.
            result[i] = c + labels.stream().collect(Collectors.joining(","));
        }
        return result;
    }

    @Override
    public void dispose() {
        slices.forEach(ColumnSlice::dispose);
    }

    @Override
    public void setFontSize(int size) {
        for (ColumnSlice slice : slices) {
            slice.setFontSize(size);
        }
    }
}
