/*
 * Tracks one instrument for one account: the book snapshot, orders and their executions, a running
 * position with average price, and bid and ask levels shown on a chart panel. Market data enters
 * through onDepth, onTrade, onEvent and onRewind, which feed the recorder built in initTrackers
 * and update the shared pnlData snapshot. Order callbacks update ordersById, the per-order
 * trackers in OrderIdMap and queue positions, then push each tracker to the order listener.
 * Executions that arrive before their order are buffered in pendingExecutions and attached when
 * onOrder first sees that order. initTrackers must run before onDepth, onTrade, onRewind,
 * priceFromTicks, start or applyChartSettings, which use its components without null checks.
 */
package velox.bookmap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.TradeControlPanelSettings;

public class InstrumentTracker {
    public ChartPanel getListener() {
        return listener;
    }

    /**
     * Attaching a panel registers this tracker with CrossTradeManager and replays every stored bid
     * and ask level into it before one refreshLevels call. Detaching with null unregisters it
     * instead.
     */
    public void setListener(ChartPanel listener) {
        this.listener = listener;
        if (listener == null) {
            CrossTradeManager.getInstance().stopTrading(this);
        } else {
            CrossTradeManager.getInstance().startTrading(this);
            // Each set is locked while it is walked, matching updateBidLevel and updateAskLevel,
            // so a level cannot be added or removed mid-replay.
            synchronized (bidLevels) {
                for (BidLevel bidLevel : bidLevels) {
                    listener.updateBidLevel(bidLevel.enabled, bidLevel.price, bidLevel.size);
                }
            }
            synchronized (askLevels) {
                for (AskLevel askLevel : askLevels) {
                    listener.updateAskLevel(askLevel.enabled, askLevel.price, askLevel.size);
                }
            }
            listener.refreshLevels();
        }
    }

    /**
     * Result object filled by getPositionSummary. Its fields are package-visible so the outer
     * class writes them directly.
     */
    public class PositionSummary {
        int position = 0;
        double realizedPnl = 0;
        double openPnl = 0;
        int buyVolume = 0;
        int sellVolume = 0;
        int pendingBuy = 0;
        double averagePrice = 0.0;
        /**
         * Shown until a price is formatted; formatAveragePrice also returns this text for a flat
         * position.
         */
        String pnlText = "--";

        public int getPosition() {
            return position;
        }

        public String formatRealizedPnl(TradeControlPanelSettings.PnlType type) {
            return formatPnl(realizedPnl, type);
        }

        public String formatOpenPnl(TradeControlPanelSettings.PnlType type) {
            return formatPnl(openPnl, type);
        }

        /**
         * NaN in either component makes the total NaN, which formatPnl then shows as "--".
         */
        public double getPnl() {
            if (Double.isNaN(realizedPnl) || Double.isNaN(openPnl)) return Double.NaN;
            return realizedPnl - openPnl;
        }

        public String formatTotalPnl(TradeControlPanelSettings.PnlType type) {
            return formatPnl(getPnl(), type);
        }

        public int getBuyVolume() {
            return buyVolume;
        }

        public int getSellVolume() {
            return sellVolume;
        }

        public int getPendingBuy() {
            return pendingBuy;
        }

        public double getAveragePrice() {
            return averagePrice;
        }

        public String getPnlText() {
            return pnlText;
        }

        /**
         * Formats the given price with this summary's position, so a zero position still yields
         * "--".
         */
        void setPnlText(double lastPrice) {
            pnlText = formatAveragePrice(lastPrice, position);
        }
    }

    /**
     * When set, OverridingTracker returns this object from getPositionSummary in place of the
     * computed summary.
     */
    public InstrumentTracker.PositionSummary summaryOverride = null;

    /**
     * Set to true only by the OverridingTracker constructor.
     */
    protected boolean overridden = false;

    private boolean active = false;

    private ActivityListener activityListener = null;
    public int pendingCount = 0;
    public int orderCount = 0;
    /**
     * Contract multiplier read by getMultiplier and formatPnl; 1.0 unless assigned.
     */
    public double multiplier = 1.0;
    public final String fullName;
    /**
     * Running average entry price and signed position kept by updateAveragePrice from executions;
     * reset clears both.
     */
    double averagePrice = 0;
    int position = 0;
    public MainWindow orderListener = null;
    public ChartToolbar fills = null;
    private ChartPanel listener = null;
    private IntervalFilter positionRecord;
    /**
     * Latest best bid, best ask and last trade, written by the market-data methods and read when
     * PnL is computed.
     */
    public Utils.PriceSnapshot pnlData = new Utils.PriceSnapshot();
    public String account;
    public final InstrumentInfo instrumentInfo;

