/*
 * Simulates order handling and fills for a trading front end. Each account string gets an
 * InstrumentBook that holds resting simulated orders queued by tick price, untriggered stop
 * orders, trailing stop rules, bracket specs and OCO links, plus the market's own book sizes per
 * tick from setBookSize or loadSnapshot. Orders enter through placeOrder, or are mirrored from
 * external updates by onOrderUpdate. They fill against those recorded sizes when placed or moved,
 * against trade sizes passed to onMarketPrice, or from external executions. Every fill passes
 * through applyFill, which reports to the sink, spawns bracket legs and resizes OCO legs.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.layers.utils.OrderBook;
import velox.common.Utils;

/**
 * Several entry points synchronize on this instance, and the inner books call back into its
 * methods. Nested calls, such as placeOrder from inside a fill, therefore rely on the lock being
 * reentrant.
 */
public class BrokerSimulator {
	/**
	 * Receives the reason when a modification or placement is refused; the id passed is the
	 * simulator's own order id.
	 */
	public interface OrderRejectListener {
		void onModifyRejected(int orderId, String reason);

		void onPlaceRejected(int orderId, String reason);
	}

	/**
	 * Per-account state. It is an inner class so that its methods can call the outer removeOrder,
	 * placeOrder, applyFill and notifyOrderUpdate, and read ordersById and prefilledQuantities,
	 * which all books share.
	 */
	class InstrumentBook {

		/**
		 * Buy levels sort descending and sell levels ascending, so firstKey on either side is the
		 * best-priced level, the first to fill. Each list is the FIFO queue at that tick price.
		 */
		private final TreeMap<Integer, ArrayList<QueuedOrder>> buyLevels = new TreeMap<>(Collections.reverseOrder());
		private final TreeMap<Integer, ArrayList<QueuedOrder>> sellLevels = new TreeMap<>();
		/**
		 * Buy stops sort ascending and sell stops descending, so the first entry is the one
		 * closest to triggering. A buy stop triggers at or below the last price, a sell stop at or
		 * above it.
		 */
		private final TreeMap<Integer, ArrayList<Order>> buyStops = new TreeMap<>();
		private final TreeMap<Integer, ArrayList<Order>> sellStops = new TreeMap<>(Collections.reverseOrder());
		private final ArrayList<IcebergRefill> refills = new ArrayList<>();
		private final TreeMap<Integer, BracketSpec> brackets = new TreeMap<>();
		private final TreeMap<Integer, OcoGroup> ocoGroups = new TreeMap<>();

		/**
		 * Market book size at each tick price, by side; a missing key means zero. Iteration starts
		 * at the best price on each side. The sizes act as liquidity for matchAgainstBook and
		 * requeueOrder, and as the queue ahead of a new simulated order at that price.
		 */
		private final TreeMap<Integer, Integer> buyQueueOverrides = new TreeMap<>(Collections.reverseOrder());
		private final TreeMap<Integer, Integer> sellQueueOverrides = new TreeMap<>();

		/**
		 * Set from the instrument on every placeOrder into this book; until then matchSide does
		 * nothing.
		 */
		private Double tickSize = null;

		private InstrumentBook() {
		}

		public void clearQueueOverrides() {
			buyQueueOverrides.clear();
			sellQueueOverrides.clear();
		}

		/**
		 * Drops every simulated order structure but keeps the recorded market sizes; ordersById is
		 * cleared separately by resetState.
		 */
		public void clearOrders() {
			buyLevels.clear();
			sellLevels.clear();
			buyStops.clear();
			sellStops.clear();
			refills.clear();
			brackets.clear();
			ocoGroups.clear();
		}

		/**
		 * Records the market size at a price, where zero deletes the entry. It also caps the queue
		 * position of each simulated order already resting there. Example: an order 50 back ends
		 * 20 back when the level shrinks to 20, and stays 50 back when the level grows to 80.
		 */
		public void setQueueAhead(boolean isBuy, int tickPrice, int queueAhead) {
			TreeMap<Integer, Integer> queueOverrides = isBuy ? buyQueueOverrides : sellQueueOverrides;
			if (queueAhead == 0) {
				queueOverrides.remove(tickPrice);
			} else {
				queueOverrides.put(tickPrice, queueAhead);
			}
			// shrink real orders
			(isBuy ? buyLevels : sellLevels).getOrDefault(tickPrice, new ArrayList<>())
					.forEach(i -> i.queuePosition = Math.min(i.queuePosition, queueAhead));
		}

		/**
		 * The flag picks the opposite map: true works on sellStops and false on buyStops. The
		 * first order of a level stands for it, as all share its stop price. Because levels are
		 * ordered closest first, the loop ends at the first level that has not triggered.
		 * Triggered orders enter the limit book with matching on, and their trailing rules are
		 * dropped.
		 */
		private void triggerStops(boolean isBuy, Long time) {
			// check for stops to be triggered
			TreeMap<Integer, ArrayList<Order>> stops = isBuy ? sellStops : buyStops;
			while (!stops.isEmpty()) {
				Entry<Integer, ArrayList<Order>> topStop = stops.firstEntry();
				Order order = topStop.getValue().get(0);
				if (!isPriceTriggerValid(order)) {
					break;
				}
				Log.debug("Simulator: unpacking stop orders at " + order.getStopPrice());
				// copy the list because the stop book may change while the orders are re-added
				ArrayList<Order> pendingOrderList = new ArrayList<>(topStop.getValue());
				// move orders out of the stop book
				for (Order pendingOrder : pendingOrderList) {
					pendingOrder.setStopTriggered(true);
					// addOrder may fill the order completely, and the removeOrder that follows
					// also takes it out of this stop list, which is why the loop walks a copy.
					addOrder(pendingOrder, true, time);
				}
				stops.remove(topStop.getKey());
				refills.removeIf(i -> pendingOrderList.contains(i.order));
			}
		}

