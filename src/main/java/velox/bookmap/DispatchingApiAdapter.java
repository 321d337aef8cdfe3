/*
 * Moves every callback it overrides onto an execution context chosen by a subclass. Each override
 * wraps the matching DataListenerRelay call in a Runnable and hands it to runOnDispatcher, instead
 * of forwarding it on the calling thread. Nothing is filtered, merged or reordered here, so
 * listeners further along see events in whatever order runOnDispatcher runs the runnables. The
 * lambdas capture the argument references as they are, so if the caller changes a mutable argument
 * before its runnable runs, the superclass sees the changed state.
 */
package velox.bookmap;

import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

public abstract class DispatchingApiAdapter extends DataListenerRelay {

	/**
	 * The provider goes straight to the relay; the adapter keeps no state of its own.
	 */
	public DispatchingApiAdapter(Layer1ApiProvider provider) {
		super(provider);
	}

	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		// super inside the lambda names DataListenerRelay's implementation, not this override, so
		// the deferred call forwards the event once instead of being dispatched again.
		runOnDispatcher(() -> {
			super.onInstrumentAdded(alias, instrumentInfo);
		});

	}
	
	@Override
	public void onInstrumentRemoved(String alias) {
		runOnDispatcher(() -> {
			super.onInstrumentRemoved(alias);
		});

	}

	@Override
	public void onInstrumentNotFound(String symbol, String exchange, String type) {
		runOnDispatcher(() -> {
			super.onInstrumentNotFound(symbol, exchange, type);
		});

	}

	@Override
	public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
		runOnDispatcher(() -> {
			super.onInstrumentAlreadySubscribed(symbol, exchange, type);
		});

	}

	@Override
	public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
		runOnDispatcher(() -> {
			// The primitive price and size are captured by value at call time; only the tradeInfo
			// object is shared with the caller.
			super.onTrade(alias, price, size, tradeInfo);
		});

	}

	@Override
	public void onDepth(String alias, boolean isBid, int price, int size) {
		runOnDispatcher(() -> {
			// Depth updates are queued like every other event, so if the dispatcher keeps
			// submission order, the book built downstream follows the provider's sequence.
			super.onDepth(alias, isBid, price, size);
		});

	}

	@Override
	public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
		runOnDispatcher(() -> {
			super.onMboSend(alias, orderId, isBid, price, size);
		});

	}

	@Override
	public void onMboReplace(String alias, String orderId, int price, int size) {
		runOnDispatcher(() -> {
			super.onMboReplace(alias, orderId, price, size);
		});

	}

	@Override
	public void onMboCancel(String alias, String orderId) {
		runOnDispatcher(() -> {
			super.onMboCancel(alias, orderId);
		});

	}

	@Override
	public void onMarketMode(String alias, MarketMode marketMode) {
		runOnDispatcher(() -> {
			super.onMarketMode(alias, marketMode);
		});

	}

	@Override
	public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
		runOnDispatcher(() -> {
			super.onOrderUpdated(orderInfoUpdate);
		});

	}

	@Override
	public void onOrderExecuted(ExecutionInfo executionInfo) {
		runOnDispatcher(() -> {
			// Executions share runOnDispatcher with order updates, so whether an execution is seen
			// after the update that preceded it depends on the dispatcher keeping submission
			// order.
			super.onOrderExecuted(executionInfo);
		});

	}

	@Override
	public void onStatus(StatusInfo statusInfo) {
		runOnDispatcher(() -> {
			super.onStatus(statusInfo);
		});

	}

	@Override
	public void onBalance(BalanceInfo balanceInfo) {
		runOnDispatcher(() -> {
			super.onBalance(balanceInfo);
		});

	}

	@Override
	public void onLoginFailed(LoginFailedReason reason, String message) {
		runOnDispatcher(() -> {
			super.onLoginFailed(reason, message);
		});

	}

	@Override
	public void onLoginSuccessful() {
		runOnDispatcher(() -> {
			super.onLoginSuccessful();
		});

	}

	@Override
	public void onConnectionLost(DisconnectionReason reason, String message) {
		runOnDispatcher(() -> {
			// The loss reaches listeners only when its runnable runs; with an order-keeping
			// dispatcher, it arrives after every event submitted before it.
			super.onConnectionLost(reason, message);
		});

	}

	@Override
	public void onConnectionRestored() {
		runOnDispatcher(() -> {
			super.onConnectionRestored();
		});

	}

	@Override
	public void onSystemTextMessage(String msg, SystemTextMessageType systemTextMessageType) {
		runOnDispatcher(() -> {
			super.onSystemTextMessage(msg, systemTextMessageType);
		});

	}

	@Override
	public void onUserMessage(Object data) {
		runOnDispatcher(() -> {
			super.onUserMessage(data);
		});

	}

	@Override
	public void onLevelSet(String alias, int price, int size) {
		runOnDispatcher(() -> {
			super.onLevelSet(alias, price, size);
		});

	}

	@Override
	public void onLevelRemoved(String alias, int price, int size) {
		runOnDispatcher(() -> {
			super.onLevelRemoved(alias, price, size);
		});

	}

	@Override
	public void onLevelsChanged(String alias, int priceFrom, int priceTo, int size, boolean isBid) {
		runOnDispatcher(() -> {
			super.onLevelsChanged(alias, priceFrom, priceTo, size, isBid);
		});

	}

	@Override
	public void onLevelFlag(String alias, int price, int size, boolean isBid) {
		runOnDispatcher(() -> {
			super.onLevelFlag(alias, price, size, isBid);
		});

	}

	@Override
	public void onLevelCleared(String alias, int price, int level) {
		runOnDispatcher(() -> {
			super.onLevelCleared(alias, price, level);
		});
	}

	@Override
	public void onTradeEvent(String alias, long timestamp, double time, int price, boolean isBid) {
		runOnDispatcher(() -> {
			super.onTradeEvent(alias, timestamp, time, price, isBid);
		});
	}

	@Override
	public void onPriceUpdate(String alias, double lastPrice, int vol) {
		runOnDispatcher(() -> {
			super.onPriceUpdate(alias, lastPrice, vol);
		});

	}

	@Override
	public void onBulkUpdate(String alias, Map<CandleInterval, Candle> updateMap) {
		runOnDispatcher(() -> {
			// Only the map reference is captured, not its contents, so updateMap must not be
			// modified or reused until the dispatched call has run.
			super.onBulkUpdate(alias, updateMap);
		});
	}

	@Override
	public void onTypedUpdate(String sourceName, int price, int size, TradeCounters tradeTypeCounters, boolean isBid) {
		runOnDispatcher(() -> {
			super.onTypedUpdate(sourceName, price, size, tradeTypeCounters, isBid);
		});
	}

	/**
	 * Implementations decide where and when forwarding runs. A callback reaches the relay only if
	 * its runnable is run, and running it at once on the caller's thread makes the adapter behave
	 * like a plain relay.
	 */
	protected abstract void runOnDispatcher(Runnable runnable);
}