    /**
     * Guards walks over ordersById together with depth and book-level updates.
     */
    final Object lock = new Object();

    /**
     * List of order trackers with an order id lookup map; several ids can be aliased
     * to the same tracker.
     */
    public static class OrderIdMap {
        /**
         * Several ids can share one index after alias, so the list may hold fewer trackers than
         * there are ids.
         */
        private HashMap<Integer, Integer> indexByOrderId = new HashMap<>();
        private ArrayList<Utils.OrderTracker> orders = new ArrayList<>();

        /**
         * add an order to the map, or replay its price and size on the existing tracker
         *
         * @param oc the tracker to add
         * @param orderId the order id
         * @return the index of the tracker
         */
        public int add(Utils.OrderTracker oc, int orderId) {
            synchronized (orders) {
                // A new id appends the given tracker and records its list position.
                if (!indexByOrderId.containsKey(orderId)) {
                    orders.add(oc);
                    int index = orders.size() - 1;
                    indexByOrderId.put(orderId, index);
                    return index;
                } else {
                    // For a known id the passed tracker is not stored. Its price and size are only
                    // compared with the last event of the existing tracker, and a difference in
                    // size or a price gap above 1e-7 is recorded as a replace on that tracker.
                    final int intValue = indexByOrderId.get(orderId);
                    final Utils.OrderTracker existing = get(orderId);
                    synchronized (existing.events) {
                        if (existing != null && existing.events != null && ! existing.events.isEmpty()) {
                            final Utils.OrderTracker.OrderTrackedEvent orderTrackedEvent = existing.events.get(existing.events.size() - 1);
                            if (orderTrackedEvent.getSize() != oc.getSize() || Math.abs(orderTrackedEvent.getPrice() - oc.getPrice()) > 1e-7) {
                                existing.onReplace(oc.getLastTime(), oc.getPrice(), oc.getSize());
                            }
                        }
                    }
                    return intValue;
                }
            }
        }

        /**
         * get the order from the map
         *
         * @param id the order id
         * @return the tracker, or null if the id is unknown
         */
        public Utils.OrderTracker get(int id) {
            // Returns null for an id that was never added or aliased.
            final Integer index = indexByOrderId.get(id);
            return index == null ? null : orders.get(index);
        }

        /**
         * map id to some other id in case the id is changing
         *
         * @param orderCancelled the known id
         * @param id the new id
         */
        public void alias(int orderCancelled, int id) {
            synchronized (orders) {

                // An unknown old id leaves the map unchanged, so the new id stays unresolved.
                Integer get = indexByOrderId.get(orderCancelled);
                if (get != null) {
                    indexByOrderId.put(id, get);
                }
            }
        }

        /**
         * clear the map
         */
        private void clear() {
            synchronized (orders) {
                // Both structures are cleared together because indexes in the map point into the
                // list.
                indexByOrderId.clear();
                orders.clear();
            }
        }
    }

    private OrderIdMap orderIdMap = new OrderIdMap();

    /**
     * Orders as first reported, keyed by order id; later updates modify these stored objects.
     */
    public ConcurrentHashMap<Integer, Order> ordersById = new ConcurrentHashMap<>();

    /**
     * Executions whose order was not yet known, keyed by execution label; onOrder scans the values
     * by order id to claim them.
     */
    public HashMap<String, ScaledValue> pendingExecutions = new HashMap<>();
    public String symbol;
    /**
     * Shared by every tracker; each constructor reapplies the same format settings.
     */
    public static final DecimalFormat priceFormat = new DecimalFormat();
    public static final DecimalFormat pnlFormat = new DecimalFormat("#.##");
    private BookMapRecorder tickMap = null;

    private velox.bookmap.OrderbookImbalanceNotifier studyConfig = null;

    private IndicatorModelManager indicatorManager = null;

    private OnlineCalculatorsManager painterManager = null;