		/**
		 * Queues an order at its limit tick, or, for MKT and triggered STP, at the sentinel that
		 * sorts first on its side. Its queue position is the recorded size at that tick. With
		 * match set, it is first filled against the opposite side's recorded sizes; an order with
		 * quantity left is reported as WORKING.
		 */
		public void addOrder(Order order, boolean match, Long time) {
			int tickPrice = Utils.scale(order.getLimitPrice(), order.getInstrument().tickSize);
			if (order.getOrderType() == OrderType.MKT || (order.getOrderType() == OrderType.STP && order.isStopTriggered())) {
				tickPrice = order.isBuy() ? Integer.MAX_VALUE : Integer.MIN_VALUE + 1; // keeps the price negatable without overflow
			}
			TreeMap<Integer, ArrayList<QueuedOrder>> levels = order.isBuy() ? buyLevels : sellLevels;
			levels.putIfAbsent(tickPrice, new ArrayList<>());
			ArrayList<QueuedOrder> queue = levels.get(tickPrice);
			// Example: a buy limit at tick 4000, with a recorded bid size of 30 there, starts 30
			// back, so 30 lots must trade at or through that price before it fills.
			int queuePosition = (order.isBuy() ? buyQueueOverrides : sellQueueOverrides).getOrDefault(tickPrice, 0);
			// put order to the queue
			queue.add(new QueuedOrder(order, queuePosition));
			order.setOrderQueue(queuePosition);
			if (match) {
				matchAgainstBook(order, time);
			}
			if (order.getRemaining() > 0) {
				order.setStatus(OrderStatus.WORKING);
				notifyOrderUpdate(order, time);
			}
		}

		/**
		 * Files the order under its stop tick without checking whether it has already triggered.
		 * placeOrder validates before this, and moveStopOrder runs triggerStops after it.
		 */
		public void addStopOrder(Order order, Long time) {
			assert order.getOrderType() == OrderType.STP || order.getOrderType() == OrderType.STP_LMT;
			int targetTickPrice = Utils.scale(order.getStopPrice(), order.getInstrument().tickSize);
			TreeMap<Integer, ArrayList<Order>> stops = order.isBuy() ? buyStops : sellStops;
			stops.putIfAbsent(targetTickPrice, new ArrayList<>());
			ArrayList<Order> queue = stops.get(targetTickPrice);
			// put order to the queue
			queue.add(order);
			order.setStatus(OrderStatus.WORKING);
			notifyOrderUpdate(order, time);
		}

		/**
		 * Finds the level from the current limit price, so it must run before the limit changes,
		 * as in requeueOrder. Any STP uses the sentinel here; an order that is not in the level is
		 * simply not found. An emptied level is deleted, so firstKey in matchSide points at a
		 * level that still has orders.
		 */
		public void removeOrder(Order order) {
			int tickPrice = Utils.scale(order.getLimitPrice(), order.getInstrument().tickSize);
			if (order.getOrderType() == OrderType.MKT || (order.getOrderType() == OrderType.STP)) {
				tickPrice = order.isBuy() ? Integer.MAX_VALUE : Integer.MIN_VALUE + 1; // same sentinel as in addOrder
			}
			TreeMap<Integer, ArrayList<QueuedOrder>> levels = order.isBuy() ? buyLevels : sellLevels;
			ArrayList<QueuedOrder> queue = levels.getOrDefault(tickPrice, new ArrayList<>());
			queue.removeIf(i -> i.order == order);
			if (queue.isEmpty()) {
				levels.remove(tickPrice);
			}
		}

		/**
		 * keepRefills is true only when moveStopOrder relocates a stop, so its trailing rule
		 * survives the move; a final removal drops the rule as well.
		 */
		public synchronized void removeStopOrder(Order order, boolean keepRefills) {
			int price = Utils.scale(order.getStopPrice(), order.getInstrument().tickSize);
			TreeMap<Integer, ArrayList<Order>> stops = order.isBuy() ? buyStops : sellStops;
			ArrayList<Order> queue = stops.getOrDefault(price, new ArrayList<>());
			queue.remove(order);
			if (queue.isEmpty()) {
				stops.remove(price);
			}
			if (!keepRefills) {
				refills.removeIf(i -> i.order == order);
			}
		}

		/**
		 * Handles one trade of size lots at price. Stops trigger first, so the orders they release
		 * are already queued when the same size is matched against buys and then, independently,
		 * against sells. Each trailing stop more than displaySize ticks from the price is then
		 * pulled toward it by the excess, rounded up to whole refillSize steps.
		 */
		public synchronized void onPriceMove(int size, double price, Long time) {
			triggerStops(true, time);
			triggerStops(false, time);
			matchSide(size, price, true, time);
			matchSide(size, price, false, time);

			for (IcebergRefill refill : refills) {
				Order order = refill.order;
				double stopPrice = order.getStopPrice();
				int steps = Math.abs(Utils.scale(price - stopPrice, tickSize));
				if (steps > refill.displaySize) {
					// Example: with tickSize 0.25, a sell stop at 100.00 and a price of 103.00
					// give 12 steps. With displaySize 7 and refillSize 4, (12 - 7 + 3) / 4 * 4 =
					// 8, so the stop moves to 102.00. The distance is absolute, so the direction
					// comes only from the order's side.
					steps = (steps - refill.displaySize + refill.refillSize - 1) / refill.refillSize * refill.refillSize;
					moveOrder(order, stopPrice + (order.isBuy() ? -1 : 1) * steps * tickSize, time);
				}
			}
		}

		/**
		 * side true matches resting buys, which trades at or below their price hit; false matches
		 * resting sells, which trades at or above hit. The sign folds both into one comparison.
		 * Example: a trade at 1001 against an ask level at 1000 gives -1001 <= -1000, so it fills.
		 * The sentinel MIN_VALUE + 1 negates to MAX_VALUE, so a market sell always passes.
		 */
		private void matchSide(int size, double price, boolean side, Long time) {
			if (tickSize == null) {
				assert buyLevels.isEmpty() && sellLevels.isEmpty() : "We should not have placed any orders";
				return;
			}

			TreeMap<Integer, ArrayList<QueuedOrder>> levels = side ? buyLevels : sellLevels;
			int sign = side ? 1 : -1;
			int tickPrice = Utils.scale(price, tickSize);

			while (size != 0 && !levels.isEmpty() && sign * tickPrice <= sign * levels.firstKey()) {
				// Each call either uses up size or empties the level, which removeOrder then
				// deletes, so the loop advances.
				size = fillLevel(size, levels.firstEntry().getValue(), time);
			}
		}

