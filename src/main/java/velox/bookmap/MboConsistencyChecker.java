/*
 * Adds a chart indicator that plots the mid price of a book rebuilt from stored market-by-order
 * data, and compares it against a second book while live data arrives. On the first untargeted
 * layers-chain-created message, sendUserMessage requests the data structure interface and
 * registers the indicator. calculateValuesInRange replays aggregated MBO events over a range and
 * caches the resulting book. createOnlineValueCalculator builds a book from the data interface at
 * a given time, pairs it with the cached book or a fresh copy, and feeds both every later send,
 * replace and cancel. Both paths need dataInterface set first.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.datastructure.events.MboAggregationEvent;
import velox.api.layer1.datastructure.events.MboAggregationEvent.Order;
import velox.api.layer1.datastructure.events.MboAggregationEvent.PriceSizeUpdate;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.DataStructureInterface.StandardEvents;
import velox.api.layer1.messages.indicators.DataStructureInterface.TreeResponseInterval;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

public class MboConsistencyChecker extends Layer1ApiRelay{

	/**
	 * Set by the callback inside the request sent from sendUserMessage, and null until that
	 * callback runs.
	 */
	private DataStructureInterface dataInterface;
	
	/**
	 * Calculator handed to the indicator; its books map is the only state shared between the
	 * history and live paths.
	 */
	class MboConsistencyCalculator implements OnlineCalculatable{
		
		//cache for latest status of tool
		HashMap<String,OrderBookMbo> books = new HashMap<>();
		
		/**
		 * Registers this calculator as an added indicator by sending the message through the
		 * provider.
		 */
		public void addIndicator() {
			Layer1ApiUserMessageModifyIndicator indicator = buildIndicator(true, this);
			provider.sendUserMessage(indicator);
		}
		
		@Override
		public void calculateValuesInRange(String indicatorName, String indicatorFullName, long t0, long t1, int intervalWidth,
				CalculatedResultListener listener) {
			
			// The loop below reads indices 0 through intervalWidth, so this list must hold
			// intervalWidth plus one entries; an empty list just completes the listener with no
			// values.
			ArrayList<TreeResponseInterval> treeItemList = dataInterface.get(t0, t1, intervalWidth, indicatorFullName, StandardEvents.MBO);
			if (treeItemList.size() == 0) {
				listener.setCompleted();
				return;
			}
			OrderBookMbo book = new OrderBookMbo();
			// The first interval only seeds the book with the state before the range and produces
			// no value, and each later interval adds one response. With intervalWidth 3, entry 0
			// seeds the book and entries 1, 2 and 3 give three mid prices.
			applyEvent(book, (MboAggregationEvent) treeItemList.get(0).events.get(StandardEvents.MBO.toString()));
			for (int i = 1;i<=intervalWidth;i++) {
				applyEvent(book, (MboAggregationEvent) treeItemList.get(i).events.get(StandardEvents.MBO.toString()));
				try {
					// Prices are integer levels, so the mid can fall between them: bid 100 and ask
					// 103 give 101.5. An empty side throws NoSuchElementException and yields NaN
					// for that interval.
					double midPrice = (book.getBestBidPrice() + book.getBestAskPrice()) / 2.0;
					listener.provideResponse(midPrice);
				} catch (NoSuchElementException e) {
					listener.provideResponse(Double.NaN);
				}
			}
			// The final book is cached under the full indicator name, so a later online calculator
			// can continue from it.
			this.books.put(indicatorFullName, book);
			listener.setCompleted();
		}
	
		@Override
		public OnlineValueCalculatorAdapter createOnlineValueCalculator(
				String valueName, String indicatorName, long time, Consumer<Object> consumer, InvalidateInterface invalidate) {
			
			OrderBookMbo constructedBook = new OrderBookMbo();
			
			//build latest state of book
			TreeResponseInterval value = dataInterface.get(
					time, 
					indicatorName, 
					StandardEvents.MBO);
			applyEvent(constructedBook, (MboAggregationEvent) value.events.get(StandardEvents.MBO.toString()));
			
			// With no cached book for indicatorName, the second book is built from the same event
			// as the first, so both start identical.
			OrderBookMbo stored = books.get(indicatorName);
			if (stored == null) {
				stored = new OrderBookMbo();
				applyEvent(stored, (MboAggregationEvent) value.events.get(StandardEvents.MBO.toString()));
			}
			// Copied into an effectively final local so the anonymous class can capture it; live
			// events mutate this object, so a book taken from the map advances in place.
			OrderBookMbo cached = stored;
			return new OnlineValueCalculatorAdapter() {
				
				//both books are updated regardless of whether one is consistent.
				@Override
				public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
					// Events for other aliases are ignored, and each event reaches both books
					// before they are compared.
					if (alias .equals(indicatorName)) {
						constructedBook.send(orderId, isBid, price, size);
						cached .send(orderId, isBid, price, size);
						checkConsistency();
					}
				}

				@Override
				public void onMboReplace(String alias, String orderId, int price, int size) {
					if (alias .equals(indicatorName)) {
						constructedBook.replace(orderId, price, size);
						cached .replace(orderId, price, size);
						checkConsistency();
					}
				}

				@Override
				public void onMboCancel(String alias, String orderId) {
					if (alias .equals(indicatorName)) {
						constructedBook.cancel(orderId);
						cached.cancel(orderId);
						checkConsistency();
					}
				}

				// The mid is sent before the comparison, so a value is delivered even when the
				// books differ. A different best bid or ask throws RuntimeException out of the MBO
				// callback. Only NoSuchElementException, from an empty side in either book, is
				// caught and sends NaN, which then follows the mid if only the cached book is
				// empty.
				private void checkConsistency() {
					try {
						int constructedBid = constructedBook.getBestBidPrice();
						int constructedAsk = constructedBook.getBestAskPrice();
						double midPrice = (constructedBid + constructedAsk) / 2.0;
						consumer.accept(midPrice);
						if (
								constructedBook.getBestBidPrice() == cached.getBestBidPrice() &&
								constructedBook.getBestAskPrice() == cached.getBestAskPrice()
								) {
							//books are same, indicator is ok
						}
						else {
							throw new RuntimeException("Books mismatch");
						}
					} catch (NoSuchElementException e) {
						consumer.accept(Double.NaN);
					}
				}

			};
		}
		
		/**
		 * New orders are sent before updates are applied, so an update in the same event may refer
		 * to an order that event adds. An update with size 0 cancels the order; any other size
		 * replaces its price and size.
		 */
		private void applyEvent(OrderBookMbo book,MboAggregationEvent event) {
			for (Entry<String, Order> order: event.newOrders.entrySet()) {
				String orderId = order.getKey();
				Order orderInfo = order.getValue();
				
				book.send(orderId, orderInfo.isBid, orderInfo.price, orderInfo.size);
			}
			
			for (Entry<String, PriceSizeUpdate> update : event.updates.entrySet()) {
				PriceSizeUpdate priceSizeUpdate = update.getValue();
				String orderId = update.getKey();
				if (priceSizeUpdate.size == 0) {
					book.cancel(orderId);
				} else {
					book.replace(orderId, priceSizeUpdate.price, priceSizeUpdate.size);
				}
			}
		}
	}
	
	private MboConsistencyCalculator calculator = new MboConsistencyCalculator();
	
	public MboConsistencyChecker(Layer1ApiProvider provider) {
		super(provider);
	}

	boolean initialized = false; 
	@Override
	public Object sendUserMessage(Object data) {
		// initialized limits setup to the first untargeted chain-created message; targeted ones
		// get no setup. Every message, including the trigger, still reaches the next layer.
		if (!initialized && data instanceof UserMessageLayersChainCreatedTargeted && !((UserMessageLayersChainCreatedTargeted)data).isTargeted()) {
			// The interface arrives through this callback, and the indicator is registered right
			// after the request is sent, whether or not the interface has arrived.
			provider.sendUserMessage(new Layer1ApiDataInterfaceRequestMessage(received -> {
				dataInterface = received;
			}));
			calculator.addIndicator();
			initialized = true;
		}
		return super.sendUserMessage(data);
	}
	
	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		super.onInstrumentAdded(alias, instrumentInfo);
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		super.onInstrumentRemoved(alias);
	}
	
	/**
	 * Describes the indicator for adding or removal: one white colour for every value, no colour
	 * interval boundaries, the PRIMARY graph type, the given calculator, and no settings in the
	 * config popup.
	 */
	private Layer1ApiUserMessageModifyIndicator buildIndicator(boolean isAdd, OnlineCalculatable onlineCalculatable) {
		
		return Layer1ApiUserMessageModifyIndicator.builder(MboConsistencyChecker.class, "MBO consistency checker")
		.setIsAdd(isAdd)
		.setIndicatorColorScheme(new IndicatorColorScheme() {			
			private final String colorName = "color";

			@Override
			public ColorDescription[] getColors() {
				return new ColorDescription[] {new ColorDescription(MboConsistencyChecker.class, colorName, Color.WHITE, false)};
			}

			@Override
			public ColorIntervalResponse getColorIntervalsList(double high, double low) {
				return new ColorIntervalResponse(new String[] {colorName}, new double[] {});
			}

			@Override
			public String getColorFor(Double value) {
				return colorName;
			}
		})
		.setGraphType(GraphType.PRIMARY)
		.setOnlineCalculatable(onlineCalculatable)
		.setIsEnableSettingsFromConfigPopup(false)
		.build();
	}
}