    private EventSource eventTree = null;

    private DrawingRegistry extraState = null;

    public String exchange;
    public String baseSymbol;
    public String type;

    /**
     * NaN until assigned, so tick-based PnL and price conversions give NaN before that.
     */
    public double tickSize     = Double.NaN;
    /**
     * Per-side counters handed out by getHistory.
     */
    private final ReferenceCounter<Integer> buyHistory  = new ReferenceCounter<>();
    private final ReferenceCounter<Integer> sellHistory = new ReferenceCounter<>();
    /**
     * Levels currently enabled; each set is locked on itself while read or changed.
     */
    private Set<BidLevel> bidLevels = new HashSet<>();
    private Set<AskLevel> askLevels = new HashSet<>();
    private final Set<String> namedIndicators = new HashSet<>();
    private final Set<String> namedPainters = new HashSet<>();

    /**
     * For IDEALPRO symbols containing a dot, the base symbol keeps only the text before the first
     * dot and the type becomes CASH, so "EUR.USD" gives base symbol "EUR".
     */
    public InstrumentTracker(String account, InstrumentInfo info) {
        this.symbol = info.symbol;
        this.baseSymbol = info.symbol;
        this.type = info.type;
        this.exchange = info.exchange;
        if ("IDEALPRO".equals(exchange) && baseSymbol.contains(".")) {
            this.baseSymbol = baseSymbol.split("\\.")[0];
            type = "CASH";
        }

        this.account = account;

        this.fullName = info.fullName;
        this.instrumentInfo = info;
        // Up to ten fraction digits, at least one, without grouping; formatAveragePrice relies on
        // the ten-digit cap.
        priceFormat.setMinimumFractionDigits(1);
        priceFormat.setMaximumFractionDigits(10);
        priceFormat.setGroupingUsed(false);
        pnlFormat.setGroupingUsed(false);

        updateActivity();
    }

    /**
     * A field is compared only when it is non-null on this side, so a tracker with a null exchange
     * matches one with any exchange. Objects of other types fall back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof InstrumentTracker) {
            InstrumentTracker other = (InstrumentTracker) o;

            if (baseSymbol != null) {
                if (!baseSymbol.equals(other.baseSymbol)) return false;
            }

            if (exchange != null) {
                if (!exchange.equals(other.exchange)) return false;
            }

            if (account != null) {
                if (!account.equals(other.account)) return false;
            }


            if (fullName != null) {
                if (!fullName.equals(other.fullName)) return false;
            }
            return true;
        } else {
            return super.equals(o);
        }
    }

    /**
     * An enabled level is added and a disabled one removed, then the change goes to the attached
     * panel if there is one.
     */
    public void updateBidLevel(BidLevel bidLevel) {
        synchronized (bidLevels) {
            if (bidLevel.enabled) {
                bidLevels.add(bidLevel);
            } else {
                bidLevels.remove(bidLevel);
            }
        }
        if (listener != null) listener.updateBidLevel(bidLevel.enabled, bidLevel.price, bidLevel.size);
    }

    public void updateAskLevel(AskLevel askLevel) {
        synchronized (askLevels) {
            if (askLevel.enabled) {
                askLevels.add(askLevel);
            } else {
                askLevels.remove(askLevel);
            }
        }
        if (listener != null) listener.updateAskLevel(askLevel.enabled, askLevel.price, askLevel.size);
    }

    /**
     * Converts the price to a row with Utils.scale at the recorder's tick size, shifts it by delta
     * rows and converts back. Needs initTrackers to have run.
     */
    public double priceFromTicks(double price, int delta) {
        return tickMap.rowToPrice(Utils.scale(price, tickMap.getTickSize()) + delta);
    }

    public IntervalFilter getPositionRecord() {
        return positionRecord;
    }

    public void setPositionRecord(IntervalFilter positionRecord) {
        this.positionRecord = positionRecord;
        // The layer is forwarded only to a panel attached now; setListener does not replay it
        // later.
        if(listener != null )listener.setLayer(positionRecord);
    }