		/**
		 * The queue ahead of the first order is consumed first and subtracted from every order at
		 * the level. What is left fills orders in FIFO order. Example: positions 10 and 25 and a
		 * trade of 15 leave positions 0 and 15, and 5 lots to fill the first order.
		 */
		private int fillLevel(int size, ArrayList<QueuedOrder> orders, Long time) {
			if (orders.size() > 0) {
				// skip queue
				int moved = Math.min(orders.get(0).queuePosition, size);
				orders.forEach(i -> i.queuePosition -= moved);
				// fill the queue
				size -= moved;
				while (size > 0 && !orders.isEmpty()) {
					Order order = orders.get(0).order;
					int fillSize = Math.min(order.getRemaining(), size);
					size -= fillSize;
					int fillPrice;
					if (order.getOrderType() == OrderType.LMT || order.getOrderType() == OrderType.STP_LMT) {
						// Limit-priced orders fill at their own limit tick, not at the trade
						// price.
						fillPrice = Utils.scale(order.getLimitPrice(), order.getInstrument().tickSize);
					} else {
						// Market and triggered stop orders have no limit price, so the fill is
						// priced at the best key of the opposite side's book sizes; firstKey throws
						// if that side has none recorded.
						fillPrice = (order.isBuy() ? sellQueueOverrides : buyQueueOverrides).firstKey();
					}
					applyFill(order, fillPrice, fillSize, time);
					// A fully filled order is taken out of this list by the outer removeOrder, so
					// get(0) moves on. A partly filled order stays first, with size used up.
					if (order.getRemaining() == 0) {
						// filled
						BrokerSimulator.this.removeOrder(order);
					}
				}
			}
			return size;
		}

		/**
		 * Routes a price change by order type. An untriggered stop whose new price would trigger
		 * at the last price is refused through the listener. An untriggered STP_LMT moves its
		 * limit by the same amount: stop 100.00 with limit 99.50, moved to 101.00, gets limit
		 * 100.50. LMT and triggered STP_LMT are requeued. A triggered STP matches no branch and is
		 * left as it is, and MKT throws.
		 */
		public void moveOrder(Order order, double targetPrice, Long time) {
			OrderType type = order.getOrderType();
			if (type == OrderType.STP && !order.isStopTriggered()) {
				if (isTriggeredAt(order, targetPrice)) {
					Log.info("modificationRejectedSim moveOrder " + order.getOrderId() + " " + targetPrice + " " + time + " should be triggererd " + order.getStopPrice() + " " + order.isBuy()
							+ "  " + order.getOrderType() + " " + order.getInstrument().pnlData.lastPrice);
					listener.onModifyRejected(order.getOrderId(), "Invalid stop price");
				} else {
					moveStopOrder(order, targetPrice, time);
				}
			} else if (type == OrderType.STP_LMT && !order.isStopTriggered()) {
				if (isTriggeredAt(order, targetPrice)) {
					Log.info("modificationRejectedSim moveOrder " + order.getOrderId() + " " + targetPrice + " " + time + " should be triggererd " + order.getStopPrice() + " " + order
							.isBuy() + "  " + order.getOrderType() + " " + order.getInstrument().pnlData.lastPrice);
					listener.onModifyRejected(order.getOrderId(), "Invalid stop price");
				} else {
					double delta = targetPrice - order.getStopPrice();
					order.setLimitPrice(order.getLimitPrice() + delta);
					moveStopOrder(order, targetPrice, time);
				}
			} else if ((type == OrderType.STP_LMT && order.isStopTriggered()) || type == OrderType.LMT) {
				requeueOrder(order, targetPrice, time);
			} else if (type != OrderType.STP) {
				throw new RuntimeException("MKT order can not be moved");
			}
		}

		/**
		 * Moves a limit order, then fills it against the recorded opposite sizes at ticks it newly
		 * crosses, excluding the old price. addOrder runs without matching, so the order takes the
		 * queue position of its new price. Example: a buy moved from 1000 to 1003 ticks, with asks
		 * {1002: 5, 1003: 10} and 8 remaining, fills 5 at 1002 and 3 at 1003. A buy moved down
		 * gets lower above higher, and no fills.
		 */
		private void requeueOrder(Order order, double targetPrice, Long time) {
			double tickSize = order.getInstrument().tickSize;
			int oldPriceTicks = Utils.scale(order.getLimitPrice(), tickSize);
			int newPriceTicks = Utils.scale(targetPrice, tickSize);
			removeOrder(order);
			order.setLimitPrice(targetPrice);
			addOrder(order, false, time);
			// And now, if the price is inside the spread, try to execute
			int lower, higher;
			if (order.isBuy()) {
				lower = oldPriceTicks + 1;
				higher = newPriceTicks;
			} else {
				lower = newPriceTicks;
				higher = oldPriceTicks - 1;
			}
			TreeMap<Integer, Integer> overrides = order.isBuy() ? sellQueueOverrides : buyQueueOverrides;
			for (Entry<Integer, Integer> entry : overrides.entrySet()) {
				int level = entry.getKey();
				int amount = entry.getValue();
				if (lower <= level && level <= higher) {
					int filled = Math.min(amount, order.getRemaining());
					if (filled > 0) {
						applyFill(order, level, filled, time);
					}
				}
			}
			if (order.getRemaining() == 0) {
				BrokerSimulator.this.removeOrder(order);
			}
		}

		/**
		 * Keeps the trailing rule, re-files the stop and then scans the order's own side: a buy
		 * stop lives in buyStops, which triggerStops(false) scans.
		 */
		private void moveStopOrder(Order order, double price, Long time) {
			removeStopOrder(order, true);
			order.setStopPrice(price);
			addStopOrder(order, time);
			triggerStops(!order.isBuy(), time);
		}

		public void addRefill(Order order, int displaySize, int refillSize) {
			IcebergRefill refill = new IcebergRefill(order, displaySize, refillSize);
			refills.add(refill);
		}

