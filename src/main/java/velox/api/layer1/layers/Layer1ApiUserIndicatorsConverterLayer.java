/*
 * Turns serialized user indicator messages into chart indicators, one per definition. The first
 * untargeted chain-created message triggers one-time setup: a request for the data interface, a
 * subscription to current-time events, and registration of a strategy update generator. The
 * generator parses definitions into the time-stamped pendingDefinitions queue and forwards points
 * as aliased events. Each CurrentTimeUserMessage publishes, as an IndicatorCalculator, every
 * queued definition whose time has been reached. Each calculator then draws history from the data
 * interface, whose points are merged per interval by valueAggregator, and draws live values from
 * the aliased point events.
 */
package velox.api.layer1.layers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer0.data.IndicatorDefinitionUserMessage;
import velox.api.layer0.data.IndicatorPointUserMessage;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.DontObfuscate;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsCalculator;
import velox.api.layer1.messages.indicators.LimitsResponse;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.ValuesFormatter;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;
import velox.api.layer1.settings.StrategySettingsVersion;
import velox.bookmap.SerializedInputStream;
import velox.bookmap.SerializedEventMessage;
import velox.bookmap.SettingsManager;
import velox.colors.ColorsChangedListener;

/**
 * Converts serialized user indicator definitions and points into layer 1 api
 * indicators, creating a separate indicator for each definition.
 */
public class Layer1ApiUserIndicatorsConverterLayer extends Layer1ApiRelay {

    /**
     * Per-line color overrides for one indicator, loaded and saved through SettingsManager under
     * the indicator's name. The version annotation declares version 1 with no compatible older
     * versions.
     */
    @StrategySettingsVersion(currentVersion = 1, compatibleVersions = {})
    @DontObfuscate
    public static class RecorderIndicatorSettings {
        // Keyed by indicator line name. A line is present here only once a color has been set for
        // it; other lines fall back to the caller's default.
        private Map<String, Color> indicatorLineColors = new HashMap<>();

        // Constructor for deserialization
        public RecorderIndicatorSettings() {
        }

        // Copy constructor
        public RecorderIndicatorSettings(
                RecorderIndicatorSettings recorderIndicatorSettings) {
            // The map itself is copied, so setting a color on the copy does not change the source
            // instance.
            this.indicatorLineColors = new HashMap<>(
                    recorderIndicatorSettings.indicatorLineColors);
        }

        // Returns defaultColor when the line has no entry. Like any HashMap.getOrDefault, it
        // returns a stored null if the name is mapped to null.
        public Color getIndicatorLineColorOrDefault(String indicatorLineName,
                Color defaultColor) {
            return indicatorLineColors.getOrDefault(indicatorLineName,
                    defaultColor);
        }

        // Replaces any earlier color for that line name.
        public void setIndicatorLineColor(String indicatorLineName,
                Color color) {
            indicatorLineColors.put(indicatorLineName, color);
        }
    }

    /**
     * The generator is registered under this name, and calculateValuesInRange queries the data
     * interface with the same string, so both places must use one value.
     */
    private static final String strategyClassName = Layer1ApiUserMessageAddStrategyUpdateGenerator.class
            .getName();

    /**
     * Stays null until the provider answers the request sent in sendUserMessage.
     * calculateValuesInRange dereferences it without a check.
     */
    private DataStructureInterface dataInterface;
    /**
     * TimeUnit converts 50 ms to 50,000,000 ns here. The resulting CurrentTimeUserMessage
     * deliveries are what drive drainPendingDefinitions.
     */
    private final Layer1ApiRequestCurrentTimeEvents currentTimeRequest = new Layer1ApiRequestCurrentTimeEvents(
            true, 0, TimeUnit.MILLISECONDS.toNanos(50));
    /**
     * Filled by onInstrumentAdded. It supplies the pip size used to scale main-chart indicators.
     */
    private HashMap<String, Double> pipsByAlias = new HashMap<>();
    /**
     * Each entry pairs the generator time at parse with its definition, kept in arrival order. The
     * generator writes and onUserMessage drains, both while synchronized on this queue.
     */
    private Queue<Pair<Long, IndicatorDefinitionUserMessage>> pendingDefinitions = new ArrayDeque<>();
    /**
     * The copy-on-write list lets setColor iterate over a snapshot while drainPendingDefinitions
     * appends, without a ConcurrentModificationException.
     */
    private List<IndicatorCalculator> indicators = new CopyOnWriteArrayList<>();