    /**
     * Builds the per-instrument recorder, imbalance notifier, indicator and painter managers and
     * drawing registry. Until this runs, indicator and painter calls do nothing and getRowForPrice
     * returns 0.
     */
    public void initTrackers(BookmapApi host, MainPanel mainPanel, EventSource dataProvider) {
        eventTree = dataProvider;
        tickMap = new BookMapRecorder(this, mainPanel, dataProvider);
        studyConfig = new OrderbookImbalanceNotifier(account, host);
        indicatorManager = new IndicatorModelManager(host, account, dataProvider);
        painterManager = new OnlineCalculatorsManager(account, dataProvider);
        extraState = new DrawingRegistry();

    }

    public void addIndicator(Layer1ApiUserMessageModifyIndicator message) {
        if (indicatorManager != null) indicatorManager.addIndicator(message);
    }

    public void removeIndicator(Layer1ApiUserMessageModifyIndicator message) {
        if (indicatorManager != null) indicatorManager.removeIndicator(message);
    }

    public void addPainter(Layer1ApiUserMessageModifyScreenSpacePainter message) {
        if (painterManager != null) painterManager.addPainter(message);
    }

    public void removePainter(Layer1ApiUserMessageModifyScreenSpacePainter message) {
        if (painterManager != null) painterManager.removePainter(message);
    }

    /**
     * Keeps the names of the indicators and painters that messages switched on for this
     * instrument.
     */
    public void applyIndicatorMessage(IndicatorMessage message) {
        applyNamed(namedIndicators, message.name, message.isAdd);
    }

    public void applyPainterMessage(PainterMessage message) {
        applyNamed(namedPainters, message.name, message.isAdd);
    }

    /**
     * Locks the given set so adds and removes from different threads do not interleave.
     */
    private static void applyNamed(Set<String> names, String name, boolean isAdd) {
        synchronized (names) {
            if (isAdd) {
                names.add(name);
            } else {
                names.remove(name);
            }
        }
    }


    public void setOrderListener(MainWindow orderListener) {
        this.orderListener = orderListener;
        if (this.orderListener != null) {
            // A new listener at once gets the current cross-trade levels for this tracker.
            this.orderListener.onOrders(CrossTradeManager.getInstance().getTradeLevels(this));
        }
    }

    /**
     * A repeated order id is treated as a modification. A first sighting stores the order, claims
     * buffered executions, computes its queue position, builds a tracker and announces it.
     */
    public void onOrder(Order order, long time) {
        final Order storedOrder = ordersById.get(order.getOrderId());
        if (storedOrder != null) {

            // Once the stored order is FILLED, later reports for it are ignored.
            if (OrderStatus.FILLED != storedOrder.getStatus()) {
                onOrderModified(order, time);
                final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
                if (orderTracker != null) {
                    // Liveness follows the stored order's status: anything but INACTIVE counts as
                    // live.
                    orderTracker.setLive((OrderStatus.INACTIVE != storedOrder.getStatus()));
                    if (orderListener != null) {
                        orderListener.onOrder(orderTracker);
                    }
                }
            }
            return;
        }

        // Stored under lock so getPositionSummary and onTrade never walk the map mid-insert.
        synchronized (lock) {
            ordersById.put(order.getOrderId(), order);
        }

        synchronized (pendingExecutions) {
            // The iterator's remove drops each claimed execution from the buffer, so it is counted
            // only once in getPositionSummary.
            for (Iterator<Map.Entry<String, ScaledValue>> it = pendingExecutions.entrySet().iterator(); it.hasNext(); ) {
                ScaledValue value = it.next().getValue();
                if (value.getId() == order.getOrderId()) {
                    synchronized (order.getExecutions()) {
                        order.getExecutions().add(value);
                    }
                    it.remove();
                }
            }
        }

        // The queue position starts as the size at the order's price on its side; it is 0 before
        // initTrackers.
        order.setOrderQueue(getRowForPrice(order.isBuy(), order.getEffectivePrice()));
        order.updateLastQueueLostTime();

        String ordPrice = priceFormat.format(order.getEffectivePrice());
        if (order.getOrderType() == OrderType.MKT) ordPrice = "MKT";
        Log.debugFree("Order Submitted: id", order.getOrderId(), account, order.getSide(), order.getRemaining(), "at", ordPrice, "queue: ", order.getOrderQueue());

        Utils.OrderTracker orderTracker = new Utils.OrderTracker(order.getOrderId(), time, order.isBuy(), order.getEffectivePrice(), order.getRemaining(), order.getOrderType());
        // Queue sequence is set for all types except stocks, the same split onTrade uses.
        if (! "STK".equals(type)) orderTracker.sequence = order.getEffectiveOrderQueue();

        synchronized (order.getExecutions()) {
            // Replays executions already attached, including buffered ones, so the tracker starts
            // with its fills.
            for (ScaledValue scaledValue : order.getExecutions()) {
                orderTracker.onExecution(time, scaledValue.getAmount(), scaledValue.getRawValue());
            }
        }
        orderIdMap.add(orderTracker, order.getOrderId());
        if (orderListener != null) {
            orderListener.onOrder(orderTracker);
        }
    }