		/**
		 * Offsets are tick counts, and a null offset means that leg is not created. The spec stays
		 * registered until its order is removed, so each partial fill spawns its own legs.
		 */
		public void addBracket(Order order, Integer stopOffset, Integer limitOffset, int bracketSize) {
			BracketSpec bracket = new BracketSpec(order, stopOffset, limitOffset, bracketSize);
			brackets.put(order.getOrderId(), bracket);
		}

		/**
		 * Creates opposite-side legs sized to one fill and priced from the fill tick. In this
		 * code, limitOffset sets the STP leg's distance and stopOffset the LMT leg's. Example: a
		 * buy filled at tick 4000 with tickSize 0.25, limitOffset 8 and stopOffset 12 gets a sell
		 * STP at 998.00 and a sell LMT at 1003.00, marked doNotIncrease. Legs skip placement
		 * checks.
		 */
		public void spawnBracketLegs(Order order, int price, int size) {
			BracketSpec brackets = this.brackets.get(order.getOrderId());
			if (brackets == null) {
				return;
			}
			InstrumentTracker instrument = order.getInstrument();
			double multiplier = instrument.instrumentInfo.sizeMultiplier;
			boolean isBuy = order.isBuy();
			double fillPrice = price * tickSize;
			Order stopLeg = null;
			Order limitLeg = null;
			boolean doNotIncrease = brackets.limitOffset != null && brackets.stopOffset != null;
			if (brackets.limitOffset != null) {
				double stopPrice = fillPrice + brackets.limitOffset * tickSize * (isBuy ? -1 : 1);
				stopLeg = new Order(idSource.nextId(), instrument, !isBuy, OrderType.STP, Double.NaN, stopPrice, size, multiplier);
				stopLeg.setDuration(OrderDuration.GTC);
				stopLeg.setDoNotIncrease(doNotIncrease);
				if (brackets.bracketSize > 0) {
					// Example: offset 8 and bracketSize 4 give a window of 11 ticks, so the stop
					// leg trails in steps of 4 once the price is more than 11 ticks away.
					addRefill(stopLeg, brackets.limitOffset + brackets.bracketSize - 1, brackets.bracketSize);
				}
			}
			if (brackets.stopOffset != null) {
				double limitPrice = fillPrice + brackets.stopOffset * tickSize * (isBuy ? 1 : -1);
				limitLeg = new Order(idSource.nextId(), instrument, !isBuy, OrderType.LMT, limitPrice, Double.NaN, size, multiplier);
				limitLeg.setDuration(OrderDuration.GTC);
				limitLeg.setDoNotIncrease(doNotIncrease);
			}
			if (stopLeg != null && limitLeg != null) {
				// Each leg registers the other as its OCO group, so a fill or size change on
				// either resizes the other.
				placeOrder(stopLeg, false, -1, null, null, 0, new Order[] { limitLeg }, true, null);
				placeOrder(limitLeg, false, -1, null, null, 0, new Order[] { stopLeg }, true, null);
			} else if (stopLeg != null) {
				placeOrder(stopLeg, false, -1, null, null, 0, null, true, null);
			} else if (limitLeg != null) {
				placeOrder(limitLeg, false, -1, null, null, 0, null, true, null);
			} else {
				assert false;
			}
		}

		/**
		 * The link is one-way: only changes to group.order reach its legs.
		 */
		public void addOcoGroup(OcoGroup group) {
			ocoGroups.put(group.order.getOrderId(), group);
		}

		/**
		 * Passes a fill or size change on to each linked leg. A placed leg has its remaining cut
		 * by fillSize with permission checks off, so there is no doNotIncrease refusal and no
		 * further propagation, and a leg cut to zero is cancelled. For an unplaced leg the amount
		 * is saved for placeOrder. A negative fillSize, from a size increase, enlarges the legs.
		 */
		public void propagateFill(int orderId, int fillSize, Long time) {
			OcoGroup group = ocoGroups.get(orderId);
			if (group != null) {
				for (Order leg : group.legs) {
					int legId = leg.getOrderId();
					if (ordersById.containsKey(legId)) {
						applyOrderUpdate(legId, leg.getEffectivePrice(), leg.getRemaining() - fillSize, true, time);
					} else {
						prefilledQuantities.put(legId, prefilledQuantities.getOrDefault(legId, 0) + fillSize);
					}
				}
			}
		}
	}

	/**
	 * queuePosition is the volume still ahead at the same price, reduced by trades in fillLevel
	 * and capped by setQueueAhead.
	 */
	class QueuedOrder {
		int queuePosition;
		Order order;

		public QueuedOrder(Order order, int queuePosition) {
			this.order = order;
			this.queuePosition = queuePosition;
		}

		@Override
		public String toString() {
			return "{queuePosition=" + queuePosition + ", order=" + order + "}";
		}
	}

	/**
	 * displaySize is the largest distance in ticks allowed between price and stop; refillSize is
	 * the step in ticks by which the stop moves.
	 */
	class IcebergRefill {
		Order order;
		int displaySize;
		int refillSize;

		public IcebergRefill(Order order, int displaySize, int refillSize) {
			this.order = order;
			this.displaySize = displaySize;
			this.refillSize = refillSize;
		}
	}

	class BracketSpec {
		Order order;
		Integer stopOffset;
		Integer limitOffset;
		int bracketSize;

		public BracketSpec(Order order, Integer stopOffset, Integer limitOffset, int bracketSize) {
			this.order = order;
			this.stopOffset = stopOffset;
			this.limitOffset = limitOffset;
			this.bracketSize = bracketSize;
		}
	}

	class OcoGroup {
		Order order;
		Order[] legs;

		public OcoGroup(Order order, Order[] legs) {
			this.order = order;
			this.legs = legs;
		}
	}

	/**
	 * External ids whose own notifications are held back for one onOrderUpdate or onExecution
	 * call. notifyOrderUpdate and applyFill skip them, and the caller sends a single dispatch at
	 * the end.
	 */
	private Set<String> suppressedOrderIds = new HashSet<>();
	private final IdSource idSource;
	/**
	 * Two-way mapping between externally reported string ids and the integer ids of their
	 * simulated copies.
	 */
	private Map<String, Integer> orderIdsByExternalId = new HashMap<>();
	private Map<Integer, String> externalIdByOrderId = new HashMap<>();

