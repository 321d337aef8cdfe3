/*
 * Draws two chart lines, best bid and best ask, for instruments whose provider passes
 * isSupportedProvider. BboUpdateGenerator turns serialized BBO messages into BboValueEvent
 * objects. Those events are registered together with AggregatedBboEvent and the aggregator, so
 * interval queries return one aggregation per interval. Each BboCalculator reads those intervals
 * back for historical ranges and forwards matching live events. Setup runs once, on the first
 * untargeted layers-chain-created message through sendUserMessage: it requests the data structure,
 * current-time events and the generator, then builds both calculators, and each calculator
 * registers its own indicator. When history loads for a displayed alias, the generator is removed
 * and added again on a new thread.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationUtils;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.Layer1ApiHistoricalDataLoadedMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.DataStructureInterface.TreeResponseInterval;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsCalculator;
import velox.api.layer1.messages.indicators.LimitsResponse;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.ValuesFormatter;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.colors.ColorsChangedListener;
import velox.gui.colors.Colors;

@Internal
public class IndicatorStrategy extends Layer1ApiRelay {

	/**
	 * One price sample for one side, stamped with the generator's current time rather than a time
	 * from the BBO message.
	 */
	public static class BboValueEvent implements CustomGeneratedEvent {

		private final long time;

		public final boolean isBid;
		public final Double value;

		public BboValueEvent(long time, boolean isBid, Double value) {
			this.time = time;
			this.isBid = isBid;
			this.value = value;
		}

		@Override
		public long getTime() {
			return time;
		}

		@Override
		public Object clone() {
			return new BboValueEvent(time, isBid, value);
		}

		@Override
		public String toString() {
			return "CustomEvent [time=" + time + ", isBid=" + isBid + ", indicatorValue="
					+ value + "]";
		}

	}

	/**
	 * Aggregation for one interval, holding the latest value per side, keyed true for bid and
	 * false for ask, so it never has more than two entries.
	 */
	public static class AggregatedBboEvent implements CustomGeneratedEvent {

		private final long time;

		public Map<Boolean, Double> valuesByBid = new HashMap<>();

		public AggregatedBboEvent(long time, Map<Boolean, Double> valuesByBid) {
			this.time = time;
			// The map is copied because getInitialValue passes Collections.emptyMap(), which
			// rejects put, and because clone must not share the map with the original.
			this.valuesByBid.putAll(valuesByBid);
		}

		@Override
		public long getTime() {
			return time;
		}

		@Override
		public Object clone() {
			return new AggregatedBboEvent(time, valuesByBid);
		}
	}

	/**
	 * Within an interval a later value overwrites an earlier one for the same side. When two
	 * aggregations are merged, a2's entries win for any side present in both.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final static CustomEventAggregatble aggregator = new CustomEventAggregatble() {

		@Override
		public CustomGeneratedEvent getInitialValue(long time) {
			return new AggregatedBboEvent(time, Collections.emptyMap());
		}

		@Override
		public void aggregateAggregationWithValue(CustomGeneratedEvent aggregation,
				CustomGeneratedEvent value) {
			AggregatedBboEvent a = (AggregatedBboEvent) aggregation;
			BboValueEvent v = (BboValueEvent) value;
			a.valuesByBid.put(v.isBid, v.value);
		}

		@Override
		public void aggregateAggregationWithAggregation(CustomGeneratedEvent a1,
				CustomGeneratedEvent a2) {
			AggregatedBboEvent aggregatedBboEvent1 = (AggregatedBboEvent) a1;
			AggregatedBboEvent aggregatedBboEvent2 = (AggregatedBboEvent) a2;
			aggregatedBboEvent1.valuesByBid.putAll(aggregatedBboEvent2.valuesByBid);
		}
	};

	/**
	 * Assigned by the callback passed with CurrentTimeMessage during setup, and read by
	 * calculateValuesInRange.
	 */
	private DataStructureInterface dataStructure;

	@Internal
	class BboCalculator implements OnlineCalculatable {

		/**
		 * Keeps the handle from the most recent createOnlineValueCalculator call.
		 */
		private AtomicReference<InvalidateInterface> invalidateInterface = new AtomicReference<>();
		private final boolean isBid;

		public BboCalculator(boolean isBid) {
			this.isBid = isBid;

			// Building a calculator also adds its indicator, with this calculator as the
			// indicator's calculatable.
			provider.sendUserMessage(buildIndicatorMessage(isBid, true, this));
		}

		@Override
		public void calculateValuesInRange(String providerName, String requestAlias, long t0, long intervalWidth,
				int intervalsNumber, CalculatedResultListener listener) {
			// The generator name must match the one used in createStrategyUpdateGenerator, or no
			// events come back for this alias.
			List<TreeResponseInterval> response =
					dataStructure.get(IndicatorStrategy.class, "DxFeedBboGenerator", t0, intervalWidth, intervalsNumber,
							requestAlias, new Class<?>[] { BboValueEvent.class });

			// An empty response completes the request without providing any values.
			if (response.size() == 0) {
				listener.setCompleted();
				return;
			}

			Double prevValue = getValueForInterval(response.get(0));
			if (prevValue == null) {
				prevValue = Double.NaN;
			}
			// The response must hold intervalsNumber + 1 intervals or get(i) throws; the first,
			// before the range, only seeds the last known value. An interval without a value
			// repeats the last known value, and intervals before the first value report NaN.
			for (int i = 1; i <= intervalsNumber; i++) {
				// For example, if the seed interval has no value and the next three intervals hold
				// 5, nothing and 7, the listener receives 5, 5, 7; if instead the first of the
				// three were empty, it would receive NaN first.
				Double value = getValueForInterval(response.get(i));
				if (value != null) {
					listener.provideResponse(value);
					prevValue = value;
				} else {
					listener.provideResponse(prevValue);
				}
			}

			listener.setCompleted();
		}

		private Double getValueForInterval(TreeResponseInterval interval) {
			// The lookup key is the string form of BboValueEvent's class, but the stored object is
			// the AggregatedBboEvent. Null is returned when the interval has no event or when the
			// aggregation holds only the other side.
			Object event = interval.events.get(BboValueEvent.class.toString());
			if (event != null) {
				AggregatedBboEvent bboEvent = (AggregatedBboEvent) event;

				return bboEvent.valuesByBid.get(isBid);
			} else {
				return null;
			}
		}

		@Override
		public OnlineValueCalculatorAdapter createOnlineValueCalculator(String providerName, String alias, long time,
				Consumer<Object> newValueListener, InvalidateInterface invalidateInterface) {
			this.invalidateInterface.set(invalidateInterface);

			return new OnlineValueCalculatorAdapter() {
				@Override
				public void onUserMessage(Object data) {
					// The live adapter passes on only BboValueEvents for this calculator's side
					// and for the alias it was created for, and ignores every other message.
					if (!(data instanceof CustomGeneratedEventAliased)) {
						return;
					}

					CustomGeneratedEventAliased eventAliased = (CustomGeneratedEventAliased) data;

					if (!(eventAliased.event instanceof BboValueEvent)) {
						return;
					}

					BboValueEvent event = (BboValueEvent) eventAliased.event;

					if ((isBid == event.isBid) && (alias.equals(eventAliased.alias))) {

						newValueListener.accept(event.value);
					}
				}
			};
		}
	}

	/**
	 * The last argument is 50 milliseconds converted to nanoseconds, 50,000,000; the message is
	 * sent once during setup.
	 */
	private final Layer1ApiRequestCurrentTimeEvents currentTimeEvents =
			new Layer1ApiRequestCurrentTimeEvents(true, 0, TimeUnit.MILLISECONDS.toNanos(50));

	public IndicatorStrategy(Layer1ApiProvider provider) {
		super(provider);

	}

	/**
	 * Maps each alias to its instrument pips and is filled by onInstrumentAdded.
	 */
	private HashMap<String, Double> pipsByInstrument = new HashMap<>();

	/**
	 * Holds the bid and ask calculators, each added once during setup.
	 */
	private List<BboCalculator> calculators = new CopyOnWriteArrayList<>();
	/**
	 * Set after setup so that later chain-created messages skip it.
	 */
	boolean initialized = false;

	@Override
	public Object sendUserMessage(Object data) {
		// Only an untargeted chain-created message triggers setup. The setup steps run before the
		// message itself is forwarded at the end of the method.
		if (!initialized && data instanceof UserMessageLayersChainCreatedTargeted
				&& !((UserMessageLayersChainCreatedTargeted) data).isTargeted()) {
			provider.sendUserMessage(new CurrentTimeMessage(ds -> dataStructure = ds));
			super.sendUserMessage(currentTimeEvents);
			super.sendUserMessage(createStrategyUpdateGenerator(true));
			initialized = true;

			calculators.add(new BboCalculator(true));
			calculators.add(new BboCalculator(false));
		}
		return super.sendUserMessage(data);
	}

	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		super.onInstrumentAdded(alias, instrumentInfo);
		pipsByInstrument.put(alias, instrumentInfo.pips);
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		super.onInstrumentRemoved(alias);
	}

	/**
	 * Builds an add or remove message for one side's indicator, named "NBBO bid" or "NBBO ask".
	 * Its colors are kept in the general color settings under "Best bid line" or "Best ask line",
	 * falling back to the default bid or ask color.
	 */
	private Layer1ApiUserMessageModifyIndicator buildIndicatorMessage(boolean isBid, boolean addIndicator,
			OnlineCalculatable calculatable) {
		String indicatorName = getColorName(isBid);

		Color defaultColor = isBid ? Colors.DEFAULT_COLOR_BID : Colors.DEFAULT_COLOR_ASK;
		String settingName = isBid ? "Best bid line" : "Best ask line";

		return Layer1ApiUserMessageModifyIndicator.builder(IndicatorStrategy.class, indicatorName)
				.setIsAdd(addIndicator)
				.setIndicatorColorScheme(new IndicatorColorScheme() {

					private final String colorName = indicatorName;

					@Override
					public ColorDescription[] getColors() {
						return new ColorDescription[] {
								new ColorDescription(IndicatorStrategy.class, colorName, defaultColor, false).
										setDisplayedInIndicatorPopup(true) };
					}

					@Override
					public ColorIntervalResponse getColorIntervalsList(double lowerValue, double upperValue) {
						// A single color covers the whole value range: one color name and no
						// boundaries.
						return new ColorIntervalResponse(new String[] { colorName }, new double[] {});
					}

					@Override
					public String getColorFor(Double value) {
						return colorName;
					}
				})
				.setColorInterface(new Layer1IndicatorColorInterface() {

					@Override
					public void setColor(String alias, String name, Color color) {
						// Writing through the shared color settings means a color chosen here is
						// stored under the setting name, not per alias.
						SettingsManager.getInstance().getGeneralSettings().getColorSettings().set(settingName,
								color);
					}

					@Override
					public Color getColor(String alias, String name) {
						return SettingsManager.getInstance().getGeneralSettings().getColorSettings()
								.getOrDefault(settingName, defaultColor);
					}

					@Override
					public void addColorChangeListener(ColorsChangedListener listener) {
					}
				})
				.setIndicatorLineStyle(IndicatorLineStyle.DEFAULT)
				.setGraphType(Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY)
				.setOnlineCalculatable(calculatable)
				.setAliasFiler(new AliasFilter() {
					@Override
					public boolean isDisplayedForAlias(String alias) {
						// The indicator is shown only for aliases whose provider, queried by
						// ProviderTypeRequest, passes isSupportedProvider.
						return isAliasDisplayed(alias);
					}
				})
				.setWidgetDisplayInfo(new WidgetDisplayInfo(WidgetDisplayInfo.Type.DEFAULT, 0d))
				.setIndicatorDisplayLogic(
						new IndicatorDisplayLogic()
								.setLimitsCalculator(new LimitsCalculator() {

									@Override
									public LimitsResponse getLimits(double min, double max) {
										// With no visible values (min or max is NaN), a fixed
										// range from 0 to Double.MIN_NORMAL is returned.
										if (Double.isNaN(min) || Double.isNaN(max)) {
											return new LimitsResponse(0, Double.MIN_NORMAL);
										}

										// Pads 10% of the span on each side plus MIN_NORMAL; for
										// example, min 100 and max 110 give padding 1 and limits
										// 99 to 111.
										double apdendix = (max - min) * 0.1d + Double.MIN_NORMAL;

										return new LimitsResponse(min - apdendix, max + apdendix);
									}

								})
								.setValuesFormatter(new ValuesFormatter() {

									public String formatWidget(double value) {
										// Values appear as whole numbers, so 4512.6 is shown as
										// 4513.
										return "" + Math.round(value);
									}

									@Override
									public String formatTooltip(String alias, double value, double min, double max,
											int point) {
										// The alias-aware overload ignores the alias and delegates
										// to the four-argument overload.
										return formatTooltip(value, min, max, point);
									}

									public String formatTooltip(double value, double min, double max, int point) {
										return "" + Math.round(value);
									}
								})
				)
				.setIsSupportWidget(false)
				.setIsShowColorSettings(true)
				.setIsWidgetEnabledByDefault(false)
				.setIsEnableSettingsFromConfigPopup(false)
				.setGraphLayerRenderPriority(Layer1ApiUserMessageModifyIndicator.a.c)
				.extendFullName("#" + indicatorName)
				.build();
	}

	@Internal
	static class BboUpdateGenerator implements StrategyUpdateGenerator {

		/**
		 * Last value given to setTime; every event built afterwards carries this time.
		 */
		private long time;
		private Consumer<CustomGeneratedEventAliased> consumer;

		@Override
		public void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer) {
			this.consumer = consumer;
		}

		@Override
		public Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
			return consumer;
		}

		public void onStatus(StatusInfo statusInfo) {
		}

		@Override
		public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		}

		@Override
		public void onInstrumentRemoved(String alias) {
		}

		@Override
		public void onInstrumentNotFound(String symbol, String exchange, String type) {
		}

		@Override
		public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
		}

		@Override
		public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
		}

		@Override
		public void onOrderExecuted(ExecutionInfo executionInfo) {
		}

		@Override
		public void onBalance(BalanceInfo balanceInfo) {
		}

		@Override
		public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
		}

		@Override
		public void onMarketMode(String alias, MarketMode marketMode) {
		}

		@Override
		public void onDepth(String alias, boolean isBid, int price, int size) {
		}

		@Override
		public void onUserMessage(Object data) {
			if (!(data instanceof SerializedEventMessage)) {
				return;
			}

			SerializedEventMessage msg = (SerializedEventMessage) data;

			switch (msg.name) {
				case "DXFEED_BBO_EVENT.1":
					// The payload is deserialized with commons-lang SerializationUtils before the
					// provider check, because the provider type is read from the deserialized
					// event.
					DxFeedBboEvent bbo = (DxFeedBboEvent) SerializationUtils.deserialize(msg.data);

					String alias = bbo.alias;
					Double value = null;

					// Events from an unsupported provider are dropped without being emitted.
					if (!isSupportedProvider(bbo.providerType)) {
						return;
					}

					value = (double) bbo.price;

					BboValueEvent event = new BboValueEvent(time, bbo.isBid, value);
					CustomGeneratedEventAliased eventAliased = new CustomGeneratedEventAliased(event, alias);

					// Relies on setGeneratedEventsConsumer having supplied the consumer before
					// messages arrive.
					consumer.accept(eventAliased);
					break;
				default:
					return;
			}

		}

		@Override
		public void setTime(long time) {
			this.time = time;
		}

	}

	/**
	 * Passing true registers the generator and false removes it. Each call creates a new
	 * BboUpdateGenerator, paired with AggregatedBboEvent and the aggregator for BboValueEvent,
	 * which is the pairing BboCalculator's queries depend on.
	 */
	private Layer1ApiUserMessageAddStrategyUpdateGenerator createStrategyUpdateGenerator(boolean addIndicator) {
		return new Layer1ApiUserMessageAddStrategyUpdateGenerator(IndicatorStrategy.class,
				"DxFeedBboGenerator", addIndicator, true, true, new BboUpdateGenerator(),
				new GeneratedEventInfo[] { new GeneratedEventInfo(BboValueEvent.class, AggregatedBboEvent.class, aggregator) });
	}

	/**
	 * True only for DXDEMO or DXFEED providers, and only when FeatureFlags.dxSources contains the
	 * checked source.
	 */
	public static boolean isSupportedProvider(ProviderType providerType) {
		return (providerType == ProviderType.DXDEMO || providerType == ProviderType.DXFEED) &&
				FeatureFlags.dxSources.contains(DxFeedUtils.b.a);
	}

	private boolean isAliasDisplayed(String alias) {
		// Asks the provider chain for the alias's provider type and casts the reply to
		// ProviderType.
		ProviderType providerType = (ProviderType) provider.sendUserMessage(
				new AliasProviderMessage.ProviderTypeRequest(alias));
		return isSupportedProvider(providerType);
	}

	/**
	 * For example, isBid true gives "velox.bookmap.IndicatorStrategy#NBBO bid#NBBO bid".
	 */
	public static String getIndicatorName(boolean isBid) {
		String colorName = getColorName(isBid);

		return IndicatorStrategy.class.getName() + "#" + colorName + "#"
				+ colorName;
	}

	private static String getColorName(boolean isBid) {
		// The same string serves as both the indicator name and the color name.
		return "NBBO" + (isBid ? " bid" : " ask");
	}

	@Override
	public void onUserMessage(Object data) {
		super.onUserMessage(data);
		// After history loads for a displayed alias, the generator is removed and then added
		// again, off the calling thread.
		if (data instanceof Layer1ApiHistoricalDataLoadedMessage) {
			boolean aliasDisplayed = isAliasDisplayed(((Layer1ApiHistoricalDataLoadedMessage) data).alias);
			if (aliasDisplayed) {
				Runnable tmp = () -> {
					super.sendUserMessage(createStrategyUpdateGenerator(false));
					super.sendUserMessage(createStrategyUpdateGenerator(true));
				};
				(new Thread(tmp, "Re-register indicator because history added")).start();
			}
		}
	}
}