    /**
     * Only live trackers record a cancel; a cancel for an unknown or inactive order is dropped.
     */
    public void onOrderCancel(Order order, long time) {
        final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
        if (orderTracker != null && orderTracker.isLive()) {
            orderTracker.onCancel(time);
            if (orderListener != null) {
                orderListener.onOrder(orderTracker);
            }
        }
    }

    public void onOrderInactive(Order order, long time) {
        final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
        if (orderTracker != null) {
            orderTracker.setLive(false);
            if (orderListener != null) {
                orderListener.onOrder(orderTracker);
            }
        }
    }

    /**
     * Executions for an unknown order are buffered by label; a second one with the same label
     * replaces the first. Known orders get the fill applied to the average price, their execution
     * list and their tracker.
     */
    public void onExecution(int orderId, ScaledValue value, long time) {
        Order order = ordersById.get(orderId);

        if (order == null) {
            Log.debugFree("on_execution: order", orderId, "not found");
            synchronized (pendingExecutions) {
                pendingExecutions.put(value.getLabel(), value);
            }
        } else {
            // The execution amount serves as price and the raw value as quantity, negated for
            // sells.
            updateAveragePrice(value.getAmount(), (order.isBuy() ? 1 : -1) * value.getRawValue());

            synchronized (order.getExecutions()) {
                order.getExecutions().add(value);
            }

            final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
            if (orderTracker != null) {
                orderTracker.onExecution(time, value.getAmount(), value.getRawValue());
                if (orderListener != null) {
                    orderListener.onOrder(orderTracker);
                }
            }
        }
    }

    /**
     * Adding to a position in the same direction takes a weighted average: long 2 at 100 plus buy
     * 1 at 103 gives (200 + 103) / 3 = 101. Crossing or leaving zero resets the average to the
     * fill price: long 2 then sell 3 at 105 gives short 1 at 105. Reducing without crossing keeps
     * the average: long 2, sell 1 stays at the old price. Going flat clears it to 0.0.
     */
    protected void updateAveragePrice(double price, int volume) {
        if (Math.signum(position) == Math.signum(volume)) {
            averagePrice = (averagePrice * position + price * volume) / (position + volume);
        } else if (Math.signum(position) != Math.signum(position + volume)) {
            averagePrice = price;
        }
        position += volume;
        if (position == 0) {
            averagePrice = 0.0;
        }
    }

    public void onOrderUpdated(Order order, long time, double price, int volume) {

        boolean updateQueue;
        // The queue position is recomputed when the size grows or the price moves more than half a
        // tick. With tickSize 0.25, a 0.25 move exceeds 0.125 and requeues, while a smaller size
        // keeps the old place. With tickSize NaN the price test is false.
        if (volume > order.getRemaining() || (Math.abs(price - order.getEffectivePrice()) > 0.5 * tickSize)) {
            updateQueue = true;
        } else {
            updateQueue = false;
        }

        Log.debugFree("Order updated. id", order.getOrderId(), account, order.getSide(), volume, "at", price);

        order.setRemaining(volume);

        // && binds tighter than ||: the price is a stop price for an untriggered STP_LMT or any
        // STP, and a limit price otherwise.
        if (order.getOrderType() == OrderType.STP_LMT && ! order.isStopTriggered() || order.getOrderType() == OrderType.STP) {
            order.setStopPrice(price);
        } else {
            order.setLimitPrice(price);
        }

        if (updateQueue) {
            order.setOrderQueue(getRowForPrice(order.isBuy(), price));
            order.updateLastQueueLostTime();
        }


        final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
        if (orderTracker != null) {
            orderTracker.onReplace(time, price, volume);
            // The acknowledged flag mirrors whether the stop has triggered.
            orderTracker.setAcknowledged(order.isStopTriggered());
            orderTracker.sequence = order.getEffectiveOrderQueue();
            if (orderListener != null) {
                orderListener.onOrder(orderTracker);
            }
        }
    }