	private AtomicLong executionCounter = new AtomicLong();

	/**
	 * While set, removeOrder leaves finished orders in ordersById and queues their ids in
	 * pendingRemoveIds.
	 */
	private boolean ongoingImport = false;

	/**
	 * placeOrder keys books by the order's instrument account field; onMarketPrice and setBookSize
	 * use the alias they are passed.
	 */
	private final TreeMap<String, InstrumentBook> instruments = new TreeMap<>();

	private final HashMap<Integer, Order> ordersById = new HashMap<>();
	private final HashSet<Integer> pendingRemoveIds = new HashSet<>();
	/**
	 * Quantities filled on OCO legs before those legs were placed, keyed by leg id and consumed by
	 * placeOrder.
	 */
	private final HashMap<Integer, Integer> prefilledQuantities = new HashMap<>();

	private final OrderRejectListener listener;
	public BrokerSimulator(OrderRejectListener listener, IdSource idSource) {
		this.listener = listener;
		this.idSource = idSource;
	}

	/**
	 * While null, notifyOrderUpdate and applyFill send nothing.
	 */
	private BrokerSimRelay sink;
	private PainterSettings context;

	public void setSink(BrokerSimRelay sink) {
		this.sink = sink;
	}

	public void placeOrder(Order order, int bracketRefillSize, Integer stopOffset, Integer limitOffset, int refillSize, Order[] ocoGroup, Long time) {
		placeOrder(order, bracketRefillSize, stopOffset, limitOffset, refillSize, ocoGroup, true, time);
	}

	public void placeOrder(Order order, int bracketRefillSize, Integer stopOffset, Integer limitOffset, int refillSize, Order[] ocoGroup, boolean notifyRejections, Long time) {
		placeOrder(order, true, bracketRefillSize, stopOffset, limitOffset, refillSize, ocoGroup, notifyRejections, time);
	}

	/**
	 * The order is announced as WORKING before validation, so a refused order yields WORKING and
	 * then CANCELLED. Validation runs outside the lock. Quantity already filled on this order as
	 * an OCO leg is subtracted, floored at zero: a leg of 5 works 2 when 3 are prefilled, and
	 * works 0 when 7 are prefilled.
	 */
	public void placeOrder(Order order, boolean checkRequired, int bracketRefillSize, Integer stopOffset, Integer limitOffset, int refillSize, Order[] ocoGroup, boolean notifyRejections, Long time) {
		order.setStatus(OrderStatus.WORKING);
		notifyOrderUpdate(order, time);

		if (checkRequired && (!isPlacementValid(order, notifyRejections) || !checkOcoChain(order, ocoGroup, notifyRejections))) {
			order.setStatus(OrderStatus.CANCELLED);
			notifyOrderUpdate(order, time);
			return;
		}
		synchronized (this) {
			InstrumentTracker instrument = order.getInstrument();
			instruments.putIfAbsent(instrument.account, new InstrumentBook());
			InstrumentBook book = instruments.get(instrument.account);
			book.tickSize = instrument.tickSize;
			int orderId = order.getOrderId();
			assert !ordersById.containsKey(orderId);
			ordersById.put(orderId, order);
			if (stopOffset != null || limitOffset != null) {
				book.addBracket(order, stopOffset, limitOffset, refillSize);
			}
			if (ocoGroup != null && ocoGroup.length != 0) {
				book.addOcoGroup(new OcoGroup(order, ocoGroup));
			}
			Integer filledQuantity = prefilledQuantities.remove(orderId);
			if (filledQuantity == null) {
				filledQuantity = 0;
			}
			order.setRemaining(Math.max(order.getRemaining() - filledQuantity, 0));
			OrderType type = order.getOrderType();
			order.setStatus(OrderStatus.WORKING);
			notifyOrderUpdate(order, time);
			switch (type) {
				case LMT:
				case MKT:
					book.addOrder(order, true, time);
					break;
				case STP:
				case STP_LMT:
					// The trailing window is the distance in ticks from the last price to the
					// stop, plus bracketRefillSize - 1. Example: last 100.00, stop 98.00 and tick
					// 0.25 give 8; with bracketRefillSize 4 the stop trails once the price is more
					// than 11 ticks away.
					int refillTicks = Math.abs(Utils
							.scale(order.getStopPrice() - instrument.pnlData.lastPrice, instrument.tickSize));
					if (bracketRefillSize > 0) {
						book.addRefill(order, refillTicks + bracketRefillSize - 1, bracketRefillSize);
					}
					book.addStopOrder(order, time);
					break;
				default:
					throw new RuntimeException("unsupported order type:" + type);
			}
			// Whatever an FOK or IOC order has left after matching is cancelled, stop orders
			// included.
			if ((order.getDuration() == OrderDuration.FOK || order.getDuration() == OrderDuration.IOC)
					&& order.getRemaining() > 0) {
				cancelOrder(order.getOrderId(), time);
			}
		}
		// Example: an order placed with all of its quantity prefilled still reads WORKING here and
		// ends as CANCELLED; an order already FILLED keeps that status.
		OrderStatus correctStatus = order.getRemaining() > 0 ? OrderStatus.WORKING : OrderStatus.CANCELLED;
		if (correctStatus != order.getStatus() && order.getStatus() != OrderStatus.FILLED) {
			order.setStatus(order.getRemaining() > 0 ? OrderStatus.WORKING : OrderStatus.CANCELLED);
			notifyOrderUpdate(order, time);
		}
	}

