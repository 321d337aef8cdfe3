/*
 * Relays market-data, order and instrument callbacks downstream through the parent relay, but
 * first fans each callback out to three listener groups: internal tree generators, internal event
 * generators, and external strategy update generators keyed by full name. The constructor's mode
 * flags decide which internal generators exist. A per-instrument DepthBook map is shared with
 * them; it is created on instrument add and dropped on removal. Events that generators emit come
 * back through accept and are turned by routeEvent into listener calls on this relay. Strategy
 * generators arrive through user messages, and their own events are wrapped into
 * GeneratedEventMessage and passed on as user messages.
 */
package velox.bookmap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.ValuesFormatter;

/**
 * Feeds market and order data to the update generators and to the registered
 * strategy update generators before passing it on.
 */
public class GeneratingBookmapStrategy extends SynchronizedRelay implements Consumer {

    /**
     * Generators that receive depth, trades, instruments and user messages; their order matters
     * because the indicator factory pairs them by index with a list built by createGenerators.
     */
    private List<UpdateGenerator> treeGenerators = new ArrayList<>();
    /**
     * Generators that receive trades, executions, order updates, status, instruments and user
     * messages, but no depth updates.
     */
    private List<UpdateGenerator> eventGenerators = new ArrayList<>();

    /**
     * External generators keyed by full name; every read and write of this map in the class holds
     * the map's own monitor, including registration coming from sendUserMessage.
     */
    private Map<String, StrategyUpdateGenerator> strategyUpdateGenerators = new HashMap<>();
    
    /**
     * One book per instrument alias; this same map object is handed to every internal generator's
     * constructor, so it must stay the same reference, hence final.
     */
    private final Map<String, DepthBook> depthStates = new HashMap<>();
    
    /**
     * Order id to instrument alias, filled from order updates so that a later execution, looked up
     * by its order id, can be attributed to an instrument.
     */
    private Map<String, String> orderInstruments = new HashMap<>();
    /**
     * Order id to side (true for buy); executions for an order with no recorded side are treated
     * as buys.
     */
    private Map<String, Boolean> orderIsBuy = new HashMap<>();

    /**
     * Set once from the constructor's modes and read later to gate the indicator factory and
     * custom generator messages.
     */
    private final boolean generateStandardTree;
    private final boolean generateBookmap;
    private final boolean generateCustom;

    /**
     * Modes can be combined; passing the same mode twice has the same effect as passing it once.
     */
    public static enum GeneratorMode {
        GENERATE_STANDART_TREE,
        GENERATE_BOOKMAP,
        GENERATE_CUSTOM
    }
    
    /**
     * Standard tree mode installs the five generators from createGenerators first, so bookmap
     * mode's two indicators are appended after them at indices 5 and 6. The recorded-statistics
     * PnlIndicator is added only when the build flag allows it. With no modes at all, both lists
     * stay empty and callbacks only reach strategy generators and the parent relay.
     */
    public GeneratingBookmapStrategy(Layer1ApiProvider provider, GeneratorMode... modes) {
        super(provider);
        
        // anyMatch makes each flag independent of order and repetition; an empty modes array
        // leaves all three false.
        generateStandardTree = Arrays.stream(modes).anyMatch(GeneratorMode.GENERATE_STANDART_TREE::equals);
        generateBookmap = Arrays.stream(modes).anyMatch(GeneratorMode.GENERATE_BOOKMAP::equals);
        generateCustom = Arrays.stream(modes).anyMatch(GeneratorMode.GENERATE_CUSTOM::equals);

        if (generateStandardTree) {
            if (treeGenerators.size() != 0) {
                throw new RuntimeException("Generators ordering broken");
            }
            // The list is replaced rather than appended to, so the standard generators occupy
            // indices 0 to 4 in createGenerators order.
            treeGenerators = createGenerators(this, depthStates);
            if (!BuildFlags.skipRecordedStatistics) {
                eventGenerators.add(new PnlIndicator(this, depthStates, PnlIndicator.StatisticsMode.ORDER_STATISTICS_MODE_GENERATE_RECORDED));
            }
        }
        if (generateBookmap) {
            treeGenerators.add(new AggressorIndicator(this, depthStates));
            treeGenerators.add(new SimpleEventIndicator(this, depthStates));
            eventGenerators.add(new PnlIndicator(this, depthStates, PnlIndicator.StatisticsMode.ORDER_STATISTICS_MODE_GENERATE_REAL));
        }
    }