    /**
     * The order id must already be in ordersById; the incoming type is copied onto the stored
     * order before its price and size are applied.
     */
    public void onOrderModified(Order order, long time) {
        Order orderToModify = ordersById.get(order.getOrderId());
        orderToModify.setOrderType(order.getOrderType());
        onOrderUpdated(orderToModify, time, order.getEffectivePrice(), order.getRemaining());

    }

    /**
     * Revives a tracker: live again, not cancelled, and its CANCELLED events removed under the
     * events lock.
     */
    public void onOrderAccepted(Order order) {
        final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
        if (orderTracker == null) return;
        synchronized (orderTracker.events) {
            orderTracker.setLive(true);
            orderTracker.setCancelled(false);
            orderTracker.events.removeIf(orderTrackedEvent -> orderTrackedEvent.getType() == Utils.OrderTracker.OrderEventType.CANCELLED);
        }
    }


    public void onOrderQueueUpdate(Order order) {
        final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
        if (orderTracker != null) {
            orderTracker.sequence = order.getEffectiveOrderQueue();
        }
    }

    /**
     * Returns the size the recorder reports at that price on the given side, used as the order's
     * queue position; 0 before initTrackers.
     */
    public int getRowForPrice(boolean b, double price) {
        if (tickMap == null) {
            return 0;
        }
        return tickMap.getSizeAt(b, price);
    }

    /**
     * Builds a full summary just to read its position, so it needs a host that can price the
     * account.
     */
    public int getPosition(BookmapApi host) {
        PositionSummary positionSummary = getPositionSummary(host);
        return positionSummary.position;
    }

    /**
     * Position and realized PnL come from the stored executions; the average price comes from the
     * running field kept by updateAveragePrice.
     */
    public PositionSummary getPositionSummary(BookmapApi host) {
        PositionSummary ps = new PositionSummary();
        double a = 0.0;

        synchronized (lock) {

            for (Order order : ordersById.values()) {

                int pending = order.getRemaining();
                // Inactive orders contribute no pending quantity but their executions still count.
                if (!order.isActive()) {
                    pending = 0;
                }

                if (order.isBuy()) {
                    ps.sellVolume += pending;
                } else {
                    ps.pendingBuy += pending;
                }

                int orderMultiplier = order.isBuy() ? 1 : -1;
                synchronized (order.getExecutions()) {
                    for (ScaledValue exec : order.getExecutions()) {
                        ps.buyVolume += exec.getRawValue();

                        int positionChange = orderMultiplier * exec.getRawValue();
                        ps.position += positionChange;
                        // Accumulates the negated signed cash flow: buy 2 at 100 then sell 1 at
                        // 104 gives -200 + 104 = -96.
                        a -= positionChange * exec.getAmount();
                    }
                }

            }
        }

        synchronized (this.pendingExecutions) {
            for (ScaledValue exec : this.pendingExecutions.values()) {
                ps.buyVolume += exec.getRawValue();
            }
        }

        double lastPrice = this.pnlData.lastPrice;

        double multiplier = getMultiplier();
        // PnL is scaled by the multiplier divided by the host's price for this account.
        double pnlMultiplier = multiplier / host.getPrice(account);

        // The open position is marked at the last trade price: with the numbers above, position 1
        // and last price 105 give -96 + 105 = 9 before scaling. A flat position skips the mark, so
        // a NaN last price does not leak in.
        ps.realizedPnl = pnlMultiplier * (a + (ps.position == 0 ? 0 : ps.position * lastPrice));

        ps.averagePrice = averagePrice;
        ps.pnlText = formatAveragePrice(averagePrice, ps.position);

        // With position 1, average 101 and last price 105 this is 4 times pnlMultiplier.
        ps.openPnl = pnlMultiplier * ps.position * (lastPrice - averagePrice);

        return ps;
    }


    protected double getMultiplier() {
        return multiplier;
    }