	/**
	 * Fills an order on entry against the opposite side's recorded sizes, at prices at or better
	 * than its own, best first; the recorded sizes are left unchanged. An FOK order fills only if
	 * their total covers its remaining. Example: a buy at 1002 against asks {1001: 3, 1002: 4,
	 * 1003: 9} with 5 remaining fills 3 at 1001 and 2 at 1002. As FOK with 10 remaining, 7
	 * available means no fill.
	 */
	private void matchAgainstBook(Order order, Long time) {
		int orderPrice;
		if (order.getOrderType() == OrderType.MKT || (order.getOrderType() == OrderType.STP && order.isStopTriggered())) {
			orderPrice = order.isBuy() ? Integer.MAX_VALUE : (Integer.MIN_VALUE + 1); // same sentinel as in InstrumentBook.addOrder
		} else if (order.getOrderType() == OrderType.LMT || (order.getOrderType() == OrderType.STP_LMT && order.isStopTriggered())) {
			orderPrice = Utils.scale(order.getLimitPrice(), order.getInstrument().tickSize);
		} else {
			throw new RuntimeException("Unsupported order type");
		}
		InstrumentBook ii = instruments.get(order.getInstrument().account);
		TreeMap<Integer, Integer> priceLevelQueue = order.isBuy() ? ii.sellQueueOverrides : ii.buyQueueOverrides;
		int availableMatchLiquidity = priceLevelQueue.entrySet().stream()
				.filter(i -> order.isBuy() ? i.getKey() <= orderPrice : i.getKey() >= orderPrice)
				.mapToInt(Entry::getValue)
				.sum();
		boolean canExecute = true;
		if (order.getDuration() == OrderDuration.FOK && availableMatchLiquidity < order.getRemaining()) {
			canExecute = false;
		}

		if (canExecute) {
			for (Entry<Integer, Integer> ee : priceLevelQueue.entrySet()) {
				int priceTicks = ee.getKey();
				int availableAtLevel = ee.getValue();
				if (order.isBuy() ? priceTicks <= orderPrice : priceTicks >= orderPrice) {
					int fillAmount = Math.min(availableAtLevel, order.getRemaining());
					if (fillAmount > 0) {
						applyFill(order, priceTicks, fillAmount, time);
					}
				}
			}
		}
		if (order.getRemaining() == 0) {
			// filled
			removeOrder(order);
		}
	}

	/**
	 * Records one fill in ticks and reports WORKING, then also FILLED when nothing is left. It
	 * then spawns bracket legs for this fill, passes the quantity to OCO legs and sends an
	 * execution unless the order is suppressed. A filled order is not removed here; each caller
	 * removes it afterwards.
	 */
	private void applyFill(Order order, int fillPrice, int fillQuantity, Long time) {
		InstrumentTracker instrument = order.getInstrument();
		int newRemaining = order.getRemaining() - fillQuantity;
		order.setRemaining(newRemaining);
		order.setFilled(order.getFilled() + fillQuantity);
		order.setStatus(OrderStatus.WORKING);
		notifyOrderUpdate(order, time);
		if (newRemaining == 0) {
			order.setStatus(OrderStatus.FILLED);
			notifyOrderUpdate(order, time);
		}
		InstrumentBook book = instruments.get(instrument.account);
		book.spawnBracketLegs(order, fillPrice, fillQuantity);
		book.propagateFill(order.getOrderId(), fillQuantity, time);

		String externalId = externalIdByOrderId.get(order.getOrderId());
		if (sink != null && (externalId == null || !suppressedOrderIds.contains(externalId))) {
			sendExecution(order, fillPrice, fillQuantity, time, false);
		}
	}

	/**
	 * Converts ticks back to a price and takes the next id from executionCounter. Without a time
	 * it stamps the sink's current time and dispatches the plain info; with a time it wraps the
	 * info in an ExecutionEvent marked dispatched.
	 */
	void sendExecution(Order order, int fillPrice, int fillQuantity, Long time, boolean killOffline) {
		InstrumentTracker instrument = order.getInstrument();
		long executionId = executionCounter.getAndIncrement();
		ExecutionInfo executionInfo = new ExecutionInfo("" + order.getOrderId(), fillQuantity, instrument.tickSize * fillPrice, "" + executionId,
				time == null ? sink.getCurrentTime() : time, true);
		if (time == null) {
			sink.dispatchExecutionInfo(executionInfo, killOffline);
		} else {
			ExecutionEvent executionEvent = new ExecutionEvent(executionInfo, time);
			executionEvent.dispatched = true;
			sink.dispatchExecutionInfo(executionEvent, killOffline);
		}
	}

	public synchronized void onMarketPrice(String alias, double price, int size) {
		InstrumentBook book = instruments.get(alias);
		if (book != null) {
			book.onPriceMove(size, price, null);
		}
	}

	/**
	 * Creates the book on demand, so sizes can be recorded before any order exists for the alias.
	 */
	public synchronized void setBookSize(String instrumentAlias, boolean isBid, int priceTicks, int size) {
		instruments.putIfAbsent(instrumentAlias, new InstrumentBook());
		instruments.get(instrumentAlias).setQueueAhead(isBid, priceTicks, size);
	}

	/**
	 * Cancelling is a modify to zero at the effective price, so it goes through the same OCO
	 * propagation and status handling.
	 */
	public synchronized void cancelOrder(int orderId, Long time) {
		Order order = ordersById.get(orderId);
		if (order == null) {
			Log.warn("cancelOrder(): no such order id: " + orderId);
			return;
		}
		modifyOrder(orderId, order.getEffectivePrice(), 0, time);
	}

	public synchronized void modifyOrder(int orderId, Double price, int quantity, Long time) {
		applyOrderUpdate(orderId, price, quantity, false, time);
	}

	/**
	 * A NaN limit price selects the stop price; the remaining quantity is kept.
	 */
	public synchronized void updateOrderPrice(int orderId, double price, double stopPrice, Long time) {
		Order order = ordersById.get(orderId);
		if (order == null) {
			Log.warn("updateOrderPrice(): no such order id: " + orderId);
			return;
		}
		double usedPrice = price;
		if (Double.isNaN(usedPrice)) {
			usedPrice = stopPrice;
		}
		applyOrderUpdate(orderId, usedPrice, order.getRemaining(), false, time);
	}