    /**
     * Makes the setup in sendUserMessage run once. It is set after the three setup messages are
     * sent.
     */
    boolean initialized = false;

    /**
     * Creates layer that will adapt indicators from simplified format to relayed
     * layer 1 api
     */
    public Layer1ApiUserIndicatorsConverterLayer(Layer1ApiProvider provider) {
        super(provider);
    }

    /**
     * Forwards every message first, then checks whether a current-time tick has made queued
     * definitions due.
     */
    @Override
    public void onUserMessage(Object data) {
        super.onUserMessage(data);
        if (data instanceof CurrentTimeUserMessage) {
            synchronized (pendingDefinitions) {
                drainPendingDefinitions();
            }
        }
    }

    /**
     * Creates all definitions that are not newer than current time
     */
    private void drainPendingDefinitions() {
        // Must be called with the pendingDefinitions lock held. Each call publishes the head if
        // its time is not after the current time, then recurses, and it stops at the first head
        // that is not yet due. For example, with queued times 100, 200 and 300 and a current time
        // of 250, the first two are published and 300 waits for a later tick. Recursion depth
        // equals the number of due definitions.
        Pair<Long, IndicatorDefinitionUserMessage> first = pendingDefinitions
                .peek();
        if (first != null && first.getKey() <= getCurrentTime()) {
            pendingDefinitions.poll();
            IndicatorCalculator indicatorCalculator = new IndicatorCalculator(
                    first.getRight());
            indicators.add(indicatorCalculator);
            indicatorCalculator.publish();
            drainPendingDefinitions();
        }
    }