    @Override
    public void onDepth(String instrument, boolean isBid, int price, int size) {
        // The same timestamp is passed to both generator passes. The shared book is updated
        // between the passes, so during onDepth generators read the book as it was before this
        // level change, and during onDepthDelete as it is after it.
        long currentTime = getCurrentTime();
        
        for (UpdateGenerator u: treeGenerators) {
            u.onDepth(instrument, currentTime, isBid, price, size);
        }
        
        // Relies on onInstrumentAdded having created the book for this alias.
        DepthBook book = depthStates.get(instrument);
        book.updateLevel(new DepthEvent(currentTime, isBid, price, size));

        for (UpdateGenerator u: treeGenerators) {
            u.onDepthDelete(instrument, currentTime, isBid, price, size);
        }
        
        // Each strategy generator gets the provider time through setTime immediately before its
        // callback, under the map's lock so registration cannot change the set mid-loop.
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onDepth(instrument, isBid, price, size);
            }
        }
        
        // The parent relay sees the update last, after every generator has processed it.
        super.onDepth(instrument, isBid, price, size);
    }
    
    /**
     * MBO callbacks reach only the strategy generators; the internal generators never see them.
     */
    @Override
    public void onMboSend(String instrument, String orderId, boolean isBid, int size, int price) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onMboSend(instrument, orderId, isBid, size, price);
            }
        }
        super.onMboSend(instrument, orderId, isBid, size, price);
    }

    @Override
    public void onMboReplace(String orderId, String newOrderId, int newSize, int newPrice) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onMboReplace(orderId, newOrderId, newSize, newPrice);
            }
        }
        super.onMboReplace(orderId, newOrderId, newSize, newPrice);
    }

    @Override
    public void onMboCancel(String instrument, String orderId) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onMboCancel(instrument, orderId);
            }
        }
        super.onMboCancel(instrument, orderId);
    }
    
    /**
     * Market mode changes also reach only the strategy generators.
     */
    @Override
    public void onMarketMode(String instrument, MarketMode marketMode) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onMarketMode(instrument, marketMode);
            }
        }
        super.onMarketMode(instrument, marketMode);
    }

    @Override
    public void onTrade(String instrument, double price, int size, TradeInfo tradeInfo) {
        // One timestamp serves both internal lists: tree generators first, then event generators,
        // then strategy generators with their own setTime.
        long currentTime = getCurrentTime();
        for (UpdateGenerator u: treeGenerators) {
            u.onTrade(instrument, currentTime, price, size, tradeInfo);
        }
        for (UpdateGenerator u: eventGenerators) {
            u.onTrade(instrument, currentTime, price, size, tradeInfo);
        }
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onTrade(instrument, price, size, tradeInfo);
            }
        }
        super.onTrade(instrument, price, size, tradeInfo);
    }
    
    /**
     * Unwraps the alias carried alongside the event and routes it back into this relay's listener
     * methods.
     */
    public void dispatchGeneratedEvent(AliasedEvent event) {
        dispatchEvent(event.alias, event.event);
    }

    private void dispatchEvent(String alias, Event event) {
        routeEvent(alias, event, this);
    }

    /**
     * Maps each known event class to one listener callback using exact class comparison, so
     * subclasses of these events match nothing. Null and unrecognised events are ignored. Since
     * the classes are distinct, at most one branch across the two chains fires.
     */
    public static void routeEvent(String alias, Event event, DataListenerRelay listener) {
        if (event == null) {
            return;
        }
        if (event.getClass() == QuotesDeltaEvent.class) {
            QuotesDeltaEvent evt = (QuotesDeltaEvent) event;
            listener.onLevelCleared(alias, evt.bidDelta, evt.askDelta);
        } else if (event.getClass() == PriceSizeEvent.class) {
            PriceSizeEvent evt = (PriceSizeEvent) event;
            listener.onLevelFlag(alias, evt.price, evt.size, evt.isBid);
        } else if (event.getClass() == LevelUpdateEvent.class) {
            LevelUpdateEvent evt = (LevelUpdateEvent) event;
            listener.onLevelsChanged(alias, evt.price, evt.size, evt.count, evt.isBid);
        } else if (event.getClass() == LevelStatisticEvent.class) {
            listener.onLevelRemoved(alias, ((LevelStatisticEvent) event).value, ((LevelStatisticEvent) event).count);
        }
        
        // StopLevelEvent is reported as a trade at the event's own time with the flag true.
        if (event.getClass() == StopLevelEvent.class) {
            listener.onTradeEvent(alias, event.time, ((StopLevelEvent) event).price, ((StopLevelEvent) event).size, true);
        } else if (event.getClass() == ReferencedLevelEvent.class) {
            ReferencedLevelEvent evt = (ReferencedLevelEvent) event;
            // Without a reference time the event becomes a price update; with one, it becomes a
            // trade stamped at that reference time with the flag false.
            if (evt.referenceTime == null) {
                listener.onPriceUpdate(alias, evt.price, evt.size);
            } else {
                listener.onTradeEvent(alias, evt.referenceTime, evt.price, evt.size, false);
            }
        } else if (event.getClass() == LevelsSnapshotEvent.class) {
            listener.onBulkUpdate(alias, ((LevelsSnapshotEvent) event).levels);
        } else if (event.getClass() == ResetEvent.class) {
            ResetEvent evt = (ResetEvent) event;
            listener.onTypedUpdate(alias, evt.resetType, evt.resetIndex, evt.resetInfo, evt.aggregatorSpecific);
        }
    }
    
    /**
     * Goes straight to the parent's onUserMessage, bypassing this class's override, so the wrapped
     * event is not offered back to the generators or to the strategy generators.
     */
    private void sendGeneratedEvent(CustomGeneratedEventAliased event, String fullName) {
        super.onUserMessage(new GeneratedEventMessage(event.event, event.alias, fullName));
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        // Generators observe the execution before the parent relay passes it on.
        handleExecution(executionInfo);
        super.onOrderExecuted(executionInfo);
    }

    /**
     * Only executions whose order id was seen in an earlier order update are processed. An unknown
     * one logs a warning and returns before both event and strategy generators, so neither sees
     * it. An ExecutionEvent supplies its own timestamp; any other ExecutionInfo uses the current
     * time.
     */
    private void handleExecution(ExecutionInfo executionInfo) {
        String alias = orderInstruments.get(executionInfo.orderId);
        if (alias == null) {
            Log.warn("Unknown execution with id " + executionInfo.orderId + ", can't generate events!");
            return;
        }
        long currentTime = getCurrentTime();
        if (executionInfo instanceof ExecutionEvent) {
            currentTime = ((ExecutionEvent) executionInfo).getTime();
        }
        for (UpdateGenerator u: eventGenerators) {
            u.onExecution(alias, currentTime, executionInfo,
                    orderIsBuy.getOrDefault(executionInfo.orderId, true));
        }
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onOrderExecuted(executionInfo);
            }
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        handleOrderUpdate(orderInfoUpdate);
        super.onOrderUpdated(orderInfoUpdate);
    }

    /**
     * Alias and side are recorded before dispatch, so an execution arriving after any update for
     * the same order can be resolved. No entry is removed here, so both maps grow with each
     * distinct order id. An OrderUpdateEvent supplies its own timestamp.
     */
    private void handleOrderUpdate(OrderInfoUpdate update) {
        String alias = update.instrumentAlias;
        orderInstruments.put(update.orderId, update.instrumentAlias);
        orderIsBuy.put(update.orderId, update.isBuy);
        long currentTime = getCurrentTime();
        if (update instanceof OrderUpdateEvent) {
            currentTime = ((OrderUpdateEvent) update).getTime();
        }
        for (UpdateGenerator u: eventGenerators) {
            u.onOrderUpdate(alias, currentTime, update);
        }
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onOrderUpdated(update);
            }
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onBalance(balanceInfo);
            }
        }
        super.onBalance(balanceInfo);
    }

    @Override
    public void onStatus(StatusInfo status) {
        // Status goes only to event generators, stamped with the current time; strategy generators
        // are not notified.
        for (UpdateGenerator u: eventGenerators) {
            u.onStatus(status.instrumentAlias, getCurrentTime(), status);
        }
        super.onStatus(status);
    }
    
    /**
     * Alias to instrument info, read by both formatters for the size multiplier; entries are added
     * on instrument add and not removed on removal.
     */
    Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();
    
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        instrumentInfos.put(alias, instrumentInfo);
        
        // A fresh empty book for each add, replacing any existing book for the same alias before
        // generators are told about the instrument.
        depthStates.put(alias, new DepthBook());
        
        // Both internal lists get the same time for this instrument.
        long time = provider.getCurrentTime();
        for (UpdateGenerator generator : treeGenerators) {
            generator.onInstrument(alias, time, instrumentInfo);
        }

        for (UpdateGenerator generator : eventGenerators) {
            generator.onInstrument(alias, time, instrumentInfo);
        }
        
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onInstrumentAdded(alias, instrumentInfo);
            }
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }
    
    @Override
    public void onInstrumentRemoved(String alias) {
        // Generators, strategy generators and the parent relay are all notified before the book is
        // removed, so anything that reads it during removal still finds it.
        long time = provider.getCurrentTime();
        
        for (UpdateGenerator generator : treeGenerators) {
            generator.onInstrumentRemoved(alias, time);
        }
        for (UpdateGenerator generator : eventGenerators) {
            generator.onInstrumentRemoved(alias, time);
        }
        
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onInstrumentRemoved(alias);
            }
        }
        super.onInstrumentRemoved(alias);
        depthStates.remove(alias);
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onInstrumentAlreadySubscribed(symbol, exchange, type);
            }
        }
        super.onInstrumentAlreadySubscribed(symbol, exchange, type);
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        synchronized (strategyUpdateGenerators) {
            for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                strategyUpdateGenerator.setTime(provider.getCurrentTime());
                strategyUpdateGenerator.onInstrumentNotFound(symbol, exchange, type);
            }
        }
        super.onInstrumentNotFound(symbol, exchange, type);
    }

    /**
     * On add, the generator's events go to sendGeneratedEvent tagged with the message's full name.
     * On remove, the consumer is replaced with a no-op, so any later events from that generator
     * are discarded.
     */
    private void bindGeneratedEvents(Layer1ApiUserMessageAddStrategyUpdateGenerator message) {
        if (message.isAdd) {
            message.generator.setGeneratedEventsConsumer(evt -> sendGeneratedEvent(evt, message.fullName));
        } else {
            message.generator.setGeneratedEventsConsumer(evt -> {});
        }
    }
    
    /**
     * Adding under an existing full name replaces the earlier generator; removing an unknown name
     * has no effect.
     */
    private void registerStrategyGenerator(String fullName, boolean isAdd, StrategyUpdateGenerator generator) {
        synchronized (strategyUpdateGenerators) {
            if (isAdd) {
                strategyUpdateGenerators.put(fullName, generator);
            } else {
                strategyUpdateGenerators.remove(fullName);
            }
        }
    }
    
    @Override
    public void onUserMessage(Object data) {
        // Order updates and executions are handled like the matching callbacks and always pass on.
        // Any other data is offered to tree generators, then event generators, until one accepts
        // it. Because of the short-circuit OR, once one generator accepts, the rest are not asked;
        // for example, if the first tree generator accepts, no other generator sees the message.
        long currentTime = provider.getCurrentTime();
        boolean skipDirectPass = false;

        if (data instanceof OrderInfoUpdate) {
            handleOrderUpdate((OrderInfoUpdate) data);
        } else if (data instanceof ExecutionInfo) {
            handleExecution((ExecutionInfo) data);
        } else {
            for (UpdateGenerator u: treeGenerators) {
                skipDirectPass = skipDirectPass || u.accepts(currentTime, data);
            }
            for (UpdateGenerator u: eventGenerators) {
                skipDirectPass = skipDirectPass || u.accepts(currentTime, data);
            }
        }
        
        // Strategy generators get the message whenever TimerFactory allows it, whether or not an
        // internal generator consumed it.
        if (TimerFactory.shouldForward(data)) {
            synchronized (strategyUpdateGenerators) {
                for (StrategyUpdateGenerator strategyUpdateGenerator : strategyUpdateGenerators.values()) {
                    strategyUpdateGenerator.setTime(provider.getCurrentTime());
                    strategyUpdateGenerator.onUserMessage(data);
                }
            }
        }
        
        // A message accepted by an internal generator stops here and does not reach the parent
        // relay.
        if (!skipDirectPass) {
            super.onUserMessage(data);
        }
    }

    /**
     * Adds the position and P&L indicators
     */
    private void addIndicators() {
        // Sent through this class's onUserMessage, so each indicator message is first offered to
        // the generators and reaches the parent relay only if none accepts it. Both indicators are
        // bottom graphs with one-colour schemes: getColorFor always returns the single colour
        // name, and the interval list has that name and no bounds.
        onUserMessage(
                new Layer1ApiUserMessageModifyIndicator(
                        PnlIndicator.class,
                        "Position",
                        true,
                        new IndicatorColorScheme() {
                            @Override
                            public ColorDescription[] getColors() {
                                return new ColorDescription[]{
                                        new ColorDescription(PnlIndicator.class, "Position", PnlIndicator.positionColor, true)
                                };
                            }

                            @Override
                            public String getColorFor(Double value) {
                                return "Position";
                            }

                            @Override
                            public ColorIntervalResponse getColorIntervalsList(double lowerBound, double upperBound) {
                                return new ColorIntervalResponse(new String[]{"Position"}, new double[]{});
                            }
                        },
                        null,
                        null,
                        PnlIndicator.positionColor,
                        PnlIndicator.positionLabelColor,
                        new IndicatorDisplayLogic()
                                .setValuesFormatter(valuesFormatter),
                        PnlIndicator.pnlStep,
                        PnlIndicator.positionStep,
                        PnlIndicator.positionWidth,
                        null,
                        Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM,
                        false,
                        null,
                        false,
                        null,
                        null
                )
        );
        // The P&L indicator differs from Position only in its name, colours, width and formatter;
        // both use the same pnl and position steps.
        onUserMessage(
                new Layer1ApiUserMessageModifyIndicator(
                        PnlIndicator.class,
                        "P&L",
                        true,
                        new IndicatorColorScheme() {
                            @Override
                            public ColorDescription[] getColors() {
                                return new ColorDescription[]{
                                        new ColorDescription(PnlIndicator.class, "P&L", PnlIndicator.pnlColor, true)
                                };
                            }

                            @Override
                            public String getColorFor(Double value) {
                                return "P&L";
                            }

                            @Override
                            public ColorIntervalResponse getColorIntervalsList(double lowerBound, double upperBound) {
                                return new ColorIntervalResponse(new String[]{"P&L"}, new double[]{});
                            }
                        },
                        null,
                        null,
                        PnlIndicator.pnlColor,
                        PnlIndicator.pnlLabelColor,
                        new IndicatorDisplayLogic()
                                .setValuesFormatter(pnlFormatter),
                        PnlIndicator.pnlStep,
                        PnlIndicator.positionStep,
                        PnlIndicator.pnlWidth,
                        null,
                        Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM,
                        false,
                        null,
                        false,
                        null,
                        null
                )
        );
    }
    
    /**
     * The order of this list is fixed, because the indicator factory pairs its entries by index
     * with treeGenerators. The two ColumnResetTrackers differ only by their boolean argument.
     */
    private List<UpdateGenerator> createGenerators(Consumer<AliasedEvent> eventsConsumer, Map<String, DepthBook> depthStates) {
        List<UpdateGenerator> list = new ArrayList<>();
        list.add(new PositionTracker(eventsConsumer, depthStates));
        list.add(new LevelVolumeIndicator(eventsConsumer, depthStates));
        list.add(new ColumnResetTracker(eventsConsumer, depthStates, true));
        list.add(new ColumnResetTracker(eventsConsumer, depthStates, false));
        list.add(new CandleAggregator(eventsConsumer, depthStates));

        return list;
    }

    @Override
    public Object sendUserMessage(Object data) {
        // An untargeted layers-chain-created message schedules indicator setup through runSerially
        // and, in standard tree mode, publishes an indicator factory to the parent relay. The
        // original message is still forwarded downstream at the end.
        if (data instanceof UserMessageLayersChainCreatedTargeted) {
            if (!((UserMessageLayersChainCreatedTargeted) data).isTargeted()) {
                runSerially((Runnable) () -> {
                    if (!DisplaySettings.hidePositionIndicators) {
                        addIndicators();
                    }
                });
                if (generateStandardTree) {
                    // createIndicators builds the same list as the constructor, so index i lines
                    // up. updateIndicators applies each supplied generator's update to the tree
                    // generator at the same index, then installs the supplied book for the alias,
                    // replacing this relay's book.
                    runSerially((Runnable) () -> super.onUserMessage(new IndicatorFactoryHolder(new IndicatorFactoryHolder.IndicatorFactory() {
                        @Override
                        public void updateIndicators(String alias, List<UpdateGenerator> generators, DepthBook depthState) {
                            for (int i = 0 ; i < generators.size(); i++) {
                                treeGenerators.get(i).applyUpdate(alias, generators.get(i).createUpdate(alias));
                            }
                            
                            depthStates.put(alias, depthState);
                        }
                        
                        @Override
                        public List<UpdateGenerator> createIndicators(Consumer<AliasedEvent> eventsConsumer, Map<String, DepthBook> depthStates) {
                            return createGenerators(eventsConsumer, depthStates);
                        }
                    })));
                }
            }
        } else if (data.getClass() == Layer1ApiUserMessageAddStrategyUpdateGenerator.class) {
            // Without custom mode, strategy generator messages are ignored here but still
            // forwarded downstream.
            if (generateCustom) {
                addStrategyGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
            }
        } else if (data.getClass() == RegisterGeneratorMessage.class) {
            // In custom mode the generator is registered directly and null is returned, so this
            // message is not forwarded downstream.
            if (generateCustom) {
                RegisterGeneratorMessage message = ((RegisterGeneratorMessage) data);
                registerStrategyGenerator(message.fullName, true, message.generator);
                return null;
            }
        }
        return super.sendUserMessage(data);
    }

    /**
     * The events consumer is bound first in every case. An add that wants history is not put in
     * the map here; the generator is handed to a HistoryRequestMessage sent to the provider.
     * Removals and adds without history change the map immediately.
     */
    private void addStrategyGenerator(Layer1ApiUserMessageAddStrategyUpdateGenerator message) {
        bindGeneratedEvents(message);
        if (message.isAdd && message.shouldReceiveHistory) {
            provider.sendUserMessage(
                    new HistoryRequestMessage(
                            message.fullName,
                            message.shouldReceiveBackfilledData,
                            message.generator
                    )
            );
        } else {
            registerStrategyGenerator(message.fullName, message.isAdd, message.generator);
        }
    }

    /**
     * Formats position values. If the instrument's size multiplier is not 1, the tooltip divides
     * by it and shows up to 8 fraction digits; for example, multiplier 10 and x 25 give "2.5".
     * Otherwise x is rounded to a whole number, so 2.6 shows "3". The alias must already be in
     * instrumentInfos.
     */
    public ValuesFormatter valuesFormatter = new ValuesFormatter() {

        private DecimalFormat fractionFormat = new DecimalFormat();

        public String formatTooltip(double x, double value, double coordinateX, int coordinateY) {
            return "" + Math.round(x);
        }

        public String formatWidget(double value) {
            return "" + Math.round(value);
        }

        @Override
        public String formatTooltip(String alias, double x, double value, double coordinateX, int coordinateY) {
            double multiplier = instrumentInfos.get(alias).sizeMultiplier;
            if (multiplier != 1) {
                // Set on each call before formatting, so the fractional tooltip always allows up
                // to 8 digits.
                fractionFormat.setMaximumFractionDigits(8);
                return fractionFormat.format(x / multiplier);
            } else {
                return formatTooltip(x, value, coordinateX, coordinateY);
            }
        }
    };

    /**
     * Formats P&L values: the widget shows one decimal and the plain tooltip two, so 3.14159 shows
     * "3.1" and "3.14". A size multiplier other than 1 uses the same division path as the position
     * formatter.
     */
    public ValuesFormatter pnlFormatter = new ValuesFormatter() {

        private DecimalFormat widgetFormat = new DecimalFormat("0.0");
        private DecimalFormat tooltipFormat = new DecimalFormat("0.00");
        private DecimalFormat fractionFormat = new DecimalFormat();

        public String formatWidget(double value) {
            return widgetFormat.format(value);
        }

        public String formatTooltip(double x, double value, double coordinateX, int coordinateY) {
            return tooltipFormat.format(x);
        }

        @Override
        public String formatTooltip(String alias, double x, double value, double coordinateX, int coordinateY) {
            double multiplier = instrumentInfos.get(alias).sizeMultiplier;
            if (multiplier != 1) {
                fractionFormat.setMaximumFractionDigits(8);
                return fractionFormat.format(x / multiplier);
            } else {
                return formatTooltip(x, value, coordinateX, coordinateY);
            }
        }
    };

    @Override
    public void accept(Object eventObject) {
        dispatchGeneratedEvent((AliasedEvent) eventObject);
    }
}