	/**
	 * For an order that owns an OCO group, and unless ignorePermissions is set, an increase is
	 * refused under doNotIncrease; otherwise the legs change by the same amount. Example:
	 * remaining 10 set to 0 gives delta -10, so each leg is cut by 10. A null price skips
	 * moveOrder. A zero quantity cancels and removes an order that is not already FILLED.
	 */
	private synchronized void applyOrderUpdate(int orderId, Double price, int quantity, boolean ignorePermissions, Long time) {
		Order order = ordersById.get(orderId);
		if (order == null) {
			Log.warn("updateOrder(): no such order id: " + orderId);
			return;
		}

		String instrumentAlias = order.getInstrument().account;
		InstrumentBook book = instruments.get(instrumentAlias);
		int delta = quantity - order.getRemaining();
		if (book.ocoGroups.containsKey(orderId) && !ignorePermissions) {
			if (delta > 0 && order.isDoNotIncrease()) {
				Log.warn("updateOrder(): can't increase size of the order with doNotIncrease flag. order id: " + orderId);
				listener.onModifyRejected(order.getOrderId(), "This order has doNotIncrease flag. Size can't be increased.");
				return;
			} else {
				book.propagateFill(order.getOrderId(), -delta, time);
			}
		}
		order.setRemaining(quantity);
		if (price != null && order.getOrderType() != OrderType.MKT) {
			book.moveOrder(order, price, time);
		}
		if (order.getRemaining() > 0) {
			order.setStatus(OrderStatus.WORKING);
			notifyOrderUpdate(order, time);
		} else if (order.getStatus() != OrderStatus.FILLED) {
			// A move that crossed the book may have filled the order; only an unfilled one is cancelled.
			order.setStatus(OrderStatus.CANCELLED);
			notifyOrderUpdate(order, time);
			removeOrder(order);
		}
		notifyOrderUpdate(order, time);
	}

	public synchronized boolean hasOrder(int orderId) {
		return ordersById.containsKey(orderId);
	}

	/**
	 * Only untriggered stops can fail. Example: a buy stop at 99 with a last price of 100 has 99
	 * <= 100, so it is refused.
	 */
	private boolean isPlacementValid(Order order, boolean notifyListener) {
		OrderType type = order.getOrderType();
		boolean isTriggered = order.isStopTriggered();
		if (type == OrderType.MKT || type == OrderType.LMT || isTriggered) {
			return true;
		}
		// a stop that would trigger at the current price is rejected
		boolean isValid = !isPriceTriggerValid(order);
		if (!isValid && notifyListener) {
			Log.info("placementRejectedSim " + order.getOrderId() + " Invalid stop price " + order.getStopPrice() + " " + order.isBuy() + "  " + order.getOrderType() + " " + order.getInstrument().pnlData.lastPrice);
			listener.onPlaceRejected(order.getOrderId(), "Invalid stop price.");
		}
		return isValid;
	}

	/**
	 * Only the first leg's side and type are compared with the order. A pair passes when it is on
	 * the same side with exactly one STP, or on opposite sides with both STP or neither; STP_LMT
	 * counts as not STP. Each leg is also checked silently, and a failure is reported under the
	 * order's own id.
	 */
	private boolean checkOcoChain(Order order, Order[] ocoGroup, boolean notifyListener) {
		if (ocoGroup != null) {
			Order child = ocoGroup[0];
			boolean sameSide = order.isBuy() == child.isBuy();
			boolean isOrderStop = order.getOrderType() == OrderType.STP;
			boolean isChildStop = child.getOrderType() == OrderType.STP;
			if (sameSide == (isOrderStop == isChildStop)) {
				if (notifyListener) {
					Log.info("placementRejectedSim checkCancelChain OCO_NOT_SUPPORTED_MESSAGE " + order.getOrderId());
					listener.onPlaceRejected(order.getOrderId(), "This type of OCO is not supported.\nSupported types are:\n" +
							"- same side LMT/STP pair\n" +
							"- opposite sides LMT/LMT pair\n" +
							"- opposite sides STP/STP pair");
				}
				return false;
			}
			for (Order leg : ocoGroup) {
				if (!isPlacementValid(leg, false)) {
					if (notifyListener) {
						Log.info("placementRejectedSim checkCancelChain Invalid stop price. " + order.getOrderId());
						listener.onPlaceRejected(order.getOrderId(), "Invalid stop price.");
					}
					return false;
				}
			}
		}
		return true;
	}

	private boolean isPriceTriggerValid(Order STPorder) {
		return isTriggeredAt(STPorder, STPorder.getStopPrice());
	}

	/**
	 * Equal prices count as triggered.
	 */
	private boolean isTriggeredAt(Order order, double price) {
		assert order.getOrderType() == OrderType.STP || order.getOrderType() == OrderType.STP_LMT;
		InstrumentTracker instrument = order.getInstrument();
		return order.isBuy() ? price <= instrument.pnlData.lastPrice : price >= instrument.pnlData.lastPrice;
	}

	/**
	 * Takes the order out of its level, stop entry, trailing rule, bracket spec and OCO link.
	 * While an import runs, the id stays in ordersById until setOngoingImport(false).
	 */
	private void removeOrder(Order order) {
		String instrumentAlias = order.getInstrument().account;
		int orderId = order.getOrderId();
		InstrumentBook book = instruments.get(instrumentAlias);
		book.removeOrder(order);
		book.removeStopOrder(order, false);
		book.brackets.remove(orderId);
		book.ocoGroups.remove(Integer.valueOf(orderId));
		if (ongoingImport) {
			pendingRemoveIds.add(orderId);
		} else {
			ordersById.remove(orderId);
		}
	}

	/**
	 * Sends a full snapshot of the order; a missing modification time goes out as 0. Time handling
	 * matches sendExecution.
	 */
	private void notifyOrderUpdate(Order order, Long time) {
		String externalId = externalIdByOrderId.get(order.getOrderId());
		if (sink != null && (externalId == null || !suppressedOrderIds.contains(externalId))) {
			OrderInfoUpdate update = new OrderInfoUpdate(
					new OrderInfo(order.getInstrument().account, "" + order.getOrderId(), order.isBuy(), order
							.getOrderType(), order.getChainOrderId(), order.isDoNotIncrease(), order.getFilled(), order
							.getRemaining(), order.getAverageExecutionPrice(), order.getDuration(), order.getStatus(),
							order.getLimitPrice(), order.getStopPrice(), order.isStopTriggered(), order
									.getModificationTime() == null ? 0L : order.getModificationTime(),
							true)
			);
			if (time == null) {
				sink.dispatchOrderInfoUpdate(update, false);
			} else {
				OrderUpdateEvent event = new OrderUpdateEvent(update, time);
				event.dispatched = true;
				sink.dispatchOrderInfoUpdate(event, false);
			}
		}
	}