    @Override
    public Object sendUserMessage(Object data) {
        // Runs on the first untargeted chain-created message only. The message itself still goes
        // down the chain on the last line, after the setup messages.
        if (!initialized && data instanceof UserMessageLayersChainCreatedTargeted
                && !((UserMessageLayersChainCreatedTargeted) data).isTargeted()) {
            // The data interface request goes straight to the provider, and the callback stores
            // the answer in dataInterface.
            provider.sendUserMessage(new Layer1ApiDataInterfaceRequestMessage(
                    i -> dataInterface = i));
            super.sendUserMessage(currentTimeRequest);
            // true registers the generator as added.
            super.sendUserMessage(buildStrategyUpdateGenerator(true));
            initialized = true;
        }
        return super.sendUserMessage(data);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        super.onInstrumentAdded(alias, instrumentInfo);
        // Each alias keeps the pip size of its latest add, which later becomes the divisor in
        // IndicatorCalculator's scale.
        pipsByAlias.put(alias, instrumentInfo.pips);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);
    }

    /**
     * Builds the add or remove message for one definition. The name is the definition's name, and
     * extendFullName gets "#" plus the id. The chart is PRIMARY when showOnMainChart is set and
     * BOTTOM otherwise. Both line style multipliers are raised to at least 1, so 0 or -3 become 1.
     * The widget is supported but off by default.
     */
    private Layer1ApiUserMessageModifyIndicator buildIndicatorMessage(
            IndicatorDefinitionUserMessage definition, boolean add,
            OnlineCalculatable onlineCalculatable) {
        return Layer1ApiUserMessageModifyIndicator
                .builder(Layer1ApiUserIndicatorsConverterLayer.class,
                        definition.indicatorName)
                .setIsAdd(add).setIndicatorColorScheme(
                        new IndicatorColorScheme() {
                            // Each color description, interval and value lookup returns this
                            // single name, so the whole indicator uses one color entry.
                            private final String name = definition.indicatorName;

                            @Override
                            public ColorDescription[] getColors() {
                                return new ColorDescription[] {
                                        new ColorDescription(
                                                Layer1ApiUserIndicatorsConverterLayer.class,
                                                name, definition.lineColor,
                                                false) };
                            }

                            @Override
                            public ColorIntervalResponse getColorIntervalsList(
                                    double bottom, double top) {
                                // One color name with no split points, so any range from bottom to
                                // top maps to that name.
                                return new ColorIntervalResponse(
                                        new String[] { name }, new double[0]);
                            }

                            @Override
                            public String getColorFor(Double value) {
                                return name;
                            }
                        })

                .setColorInterface(new Layer1IndicatorColorInterface() {
                    // Loads this indicator's saved settings, updates the line color and saves them
                    // back. Checked reflection exceptions from loading become a RuntimeException.
                    // Every calculator is then invalidated, not just the one for this indicator.
                    @Override
                    public void setColor(String indicatorName,
                            String indicatorLineName, Color color) {
                        try {
                            RecorderIndicatorSettings settings = SettingsManager
                                    .getInstance()
                                    .loadStrategySettings(indicatorName,
                                            "velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer",
                                            RecorderIndicatorSettings.class);
                            settings.setIndicatorLineColor(indicatorLineName,
                                    color);
                            SettingsManager.getInstance().saveStrategySettings(
                                    indicatorName,
                                    "velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer",
                                    settings,
                                    RecorderIndicatorSettings.class);
                        } catch (InstantiationException
                                | IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }

                        for (IndicatorCalculator ic : indicators) {
                            ic.invalidate();
                        }
                    }

                    @Override
                    public Color getColor(String indicatorName,
                            String indicatorLineName) {
                        // Reads the saved settings on every call. It returns the definition's
                        // lineColor when that line has no saved override.
                        try {
                            return SettingsManager
                                    .getInstance()
                                    .loadStrategySettings(indicatorName,
                                            "velox.api.layer1.layers.Layer1ApiUserIndicatorsConverterLayer",
                                            RecorderIndicatorSettings.class)
                                    .getIndicatorLineColorOrDefault(
                                            indicatorLineName,
                                            definition.lineColor);
                        } catch (InstantiationException
                                | IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // Registered listeners are never notified. Color changes reach the chart
                    // through the invalidate calls in setColor instead.
                    @Override
                    public void addColorChangeListener(
                            ColorsChangedListener listener) {
                    }
                })
                .setIndicatorLineStyle(new IndicatorLineStyle(
                        definition.mainLineStyleMask,
                        (short)Math.max(1, definition.mainLineStyleMultiplier), definition.mainLineWidth,
                        definition.rightLineStyleMask,
                        (short)Math.max(1, definition.rightLineStyleMultiplier),
                        definition.rightLineWidth))
                .setGraphType(
                        definition.showOnMainChart
                                ? Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY
                                : Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM)
                .setIsSupportWidget(true).setIsShowColorSettings(true)
                .setOnlineCalculatable(onlineCalculatable)
                .setAliasFiler(new AliasFilter() {
                    // The indicator is shown only for its definition's alias. For formats without
                    // an alias field, that alias is "#" plus the id, as set in parseDefinition.
                    @Override
                    public boolean isDisplayedForAlias(String alias) {
                        return alias.equals(definition.alias);
                    }
                })
                .setWidgetDisplayInfo(
                        new WidgetDisplayInfo(WidgetDisplayInfo.Type.DEFAULT,
                                0.0))
                .setIndicatorDisplayLogic(
                        new IndicatorDisplayLogic()
                                .setLimitsCalculator(new LimitsCalculator() {

                                    @Override
                                    public LimitsResponse getLimits(
                                            double min,
                                            double max) {
                                        // With no data (either bound NaN), the limits are 0 to
                                        // Double.MIN_NORMAL.
                                        if (Double.isNaN(min)
                                                || Double.isNaN(max)) {
                                            return new LimitsResponse(0,
                                                    Double.MIN_NORMAL);
                                        }
                                        // Pads each side by 10% of the range. For min 10 and max
                                        // 20 the pad is 1 plus MIN_NORMAL, which rounds away, so
                                        // the limits are 9 to 21.
                                        double max10Percent = (max - min) * .1
                                                + Double.MIN_NORMAL;
                                        return new LimitsResponse(
                                                min - max10Percent,
                                                max + max10Percent);
                                    }
                                }).setValuesFormatter(
                                        definition.valueFormat == null
                                                ? null
                                                : new ValuesFormatter() {
                                                    // With a pattern such as "%.2f", a value of 3.14159
                                                    // shows as "3.14". A definition without a pattern
                                                    // leaves the formatter null.
                                                    @Override
                                                    public String formatWidget(
                                                            double value) {
                                                        return String.format(
                                                                definition.valueFormat,
                                                                value);
                                                    }

                                                    // Uses the same pattern as the widget and ignores
                                                    // min, max and numAxisSteps.
                                                    @Override
                                                    public String formatTooltip(
                                                            double value,
                                                            double min,
                                                            double max,
                                                            int numAxisSteps) {
                                                        return String.format(
                                                                definition.valueFormat,
                                                                value);
                                                    }
                                                }))
                .setIsWidgetEnabledByDefault(false)
                .setIsEnableSettingsFromConfigPopup(false)
                .extendFullName("#" + definition.id).build();
    }

    /**
     * Creates the generator that turns serialized messages into queued definitions and aliased
     * IndicatorPointEvents. The GeneratedEventInfo declares that point events are aggregated into
     * IndicatorValuesEvents by valueAggregator, which is the form later read back by valueAt.
     */
    private Layer1ApiUserMessageAddStrategyUpdateGenerator buildStrategyUpdateGenerator(
            boolean add) {
        return new Layer1ApiUserMessageAddStrategyUpdateGenerator(
                Layer1ApiUserIndicatorsConverterLayer.class, strategyClassName,
                add, true, new StrategyUpdateGenerator() {

                    // Latest time given by setTime. It stamps queued definitions and every emitted
                    // point.
                    private long time;
                    // Maps definition id to alias. A later definition with the same id replaces
                    // the earlier alias.
                    private HashMap<Integer, String> aliasById = new HashMap<>();
                    // Supplied through setGeneratedEventsConsumer. Point events are pushed into
                    // it.
                    private Consumer<CustomGeneratedEventAliased> eventsConsumer;

                    @Override
                    public void setGeneratedEventsConsumer(
                            Consumer<CustomGeneratedEventAliased> consumer) {
                        this.eventsConsumer = consumer;
                    }

                    @Override
                    public Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
                        return eventsConsumer;
                    }

                    // The market, order, balance and instrument callbacks are all empty, because
                    // only user messages feed this generator.
                    @Override
                    public void onStatus(StatusInfo statusInfo) {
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
                    public void onTrade(String alias, double price, int size,
                            TradeInfo tradeInfo) {
                    }

                    @Override
                    public void onMarketMode(String alias,
                            MarketMode marketMode) {
                    }

                    @Override
                    public void onDepth(String alias, boolean isBid, int price,
                            int size) {
                    }

                    @Override
                    public void onInstrumentAdded(String alias,
                            InstrumentInfo instrumentInfo) {
                    }

                    @Override
                    public void onInstrumentRemoved(String alias) {
                    }

                    @Override
                    public void onInstrumentNotFound(String symbol,
                            String exchange, String type) {
                    }

                    @Override
                    public void onInstrumentAlreadySubscribed(String symbol,
                            String exchange, String type) {
                    }

                    @Override
                    public void onUserMessage(Object data) {
                        // Anything other than a SerializedEventMessage is ignored.
                        if (!(data instanceof SerializedEventMessage))
                            return;
                        SerializedEventMessage message = (SerializedEventMessage) data;
                        // The four versions of each kind share one branch, and the parsers tell
                        // the versions apart. Names that match no case fall through with no
                        // effect.
                        switch (message.name) {
                        case "UserIndicatorDefinition":
                        case "UserIndicatorDefinition.1":
                        case "UserIndicatorDefinition.2":
                        case "UserIndicatorDefinition.3": {
                            IndicatorDefinitionUserMessage event = parseDefinition(
                                    message.name, message.data);
                            // Taken because drainPendingDefinitions polls the same queue from
                            // onUserMessage.
                            synchronized (pendingDefinitions) {
                                pendingDefinitions.add(new ImmutablePair<>(time,
                                        event));
                            }
                            // The alias is recorded at once, so points for this id are forwarded
                            // even while the definition still waits in the queue.
                            aliasById.put(event.id, event.alias);
                            break;
                        }
                        case "UserIndicatorPoint":
                        case "UserIndicatorPoint.1":
                        case "UserIndicatorPoint.2":
                        case "UserIndicatorPoint.3": {
                            IndicatorPointUserMessage event = parsePoint(
                                    message.name, message.data);
                            // A point whose id has no known definition is logged and dropped.
                            String alias = aliasById.get(event.id);
                            if (alias == null) {
                                Log.warn(
                                        "Can't find user indicator definition for id "
                                                + event.id);
                                break;
                            }
                            // The raw price is forwarded unscaled, and scaling is applied later in
                            // IndicatorCalculator.
                            eventsConsumer.accept(
                                    new CustomGeneratedEventAliased(
                                            new IndicatorPointEvent(time,
                                                    event.id, event.price),
                                            alias));
                            break;
                        }
                        }
                    }

                    @Override
                    public void setTime(long time) {
                        // Called by the host to advance the generator clock used for stamping.
                        this.time = time;
                    }
                },
                new GeneratedEventInfo(IndicatorPointEvent.class,
                        IndicatorValuesEvent.class, valueAggregator));
    }

    /**
     * Reads fields in this order: the id; the name; an alias for ".2" and ".3" only; the main
     * style mask, multiplier and width; an ARGB color; the right-side style mask, multiplier and
     * width; an extra int for the unversioned format only; a showOnMainChart flag for all but the
     * unversioned format; icon bytes; the icon X and Y offsets; and a value format for ".3" only.
     */
    public static IndicatorDefinitionUserMessage parseDefinition(
            String format, byte[] data) {
        try (SerializedInputStream in = new SerializedInputStream(
                new ByteArrayInputStream(data))) {
            // For ".1" all three flags are false, so it reads the showOnMainChart flag but no
            // alias, no extra int and no value format.
            boolean defOld = "UserIndicatorDefinition".equals(format);
            boolean defAlias = "UserIndicatorDefinition.2"
                    .equals(format);
            boolean formatting = "UserIndicatorDefinition.3"
                    .equals(format);

            final int id = in.readInt();
            String name = in.readString();
            // The default alias used when the format carries none. With id 7 it is "#7".
            String alias = "#" + id;
            if (defAlias || formatting)
                alias = in.readString();
            final short mainLineStyleMask = in.readShort();
            final short mainLineStyleMultiplier = in.readShort();
            final int mainLineWidth = in.readInt();
            // The second argument makes Color take the top 8 bits of the int as alpha.
            final Color lineColor = new Color(in.readInt(), true);
            final short rightLineStyleMask = in.readShort();
            final short rightLineStyleMultiplier = in.readShort();
            final int rightLineWidth = in.readInt();
            // Read only to advance the stream, and the value is discarded.
            if (defOld)
                in.readInt();
            // The unversioned format has no flag and defaults to the main chart.
            boolean showOnMainChart = true;
            if (!defOld) {
                showOnMainChart = in.readBoolean();
            }
            // Null icon bytes mean no icon, and values are then drawn as plain numbers rather than
            // markers.
            byte[] iconData = in.readByteArray();
            BufferedImage icon = null;
            if (iconData != null) {
                // The decoded image is redrawn into a TYPE_INT_ARGB image of the same size, so the
                // marker has an alpha channel whatever the source format.
                BufferedImage temp = ImageIO
                        .read(new ByteArrayInputStream(iconData));
                icon = new BufferedImage(temp.getWidth(), temp.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                icon.getGraphics().drawImage(temp, 0, 0, null);
            }
            final int iconOffsetX = in.readInt();
            final int iconOffsetY = in.readInt();
            // Only ".3" carries a value format, and null disables the custom formatter.
            String valueFormat = formatting ? in.readString() : null;
            return new IndicatorDefinitionUserMessage(id, name, alias,
                    mainLineStyleMask, mainLineStyleMultiplier, mainLineWidth,
                    lineColor, rightLineStyleMask, rightLineStyleMultiplier,
                    rightLineWidth, icon, iconOffsetX, iconOffsetY,
                    showOnMainChart,
                    valueFormat);
        } catch (IOException e) {
            // Any IOException from the stream is rethrown unchecked, so a bad message propagates
            // out of the generator's onUserMessage.
            throw new RuntimeException("Failed to parse provided data", e);
        }
    }

    /**
     * format is not read, because the four point versions share one layout: an int id followed by
     * a double price.
     */
    public static IndicatorPointUserMessage parsePoint(String format,
            byte[] data) {
        try (SerializedInputStream in = new SerializedInputStream(
                new ByteArrayInputStream(data))) {
            int id = in.readInt();
            double price = in.readDouble();
            return new IndicatorPointUserMessage(id, price);
        } catch (IOException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

    /**
     * One instance per published definition. It answers range requests from the aggregated history
     * and per-event live updates, and holds the handle setColor uses to force a redraw.
     */
    public class IndicatorCalculator implements OnlineCalculatable {

        private final IndicatorDefinitionUserMessage definition;
        /**
         * Set on the first range request: 1 / pips for the alias on the main chart, and 1.0
         * otherwise. With pips 0.25 the scale is 4, so a price of 100.5 is plotted as 402. The
         * online calculator multiplies by the same field.
         */
        private Double scale;
        /**
         * Holds the most recent InvalidateInterface, which each createOnlineValueCalculator call
         * replaces.
         */
        private AtomicReference<InvalidateInterface> invalidateRef = new AtomicReference<>();

        public IndicatorCalculator(IndicatorDefinitionUserMessage definition) {
            this.definition = definition;
        }

        /**
         * Sent straight to the provider, carrying this calculator as the OnlineCalculatable.
         */
        public void publish() {
            Layer1ApiUserMessageModifyIndicator indicator = buildIndicatorMessage(
                    definition, true, this);
            provider.sendUserMessage(indicator);
        }

        @Override
        public void calculateValuesInRange(String indicatorName, String alias,
                long t0, long t1, int intervalsNumber,
                CalculatedResultListener resultListener) {
            if (scale == null) {
                scale = definition.showOnMainChart
                        ? 1.0 / pipsByAlias.get(alias)
                        : 1.0;
            }

            // The loop reads indices 0 through intervalsNumber, so it relies on the list holding
            // intervalsNumber + 1 entries, the first used only to seed lastValue.
            List<DataStructureInterface.TreeResponseInterval> valuesH = dataInterface.get(
                    Layer1ApiUserIndicatorsConverterLayer.class,
                    strategyClassName,
                    t0, t1, intervalsNumber, alias,
                    IndicatorPointEvent.class);
            // An empty answer completes with no values.
            if (valuesH.size() == 0) {
                resultListener.setCompleted();
                return;
            }

            // Seeds the carried value from the first entry, or NaN when that entry has no point
            // for this id.
            Double lastValue = valueAt(valuesH.get(0));
            if (lastValue == null)
                lastValue = Double.NaN;
            // Emits one response per interval. For seed 5, interval values null, 7 and null give
            // 5, 7 and 7. Only the interval that held the 7 gives a Marker when an icon is set,
            // and carried values are plain doubles.
            for (int i = 1; i <= intervalsNumber; i++) {

                Double thisValue = valueAt(valuesH.get(i));
                if (thisValue != null) {
                    lastValue = thisValue;
                    if (definition.icon == null) {
                        resultListener.provideResponse(lastValue);
                    } else {
                        resultListener.provideResponse(new OnlineCalculatable.Marker(
                                lastValue, definition.iconOffsetX,
                                definition.iconOffsetY, definition.icon));
                    }
                } else if (lastValue != null) {
                    resultListener.provideResponse(lastValue);
                } else {
                    resultListener.provideResponse(Double.NaN);
                }
            }
            resultListener.setCompleted();
        }

        /**
         * Each interval stores the aggregated IndicatorValuesEvent under the string of the point
         * event class. This picks out this definition's id and applies scale, so with values {3:
         * 10.0, 7: 2.0}, id 7 and scale 4 it returns 8.0, and a missing id or event gives null.
         */
        private Double valueAt(
                DataStructureInterface.TreeResponseInterval treeResponseInterval) {
            Object event = treeResponseInterval.events
                    .get(IndicatorPointEvent.class.toString());
            if (event != null) {
                Double price = ((IndicatorValuesEvent) event).values
                        .get(definition.id);
                return price == null
                        ? null
                        : price * scale;
            } else {
                return null;
            }
        }

        /**
         * Stores the invalidate handle, then returns an adapter that passes through only events of
         * exactly CustomGeneratedEventAliased (not subclasses) whose alias, event type and
         * indicator id match this definition. It sends the scaled price, or a Marker with the icon
         * and its offsets.
         */
        @Override
        public OnlineValueCalculatorAdapter createOnlineValueCalculator(
                String indicatorName, String alias, long time,
                Consumer<Object> consumer,
                InvalidateInterface invalidateInterface) {
            invalidateRef.set(invalidateInterface);
            return new OnlineValueCalculatorAdapter() {

                @Override
                public void onUserMessage(Object data) {
                    if (data.getClass() == CustomGeneratedEventAliased.class) {
                        CustomGeneratedEventAliased event = (CustomGeneratedEventAliased) data;
                        if (event.alias.equals(definition.alias)
                                && event.event instanceof IndicatorPointEvent) {
                            IndicatorPointEvent realEvent = (IndicatorPointEvent) event.event;
                            if (realEvent.indicatorId == definition.id) {
                                double priceScaled = realEvent.value * scale;
                                if (definition.icon == null) {
                                    consumer.accept(priceScaled);
                                } else {
                                    consumer.accept(new Marker(priceScaled,
                                            definition.iconOffsetX,
                                            definition.iconOffsetY,
                                            definition.icon));
                                }
                            }
                        }
                    }
                }
            };
        }

        /**
         * Does nothing until an online calculator has been created and supplied a handle.
         */
        public void invalidate() {
            InvalidateInterface i = invalidateRef.get();
            if (i != null) {
                i.invalidate();
            }
        }
    }

    /**
     * One raw point from the generator: a time, an indicator id and an unscaled boxed price. clone
     * builds a new instance from the same three fields.
     */
    public static class IndicatorPointEvent implements CustomGeneratedEvent {

        private final long time;
        public final int indicatorId;
        public final Double value;

        public IndicatorPointEvent(long time, int id, Double value) {
            this.time = time;
            this.indicatorId = id;
            this.value = value;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public Object clone() {
            return new IndicatorPointEvent(time, indicatorId, value);
        }

        @Override
        public String toString() {
            return "CustomEvent [time=" + time + ", indicatorId=" + indicatorId
                    + ", indicatorValue=" + value + "]";
        }
    }

    /**
     * The merged form of points within one aggregation, holding the last value per indicator id.
     */
    public static class IndicatorValuesEvent implements CustomGeneratedEvent {
        private final long time;
        public Map<Integer, Double> values = new HashMap<>();

        public IndicatorValuesEvent(long time, Map<Integer, Double> values) {
            this.time = time;
            // The entries are copied into this object's own HashMap, so the immutable empty map
            // from getInitialValue is never written to, and clone yields an independent map.
            this.values.putAll(values);
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public Object clone() {
            return new IndicatorValuesEvent(time, values);
        }
    }

    /**
     * Starts each aggregation with an empty map. Each added point overwrites its id's entry, so
     * the last point aggregated for an id wins. Merging two aggregations lets b override a, so {1:
     * 5.0} merged with {1: 6.0, 2: 3.0} gives {1: 6.0, 2: 3.0}.
     */
    public static final CustomEventAggregatble valueAggregator = new CustomEventAggregatble() {
        @Override
        public CustomGeneratedEvent getInitialValue(long time) {
            return new IndicatorValuesEvent(time, Collections.emptyMap());
        }

        @Override
        public void aggregateAggregationWithValue(CustomGeneratedEvent aggr,
                CustomGeneratedEvent value) {
            IndicatorValuesEvent aggregate = (IndicatorValuesEvent) aggr;
            IndicatorPointEvent event = (IndicatorPointEvent) value;
            aggregate.values.put(event.indicatorId, event.value);
        }

        @Override
        public void aggregateAggregationWithAggregation(CustomGeneratedEvent a,
                CustomGeneratedEvent b) {
            IndicatorValuesEvent aggregate = (IndicatorValuesEvent) a;
            IndicatorValuesEvent value = (IndicatorValuesEvent) b;
            aggregate.values.putAll(value.values);
        }
    };
}