    /**
     * CURRENCY shows the raw value, TICKS divides by the multiplier and the tick size, and any
     * other type divides by the multiplier only. NaN is shown as "--", other values with at most
     * two decimals.
     */
    protected String formatPnl(double pnl, TradeControlPanelSettings.PnlType pnlType) {
        double value = pnlType == TradeControlPanelSettings.PnlType.CURRENCY ? pnl : (pnlType == TradeControlPanelSettings.PnlType.TICKS ? pnl / multiplier / tickSize : pnl / multiplier);
        return Double.isNaN(value) ? "--" : pnlFormat.format(value);
    }

    protected String formatAveragePrice(double averagePrice, int position) {
        if (position == 0 || averagePrice == 0.0) {
            return "--";
        } else {
            int f = 1;
            // Finds the fewest decimals whose unit fits inside one tick, then adds one. tickSize
            // 0.25 stops at 1 and rounds to 2 decimals, so 101.237 becomes 101.24. tickSize 0.01
            // stops at 2 and rounds to 3. The loop stops at ten decimals.
            while (f < priceFormat.getMaximumFractionDigits() && !(Math.pow(0.1, f) <= tickSize + 1e-11)) {
                f++;
            }
            f++; //add an extra decimal place
            double magnitude = Math.pow(10, f);
            averagePrice = Math.round(averagePrice * magnitude) / magnitude;
            return priceFormat.format(averagePrice);
        }
    }

    /**
     * Receives the account as its label.
     */
    public interface ActivityListener {
        void onActive(String label);

        void onInactive(String label);
    }

    /**
     * Runs updateActivity at once so a newly attached listener learns the current state.
     */
    public void setActivityListener(ActivityListener activityListener) {
        this.activityListener = activityListener;
        updateActivity();
    }

    /**
     * Under the lock, the depth event goes to the recorder and the imbalance notifier, then the
     * recorder's best level on that side is copied into pnlData.
     */
    public void onDepth(long time, boolean isBid, int price, int size) {
        synchronized (lock) {
            DepthEvent event = new DepthEvent(time, isBid, price, size);
            tickMap.onEvent(event);
            studyConfig.onTrade(event);
            Map.Entry<Integer, Integer> bestLevel = tickMap.getBestLevel(isBid);
            if (bestLevel != null) {
                updateBookLevel(time, isBid, bestLevel.getKey(), bestLevel.getValue());
            }
        }
    }

    /**
     * Seeks the recorder to the rewind time and rebuilds pnlData from it. An empty side gives NaN
     * price and zero volume.
     */
    public void onRewind(AggregationRewindMessage msg) {
        long time = msg.timestamp;
        tickMap.seek(time);
        Map.Entry<Integer, Integer> bestBid = tickMap.getBestLevel(true);
        if (bestBid != null) {
            pnlData.bidPrice = bestBid.getKey();
            pnlData.bidVolume = bestBid.getValue();
        } else {
            pnlData.bidPrice = Double.NaN;
            pnlData.bidVolume = 0;
        }

        Map.Entry<Integer, Integer> bestAsk = tickMap.getBestLevel(false);
        if (bestAsk != null) {
            pnlData.askPrice = bestAsk.getKey();
            pnlData.askVolume = bestAsk.getValue();
        } else {
            pnlData.askPrice = Double.NaN;
            pnlData.askVolume = 0;
        }

        // The rewind value is in ticks and is converted with tickSize; a missing account yields
        // NaN.
        pnlData.lastPrice = msg.valuesByKey.getOrDefault(account, Double.NaN) * tickSize;
        pnlData.lastVolume = msg.countsByKey.getOrDefault(account, 0);

        updateActivity();

        studyConfig.onDepth(tickMap.getBook().book);
    }

    /**
     * Ignored until initTrackers has built the recorder; indicators see only events their manager
     * reports as relevant.
     */
    public void onEvent(Event event) {
        if (tickMap != null) {

            tickMap.onEvent(event);

            if (indicatorManager.isRelevant(event)) {
                indicatorManager.onEvent(event);
            }
        }
    }