	/**
	 * Drops all simulated orders and recorded sizes, then reloads the sizes from each alias's
	 * order book. Id mappings and prefilled quantities are kept.
	 */
	public synchronized void loadSnapshot(AggregationRewindMessage message) {
		resetState();
		instruments.values().forEach(InstrumentBook::clearQueueOverrides);
		for (Entry<String, OrderBook> entry : message.aliasToOrderBooksMap.entrySet()) {
			loadBook(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Long sizes are narrowed with intValue; zero sizes leave no entry.
	 */
	private void loadBook(String instrumentAlias, OrderBook book) {
		for (Entry<Integer, Long> askEntry : book.getAskMap().entrySet()) {
			setBookSize(instrumentAlias, false, askEntry.getKey(), askEntry.getValue().intValue());
		}
		for (Entry<Integer, Long> bidEntry : book.getBidMap().entrySet()) {
			setBookSize(instrumentAlias, true, bidEntry.getKey(), bidEntry.getValue().intValue());
		}
	}

	private void resetState() {
		instruments.values().forEach(InstrumentBook::clearOrders);
		ordersById.clear();
		pendingRemoveIds.clear();
	}

	public void setContext(PainterSettings context) {
		resetState();
		this.context = context;
	}

	/**
	 * Ending an import applies the removals that removeOrder deferred.
	 */
	public void setOngoingImport(boolean ongoingImport) {
		Log.info("Brokersim: set ongoing orders import " + ongoingImport + ", pending remove size " + pendingRemoveIds.size());
		this.ongoingImport = ongoingImport;
		if (!ongoingImport) {
			// remove orders whose removal was deferred during import
			for (Integer orderId : pendingRemoveIds) {
				ordersById.remove(orderId);
			}
			pendingRemoveIds.clear();
		}
	}

	/**
	 * Mirrors an externally reported order, ignoring updates until a context with a painter for
	 * the alias exists. An unseen external id gets a fresh internal id, mapped both ways before
	 * placement, and its order is placed with validation. A known id is modified, using the stop
	 * price for stop types and size zero for FILLED or CANCELLED.
	 */
	public void onOrderUpdate(OrderInfoUpdate update) {
		if (context == null || context.painters.get(update.instrumentAlias) == null) {
			Log.info("onOrderUpdated abort, reason: " + (context == null) + " || " + (context == null || context.painters.get(update.instrumentAlias) == null));
			return;
		}
		Long time = null;
		if (update instanceof OrderUpdateEvent) {
			time = ((OrderUpdateEvent)update).getTime();
			if (((OrderUpdateEvent)update).suppressed) {
				suppressedOrderIds.add(update.orderId);
			}
		}
		if (!orderIdsByExternalId.containsKey(update.orderId)) {

			int orderId = context.settings.nextId();
			orderIdsByExternalId.put(update.orderId, orderId);
			externalIdByOrderId.put(orderId, update.orderId);

			Order order = Utils.createOrder(null, orderId, update.isBuy, update.limitPrice, update.stopPrice, update.unfilled, update.duration,
					context.painters.get(update.instrumentAlias));
			order.setStatus(update.status);
			placeOrder(order, 0, null, null, 0, null, time);
		} else {
			Integer orderId = orderIdsByExternalId.get(update.orderId);
			if (orderId != null) {
				double price = update.type == OrderType.STP || update.type == OrderType.STP_LMT ? update.stopPrice : update.limitPrice;
				int size = update.status == OrderStatus.FILLED || update.status == OrderStatus.CANCELLED ? 0 : update.unfilled;
				modifyOrder(orderId, price, size, time);
			} else {
				Log.info("Brokersim: Order update for unknown orderid: " + update.orderId);
			}
		}

		// Notifications for a suppressed update were held during processing; instead, one update
		// carrying the internal id is dispatched here with the flag true.
		if (suppressedOrderIds.remove(update.orderId)) {
			OrderInfoUpdate justUpdate = update.toBuilder().setOrderId("" + orderIdsByExternalId.get(update.orderId)).build();
			OrderUpdateEvent event = new OrderUpdateEvent(justUpdate, time);
			event.dispatched = true;
			sink.dispatchOrderInfoUpdate(event, true);
		}
	}

	/**
	 * Rounds the price to ticks: 100.5 at tickSize 0.25 gives 402. For a suppressed execution
	 * applyFill sends nothing, and a single execution follows with killOffline true. A fully
	 * filled order is then removed.
	 */
	public void onExecution(ExecutionInfo executionInfo) {
		if (context == null) {
			return;
		}
		Integer orderId = orderIdsByExternalId.get(executionInfo.orderId);
		if (orderId != null) {
			Order order = ordersById.get(orderId);
			if (order != null) {
				Long time = null;
				if (executionInfo instanceof ExecutionEvent) {
					time = ((ExecutionEvent)executionInfo).getTime();
					if (((ExecutionEvent)executionInfo).suppressed) {
						suppressedOrderIds.add(executionInfo.orderId);
					}
				}
				InstrumentTracker instrument = order.getInstrument();
				applyFill(order, (int)Math.round(executionInfo.price / instrument.tickSize), executionInfo.size, time);
				if (suppressedOrderIds.remove(executionInfo.orderId)) {
					sendExecution(order, (int)Math.round(executionInfo.price / instrument.tickSize), executionInfo.size, time, true);
				}
				if (order.getRemaining() == 0) {
					// filled
					removeOrder(order);
				}
			} else {
				Log.info("Brokersim: Order simuated id " + orderId + " not known");
			}
		} else {
			Log.info("Brokersim:  Execution for unknown orderid \"" + executionInfo.orderId + "\" : " + orderIdsByExternalId);
		}
	}
}
