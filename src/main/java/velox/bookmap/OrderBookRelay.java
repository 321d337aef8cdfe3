/*
 * Relays market data while keeping its own copy of the state that passes through: per-alias
 * instrument info, a depth book and an MBO book, plus every order update and execution in arrival
 * order. Each callback updates that copy and forwards the event while holding
 * upstreamInjectorLock. replayTo pushes the stored state to a listener, skipping hidden aliases
 * and orders unless sendAllAliases is set. Rewind messages replace the stored books with copies
 * taken from the message.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;
import velox.api.layer1.messages.SelectAccountMessage;
import velox.api.layer1.messages.UserMessageRewindBase;

public class OrderBookRelay extends Layer1ApiInjectorRelay {

	/**
	 * State for one alias; its books start empty and are replaced on rewind.
	 */
	static class InstrumentState {
		final InstrumentInfo info;

		OrderBook orderBook = new OrderBook();
		OrderBookMbo orderBookMbo = new OrderBookMbo();

		public InstrumentState(InstrumentInfo info) {
			this.info = info;
		}

	}

	/**
	 * Keyed by alias. Entries are added by onInstrumentAdded and removed by onInstrumentRemoved or
	 * unsubscribe.
	 */
	private HashMap<String, InstrumentState> instruments = new HashMap<>();

	/**
	 * OrderInfoUpdate and ExecutionInfo objects in arrival order, so a replay repeats the order
	 * history in sequence.
	 */
	private ArrayList<Object> orderEvents = new ArrayList<>();

	public OrderBookRelay(Layer1ApiProvider provider) {
		super(provider);

	}

	/**
	 * Tracks which aliases and orders are visible; it learns from instrument additions and order
	 * updates.
	 */
	private AliasTracker aliasTracker = new AliasTracker();

	/**
	 * Instruments are replayed first so the target knows each alias before its depth, MBO and
	 * order data. Each part runs only if the target implements the matching listener interface.
	 */
	public void replayTo(Layer1ApiProvider target, boolean sendAllAliases) {
		if (target instanceof Layer1ApiInstrumentListener) {
			replayInstruments((Layer1ApiInstrumentListener) target, sendAllAliases);
		}
		if (target instanceof Layer1ApiDataListener) {
			replayDepth((Layer1ApiDataListener) target, sendAllAliases);
		}
		if (target instanceof Layer1ApiMboDataListener) {
			replayMbo((Layer1ApiMboDataListener) target, sendAllAliases);
		}
		if (target instanceof Layer1ApiTradingListener) {
			replayOrders((Layer1ApiTradingListener) target, sendAllAliases);
		}
	}

	private void replayInstruments(Layer1ApiInstrumentListener target,
			boolean sendAllAliases) {
		for (Entry<String, InstrumentState> e : instruments.entrySet()) {
			String alias = e.getKey();
			InstrumentState state = e.getValue();
			// Unless sendAllAliases is set, instruments that the static check on InstrumentInfo
			// reports as hidden are skipped.
			if (!sendAllAliases && !AliasTracker.isInstrumentVisible(state.info)) {
				continue;
			}
			target.onInstrumentAdded(alias, state.info);
		}
	}

	private void replayDepth(Layer1ApiDataListener target, boolean sendAllAliases) {
		for (Entry<String, InstrumentState> e : instruments.entrySet()) {
			String alias = e.getKey();
			InstrumentState state = e.getValue();
			if (!sendAllAliases && !AliasTracker.isInstrumentVisible(state.info)) {
				continue;
			}
			// Asks are sent before bids, and each level's long size is cut to int by intValue.
			for (Entry<Integer, Long> askLevel : state.orderBook.getAskMap().entrySet()) {
				target.onDepth(alias, false, askLevel.getKey(), askLevel.getValue().intValue());
			}
			for (Entry<Integer, Long> bidLevel : state.orderBook.getBidMap().entrySet()) {
				target.onDepth(alias, true, bidLevel.getKey(), bidLevel.getValue().intValue());
			}
		}
	}
	private void replayMbo(Layer1ApiMboDataListener target, boolean sendAllAliases) {
		for (Entry<String, InstrumentState> e : instruments.entrySet()) {
			String alias = e.getKey();
			InstrumentState state = e.getValue();
			if (!sendAllAliases && !AliasTracker.isInstrumentVisible(state.info)) {
				continue;
			}
			state.orderBookMbo.sendDataToListener(alias, target);
		}
	}

	private void replayOrders(Layer1ApiTradingListener target, boolean sendAllAliases) {
		for (Object orderEvent : orderEvents) {
			if (orderEvent instanceof OrderInfoUpdate) {
				OrderInfoUpdate orderUpdate = (OrderInfoUpdate) orderEvent;
				// Order updates are filtered by alias visibility, and executions by the visibility
				// of their order id.
				if (sendAllAliases || aliasTracker.isAliasVisible(orderUpdate.instrumentAlias)) {
					target.onOrderUpdated(orderUpdate);
				}
			} else if (orderEvent instanceof ExecutionInfo) {
				ExecutionInfo execution = (ExecutionInfo) orderEvent;
				if (sendAllAliases || aliasTracker.isOrderVisible(execution.orderId)) {
					target.onOrderExecuted(execution);
				}
			}
		}
	}

	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		// Adding an alias that is already known replaces its state with empty books.
		synchronized (upstreamInjectorLock) {
			aliasTracker.onInstrumentAdded(alias, instrumentInfo);
			instruments.put(alias, new InstrumentState(instrumentInfo));
			super.onInstrumentAdded(alias, instrumentInfo);
		}
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		synchronized (upstreamInjectorLock) {
			instruments.remove(alias);
		}
		// Forwarded without the lock: the chart waits for the event thread here, which may be
		// waiting for the lock in unsubscribe.
		super.onInstrumentRemoved(alias);
	}
	@Override
	public void unsubscribe(String alias) {
		// The removal runs through inject rather than under the lock here; afterwards the
		// unsubscribe is forwarded.
		inject(() -> {
			instruments.remove(alias);
		});
		super.unsubscribe(alias);
	}

	@Override
	public void onDepth(String alias, boolean isBid, int price, int size) {
		synchronized (upstreamInjectorLock) {
			InstrumentState instrumentState = instruments.get(alias);
			// Data for an unknown alias is still forwarded, just not stored.
			if (instrumentState != null) {
				instrumentState.orderBook.onUpdate(isBid, price, size);
			}
			super.onDepth(alias, isBid, price, size);
		}
	}

	@Override
	public void onMboSend(String alias, String marketId, boolean isBid, int price, int size) {
		synchronized (upstreamInjectorLock) {
			InstrumentState instrumentState = instruments.get(alias);
			if (instrumentState != null) {
				instrumentState.orderBookMbo.send(marketId, isBid, price, size);
			}
			super.onMboSend(alias, marketId, isBid, price, size);
		}
	}

	@Override
	public void onMboReplace(String alias, String marketId, int price,
							 int size) {
		synchronized (upstreamInjectorLock) {
			InstrumentState instrumentState = instruments.get(alias);
			if (instrumentState != null) {
				instrumentState.orderBookMbo.replace(marketId, price, size);
			}
			super.onMboReplace(alias, marketId, price, size);
		}
	}

	@Override
	public void onMboCancel(String alias, String marketId) {
		synchronized (upstreamInjectorLock) {
			InstrumentState instrumentState = instruments.get(alias);
			if (instrumentState != null) {
				instrumentState.orderBookMbo.cancel(marketId);
			}
			super.onMboCancel(alias, marketId);
		}
	}

	@Override
	public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
		synchronized (upstreamInjectorLock) {
			// Only order updates reach aliasTracker; executions are stored without it.
			aliasTracker.onOrderUpdated(orderInfoUpdate);
			orderEvents.add(orderInfoUpdate);
			super.onOrderUpdated(orderInfoUpdate);
		}
	}

	@Override
	public void onOrderExecuted(ExecutionInfo executionInfo) {
		synchronized (upstreamInjectorLock) {
			orderEvents.add(executionInfo);
			super.onOrderExecuted(executionInfo);
		}
	}

	@Override
	public void onUserMessage(Object data) {
		synchronized (upstreamInjectorLock) {
			// Books are replaced with copies built from the rewind message. Unknown aliases are
			// logged and skipped, and the message is still forwarded.
			if (data instanceof UserMessageRewindBase) {
				UserMessageRewindBase urmb = (UserMessageRewindBase) data;
				for (Entry<String, OrderBook> e : urmb.aliasToOrderBooksMap.entrySet()) {
					InstrumentState instrumentState = instruments.get(e.getKey());
					if (instrumentState != null) {
						instrumentState.orderBook = new OrderBook(e.getValue());
					} else {
						Log.info("Strategy buffer: unknown instrument " + e.getKey());
					}
				}

				for (Entry<String, OrderBookMbo> e : urmb.aliasToOrderBooksMboMap.entrySet()) {
					InstrumentState instrumentState = instruments.get(e.getKey());
					if (instrumentState != null) {
						instrumentState.orderBookMbo = new OrderBookMbo(e.getValue());
					} else {
						Log.info("Strategy buffer: unknown instrument " + e.getKey());
					}
				}
			} else {
				if (data instanceof SelectAccountMessage) {
					// When no admin listeners are registered, set(0) is applied to the message
					// before it is forwarded.
					if (adminListeners.isEmpty()) {
						((SelectAccountMessage) data).set(0);
					}
				}
			}
			super.onUserMessage(data);
		}
	}

	public void injectUserMessage(Object data) {
		// Injected messages go through onUserMessage, so rewind handling and the lock apply to
		// them as well.
		inject(() -> onUserMessage(data));
	}

	public void injectTask(Runnable task) {
		inject(() -> task.run());
	}

}