    public void updateBookLevel(long time, boolean isBid, double price, int size) {
        // Zero size is skipped so a cleared level does not overwrite the last known best price.
        if (size == 0) return;
        synchronized (lock) {
            if (isBid) {
                pnlData.bidPrice = price;
                pnlData.bidVolume = size;
            } else {
                pnlData.askPrice = price;
                pnlData.askVolume = size;
            }
            updateActivity();
        }
    }

    /**
     * Updates last price and running volume, sends the trade to the recorder in ticks, then
     * advances queue positions of resting non-stock orders.
     */
    public void onTrade(long time,  double price, int size, TradeInfo tradeInfo) {
        this.pnlData.lastPrice = price;
        this.pnlData.lastVolume += size;

        tickMap.onEvent(new TradeEvent(time, tradeInfo.isBidAggressor, price / tickSize, size, tradeInfo.isExecutionStart, tradeInfo.isExecutionEnd, tradeInfo.aggressorOrderId, tradeInfo.passiveOrderId));

        // Zero-size trades still reach the recorder above but do not move queues.
        if (size == 0) return;


        if (! "STK".equals(type)) {
            synchronized (lock) {
                for (Order order : ordersById.values()) {
                    // Active orders whose limit price is within one millionth of the trade price,
                    // with a queue above zero, move forward by the traded size. The result is
                    // floored at 0 and capped by the current size at that price: queue 10, trade
                    // 4, size 8 gives min(8, 6) = 6.
                    if (order.isActive() && Math.abs(order.getLimitPrice() - price) < price * 1e-6 && order.getOrderQueue() > 0) {
                        order.setOrderQueue(Math.min(getRowForPrice(order.isBuy(), price), Math.max(0, order.getOrderQueue() - size)));

                        final Utils.OrderTracker orderTracker = orderIdMap.get(order.getOrderId());
                        if (orderTracker != null) {
                            orderTracker.sequence = order.getEffectiveOrderQueue();
                        }
                    }
                }
            }
        }
    }

    /**
     * Notifies the listener, with the account as label, only when the active flag changes; once
     * set active, later calls do nothing.
     */
    private void updateActivity() {
        boolean isActive = true;
        if (isActive != active && activityListener != null) {
            active = isActive;
            if (active) {
                activityListener.onActive(account);
            } else {
                activityListener.onInactive(account);
            }
        }
    }

    public double getTickSize() {
        return tickSize;
    }

    public BookMapRecorder getTickMap() {
        return tickMap;
    }

    public IndicatorModelManager getIndicatorManager() {
        return indicatorManager;
    }

    public OnlineCalculatorsManager getPainterManager() {
        return painterManager;
    }

    /**
     * The event tree's calculator of this instrument's market data; null before initTrackers or
     * while the tree holds nothing of it.
     */
    public AggregationCalculator getCalculator() {
        return eventTree == null ? null : eventTree.getCalculator(account);
    }

    public DrawingRegistry getExtraState() {
        return extraState;
    }

    /**
     * true selects the buy-side counter, false the sell-side one.
     */
    public ReferenceCounter<Integer> getHistory(boolean buy) {
        return buy ? buyHistory : sellHistory;
    }

    /**
     * Returns the map's own list, not a copy, holding every tracker whatever its side.
     */
    public ArrayList<Utils.OrderTracker> getBuyOrders() {
        return orderIdMap.orders;
    }

    public OrderIdMap getOrderIdMap() {
        return orderIdMap;
    }

    public BookMapRecorder getTickMapAlias() {
        return tickMap;
    }

    /**
     * Clears position, orders, trackers and buffered executions; levels, indicators and the
     * recorder keep their state.
     */
    public void reset() {
        averagePrice = 0;
        position = 0;
        ordersById.clear();
        orderIdMap.clear();

        synchronized (pendingExecutions) {
            pendingExecutions.clear();
        }
    }

    /**
     * Each component is released only if initTrackers created it.
     */
    public void stop() {
        if (tickMap != null) {
            tickMap.dispose();
        }
        if (indicatorManager != null) {
            indicatorManager.pauseCalculators();
        }
        if (painterManager != null) {
            painterManager.shutdownCalculators();
        }
    }


    public void applyChartSettings(ChartSettings settings) {
        // Only the order book imbalance study settings are applied.
        studyConfig.setSettings(settings.getStudies().getOrderbookImbalance());
    }

    public void start() {
        // Empties the recorder's store.
        tickMap.clearStore();
    }
}
