// Stand-in: a broker's platform adapter (an external Layer 0 live module) for brokerage mode; the
// brokers' servers and adapters are outside code that can't be had here.
package velox.broker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import velox.api.layer0.annotations.Layer0LiveModule;
import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.bookmap.GeneratedDataProvider;

/**
 * The build packs it into lib/UserModules/L0/broker-stand-in.jar, which the shipped
 * external-live-modules.txt names, so it serves the first external platform. Its market is
 * generated as the RANDOM platform's is, for any symbol. It takes single orders: they are reported
 * working, market orders fill at the last trade, limit and stop orders when a trade crosses their
 * price; they can be moved, resized and cancelled. Each fill reports the execution, the
 * instrument's position and P&L and the account balance (USD, starting at 100,000).
 */
@Layer0LiveModule
public class BrokerStandIn extends GeneratedDataProvider {

    private static final double START_BALANCE = 100_000;

    /** Position of one instrument, in its own prices. */
    private static class Position {
        double pips = 1;
        double multiplier = 1;
        double lastPrice = Double.NaN;
        int position;
        double averagePrice;
        double realized;
        int volume;
    }

    /** All order state changes run here, in the order they come. */
    private final ExecutorService orderThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Broker stand-in orders");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, OrderInfo> working = new ConcurrentHashMap<>();
    private final Map<String, Position> positions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public BrokerStandIn() {
        super(ProviderType.EXTERNAL_1);
        Layer1ApiAdapter market = new Layer1ApiAdapter() {
            @Override
            public void onInstrumentAdded(String alias, InstrumentInfo info) {
                orderThread.execute(() -> {
                    Position p = position(alias);
                    p.pips = info.pips;
                    p.multiplier = info.multiplier;
                });
            }

            @Override
            public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
                orderThread.execute(() -> onPrice(alias, price * position(alias).pips));
            }
        };
        addListener((Layer1ApiInstrumentListener) market);
        addListener((Layer1ApiDataListener) market);
    }

    private Position position(String alias) {
        return positions.computeIfAbsent(alias, a -> new Position());
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new Layer1ApiProviderSupportedFeaturesBuilder().setTrading(true)
                .setSupportedOrderDurations(List.of(OrderDuration.GTC))
                .setSupportedStopOrders(List.of(OrderType.STP)).build();
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        if (!(orderSendParameters instanceof SimpleOrderSendParameters)) {
            Log.warn("Broker stand-in takes single orders only: " + orderSendParameters);
            return;
        }
        SimpleOrderSendParameters p = (SimpleOrderSendParameters) orderSendParameters;
        OrderInfo order = new OrderInfo(p.alias, "S" + ids.incrementAndGet(), p.isBuy,
                OrderType.getTypeFromPrices(p.stopPrice, p.limitPrice), p.clientId, p.doNotIncrease, 0, p.size,
                Double.NaN, p.duration, OrderStatus.WORKING, p.limitPrice, p.stopPrice, false,
                System.currentTimeMillis(), false);
        orderThread.execute(() -> {
            if (order.type == OrderType.STP_LMT) {
                report(with(order, OrderStatus.REJECTED, order.unfilled, order.limitPrice, order.stopPrice));
                return;
            }
            working.put(order.orderId, order);
            report(order);
            checkFill(order, position(order.instrumentAlias).lastPrice);
        });
    }

    @Override
    public void updateOrder(OrderUpdateParameters update) {
        orderThread.execute(() -> {
            OrderInfo order = working.get(update.orderId);
            if (order == null) {
                Log.warn("Broker stand-in: no working order " + update.orderId);
            } else if (update instanceof OrderCancelParameters) {
                working.remove(order.orderId);
                report(with(order, OrderStatus.CANCELLED, order.unfilled, order.limitPrice, order.stopPrice));
            } else if (update instanceof OrderResizeParameters) {
                int size = ((OrderResizeParameters) update).size;
                report(put(with(order, OrderStatus.WORKING, size, order.limitPrice, order.stopPrice)));
            } else if (update instanceof OrderMoveParameters) {
                OrderMoveParameters move = (OrderMoveParameters) update;
                OrderInfo moved = put(with(order, OrderStatus.WORKING, order.unfilled, move.limitPrice, move.stopPrice));
                report(moved);
                checkFill(moved, position(order.instrumentAlias).lastPrice);
            } else {
                Log.warn("Broker stand-in: update not taken " + update);
            }
        });
    }

    private OrderInfo put(OrderInfo order) {
        working.put(order.orderId, order);
        return order;
    }

    private static OrderInfo with(OrderInfo o, OrderStatus status, int unfilled, double limitPrice, double stopPrice) {
        return new OrderInfo(o.instrumentAlias, o.orderId, o.isBuy, o.type, o.clientId, o.doNotIncrease, o.filled,
                unfilled, o.averageFillPrice, o.duration, status, limitPrice, stopPrice, o.stopTriggered,
                System.currentTimeMillis(), false);
    }

    private void onPrice(String alias, double price) {
        Position p = position(alias);
        p.lastPrice = price;
        for (OrderInfo order : working.values()) {
            if (order.instrumentAlias.equals(alias)) {
                checkFill(order, price);
            }
        }
        if (p.position != 0) {
            reportPosition(alias, p);
        }
    }

    /** Fills the order whole at the price if it reaches the order's limit or stop, or at once for a market order. */
    private void checkFill(OrderInfo order, double price) {
        if (Double.isNaN(price)) {
            return;
        }
        int side = order.isBuy ? 1 : -1;
        boolean fills = order.type == OrderType.MKT
                || order.type == OrderType.LMT && side * (order.limitPrice - price) >= 0
                || order.type == OrderType.STP && side * (price - order.stopPrice) >= 0;
        if (!fills) {
            return;
        }
        working.remove(order.orderId);
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderExecuted(new ExecutionInfo(order.orderId, order.unfilled, price,
                    "E" + ids.incrementAndGet(), System.currentTimeMillis()));
        }
        report(new OrderInfo(order.instrumentAlias, order.orderId, order.isBuy, order.type, order.clientId,
                order.doNotIncrease, order.filled + order.unfilled, 0, price, order.duration, OrderStatus.FILLED,
                order.limitPrice, order.stopPrice, order.type == OrderType.STP, System.currentTimeMillis(), false));

        Position p = position(order.instrumentAlias);
        int signed = side * order.unfilled;
        if (p.position == 0 || Integer.signum(p.position) == side) {
            p.averagePrice = (p.averagePrice * Math.abs(p.position) + price * order.unfilled)
                    / (Math.abs(p.position) + order.unfilled);
        } else {
            int closed = Math.min(order.unfilled, Math.abs(p.position));
            p.realized += closed * (price - p.averagePrice) * Integer.signum(p.position) * p.multiplier;
            if (Math.abs(signed) > Math.abs(p.position)) {
                p.averagePrice = price;
            }
        }
        p.position += signed;
        p.volume += order.unfilled;
        reportPosition(order.instrumentAlias, p);
    }

    private void report(OrderInfo order) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderUpdated(new OrderInfoUpdate(order));
        }
    }

    /** The instrument's position and P&L, then the account balance. */
    private void reportPosition(String alias, Position p) {
        double unrealized = p.position == 0 ? 0 : p.position * (p.lastPrice - p.averagePrice) * p.multiplier;
        int buys = (int) working.values().stream().filter(o -> o.instrumentAlias.equals(alias) && o.isBuy).count();
        int sells = (int) working.values().stream().filter(o -> o.instrumentAlias.equals(alias) && !o.isBuy).count();
        StatusInfo status = new StatusInfo(alias, unrealized, p.realized, "USD", p.position,
                p.position == 0 ? Double.NaN : p.averagePrice, p.volume, buys, sells, false);
        double realized = positions.values().stream().mapToDouble(q -> q.realized).sum();
        double open = positions.values().stream().filter(q -> q.position != 0)
                .mapToDouble(q -> q.position * (q.lastPrice - q.averagePrice) * q.multiplier).sum();
        BalanceInfo balance = new BalanceInfo(List.of(new BalanceInfo.BalanceInCurrency(START_BALANCE + realized,
                realized, open, START_BALANCE, START_BALANCE + realized + open, "USD", null)), "Stand-in account");
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onStatus(status);
            listener.onBalance(balance);
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        orderThread.shutdown();
    }
}
