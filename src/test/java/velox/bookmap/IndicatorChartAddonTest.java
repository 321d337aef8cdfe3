/*
 * Loads add-on jars, compiled during the test from source strings, into the shared live window and
 * checks what reaches the CLZ6 chart. Setup subscribes CLZ6, whose chart is read through its
 * BookmapGlPanel, and ESZ6. The tests then poll the chart's customIndicators and indicatorStorage
 * maps, its framebuffer pixels and the indicator colours dialog to see lines arrive and leave. One
 * add-on's source is cut from the project's README.md, so that example is tested too. A third test
 * drives IndicatorCalculationManager on its own, with a proxy clock and an EventSource holding one
 * order update and one execution.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.config.beans.strategy.EntryPoint;
import velox.gui.colors.ColorsConfigItem;

/**
 * An add-on's indicator line, built in the test, reaches the chart of the live window built as Main
 * builds it (the license flags are set by the test) and is fed by the generated trades; unloading
 * the add-on takes the line off the chart and its colour out of the indicator colours dialog.
 */
class IndicatorChartAddonTest {

    /**
     * The add-on registers its indicator when the layers chain is created for its own class. For
     * history it answers every requested interval, intervalsNumber + 1 of them, with NaN, and
     * online it feeds each trade's price to the line. Its limits pad the seen range by 1, or use 0
     * to 1 before any value. Its two anonymous classes, the colour scheme and the online
     * calculator, compile in that order to $1 and $2, which is why both are listed when the jar is
     * built.
     */
    static final String ADDON = """
            package testaddon;

            import java.util.function.Consumer;
            import velox.api.layer1.*;
            import velox.api.layer1.annotations.*;
            import velox.api.layer1.common.ListenableHelper;
            import velox.api.layer1.data.TradeInfo;
            import velox.api.layer1.layers.strategies.interfaces.*;
            import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
            import velox.api.layer1.messages.indicators.*;

            @Layer1Attachable
            @Layer1StrategyName("Trade line")
            public class TradeLineAddon extends Layer1ApiAdapter implements Layer1ApiFinishable, OnlineCalculatable {
                private final Layer1ApiProvider provider;

                public TradeLineAddon(Layer1ApiProvider provider) {
                    this.provider = provider;
                    ListenableHelper.addListeners(provider, this);
                }

                @Override
                public void onUserMessage(Object data) {
                    if (data instanceof UserMessageLayersChainCreatedTargeted
                            && ((UserMessageLayersChainCreatedTargeted) data).targetClass == getClass()) {
                        // The long form, which also gives the tooltip colour an indicator needs to
                        // list its colours in the colour settings.
                        provider.sendUserMessage(new Layer1ApiUserMessageModifyIndicator(getClass(), "Trade line", true,
                                new IndicatorColorScheme() {
                                    public ColorDescription[] getColors() {
                                        return new ColorDescription[] {
                                                new ColorDescription(getClass(), "Trade line", java.awt.Color.ORANGE, true) };
                                    }
                                    public ColorIntervalResponse getColorIntervalsList(double from, double to) {
                                        return new ColorIntervalResponse(new String[] { "Trade line" }, new double[] {});
                                    }
                                    public String getColorFor(Double value) {
                                        return "Trade line";
                                    }
                                }, null, null, java.awt.Color.WHITE, null,
                                new IndicatorDisplayLogic().setLimitsCalculator(
                                        (min, max) -> Double.isNaN(min) ? new LimitsResponse(0, 1) : new LimitsResponse(min - 1, max + 1)),
                                null, null, null, null, Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY, false, null, false,
                                this, null));
                    }
                }

                @Override
                public void calculateValuesInRange(String indicatorName, String alias, long t0, long intervalWidth,
                        int intervalsNumber, CalculatedResultListener listener) {
                    for (int i = 0; i <= intervalsNumber; i++) {
                        listener.provideResponse(Double.NaN);
                    }
                    listener.setCompleted();
                }

                @Override
                public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String alias,
                        long time, Consumer<Object> listener, InvalidateInterface invalidateInterface) {
                    return new OnlineValueCalculatorAdapter() {
                        @Override
                        public void onTrade(String tradeAlias, double price, int size, TradeInfo tradeInfo) {
                            listener.accept(price);
                        }
                    };
                }

                @Override
                public void finish() {
                }
            }
            """;

    /**
     * A static directory shared by all tests for the jars they build.
     */
    @TempDir
    static Path dir;

    /**
     * The CLZ6 chart, taken from the GL painter of the panel inside the instrument's listener.
     */
    static BookMapChart chart;

    @BeforeAll
    static void buildLiveWindow() throws Exception {
        LiveConnectionConnTest.buildLiveWindow();
        LiveConnectionConnTest.configureAndConnect(ProviderType.RANDOM, null);
        MultiplatformLiveChart source = LiveConnectionConnTest.source;
        LiveConnectionConnTest.await(() -> source.getConnectionStatuses().containsKey(ProviderType.RANDOM)
                && source.getConnectionStatuses().get(ProviderType.RANDOM).state == MultiplatformLiveChart.ConnectionState.CONNECTED);
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("CLZ6", "", "FUT@RANDOM")));
        // The listener must exist before the panel can be found inside it.
        LiveConnectionConnTest.await(() -> source.getInstrument("CLZ6") != null
                && source.getInstrument("CLZ6").getListener() != null);
        chart = LiveConnectionConnTest.find(source.getInstrument("CLZ6").getListener(), BookmapGlPanel.class, p -> true)
                .getGlPainter();
        // A second instrument, whose trades are handed to the chart's calculators too.
        SwingUtilities.invokeAndWait(() -> source.subscribe(new SubscribeInfo("ESZ6", "", "FUT@RANDOM")));
        // Setup finishes only once ESZ6 has had a trade.
        LiveConnectionConnTest.await(() -> source.getInstrument("ESZ6") != null && source.getInstrument("ESZ6").pnlData.lastVolume > 0);
    }

    @AfterAll
    static void closeWindows() throws Exception {
        LiveConnectionConnTest.closeWindows();
    }

    @Test
    void addonIndicatorLineReachesTheChartAndLeavesItWhenUnloaded() throws Exception {
        // The jar must list the add-on class and both of its anonymous classes.
        File jar = StrategyLoaderAddonTest.buildJar(dir, "trade-line", Map.of("TradeLineAddon", ADDON),
                "testaddon.TradeLineAddon", "testaddon.TradeLineAddon$1", "testaddon.TradeLineAddon$2");
        // The first entry point found in the jar; its mode chooses the loader.
        EntryPoint entryPoint = StrategyLoader.findEntryPoints(jar, null)[0];
        StrategyLoader loader = StrategyLoader.getInstance(entryPoint.mode);
        StrategyRunner runner = loader.loadStrategyFromEntryPoint(jar, entryPoint, true, false, false);
        // The indicator key is the add-on's class name, '#', then the indicator name.
        String name = "testaddon.TradeLineAddon#Trade line";

        // Registered with the chart, and the trades generated since reach its line there.
        awaitLineOnChart(name);
        // Its colour is listed in the colour settings' indicators dialog.
        LiveConnectionConnTest.await(() -> listsColour("Trade line"));

        loader.unloadStrategy(runner, true);
        // Off the chart, out of the indicator storage the chart rebuilds next, and out of the
        // indicators dialog.
        LiveConnectionConnTest.await(() -> !chart.customIndicators.containsKey(name)
                && !chart.indicatorStorage.indicators.containsKey(name) && !listsColour("Trade line"));
    }

    @Test
    void readmeAddonDrawsItsLineAndAnIndicatorWithoutGraphIsRemovedAsItWasAdded() throws Exception {
        // An indicator without a graph type is not put on the chart; removing it leaves the chart as is.
        File noGraph = StrategyLoaderAddonTest.buildJar(dir, "no-graph", Map.of("LastTradeAddon", StrategyLoaderAddonTest.ADDON),
                "testaddon.LastTradeAddon");
        EntryPoint noGraphEntry = StrategyLoader.findEntryPoints(noGraph, null)[0];
        StrategyLoader loader = StrategyLoader.getInstance(noGraphEntry.mode);
        StrategyRunner noGraphRunner = loader.loadStrategyFromEntryPoint(noGraph, noGraphEntry, true, false, false);

        // Read relative to the working directory. The add-on source is the text of the first java
        // code block, from after its opening fence to the next fence.
        String readme = Files.readString(Path.of("README.md"));
        int start = readme.indexOf("```java\n") + "```java\n".length();
        File jar = StrategyLoaderAddonTest.buildJar(dir, "last-trade", Map.of("LastTrade", readme.substring(start,
                readme.indexOf("```", start))), "example.LastTrade", "example.LastTrade$1", "example.LastTrade$2");
        EntryPoint entryPoint = StrategyLoader.findEntryPoints(jar, null)[0];
        StrategyRunner runner = loader.loadStrategyFromEntryPoint(jar, entryPoint, true, false, false);
        String name = "example.LastTrade#Last trade";
        awaitLineOnChart(name);
        // Drawn in its colour at the chart instrument's trade price, whose trades alone it takes.
        InstrumentTracker instrument = LiveConnectionConnTest.source.getInstrument("CLZ6");
        // Waits until some chart row within two ticks of CLZ6's last price has more than 200
        // orange pixels.
        LiveConnectionConnTest.await(() -> orangePixelsAt(instrument.pnlData.lastPrice) > 200);
        IndicatorData data = chart.indicatorStorage.indicators.get(name);
        // The values up to pointer are copied while holding data.lock. Each value is in ticks, so
        // 10000 ticks at a tick size of 0.01 is 100.00, and that must be within 5 of CLZ6's last
        // price; ESZ6's prices would fall outside.
        synchronized (data.lock) {
            for (double value : Arrays.copyOf(data.display.values, data.display.pointer + 1)) {
                assertTrue(Double.isNaN(value) || Math.abs(value * instrument.tickSize - instrument.pnlData.lastPrice) < 5, value + " ticks");
            }
        }

        loader.unloadStrategy(noGraphRunner, true);
        loader.unloadStrategy(runner, true);
        // With both unloaded, no orange may remain near the price.
        LiveConnectionConnTest.await(() -> orangePixelsAt(instrument.pnlData.lastPrice) == 0);
    }

    @Test
    void anAdapterStartedAfterARewindGetsTheOrderUpdatesAndExecutionsAsSuch() throws Exception {
        // Twenty seconds, in nanoseconds.
        long now = 20_000_000_000L;
        EventSource tree = new EventSource(new EventSource.Listener() {}, null, true);
        OrderInfoUpdate update = new OrderInfoUpdate("CLZ6", "7", true, OrderType.LMT, "c7", false, 0, false, 1, true,
                Double.NaN, false, OrderDuration.GTC, false, OrderStatus.WORKING, true, 100.0, true, Double.NaN, false,
                false, false, 5L, true);
        ExecutionInfo execution = new ExecutionInfo("7", 1, 100.0, "e7", now);
        // The update and then the execution are stored for CLZ6 at now, before the manager exists.
        tree.addEvent("CLZ6", new OrderUpdatedEvent(now, update, "CLZ6"), true);
        tree.addEvent("CLZ6", new OrderExecutedEvent(now, execution, "CLZ6"), true);
        // The proxy answers getCurrentTime with now and returns null for every other method.
        BookmapApi clock = (BookmapApi) Proxy.newProxyInstance(BookmapApi.class.getClassLoader(),
                new Class<?>[] { BookmapApi.class }, (p, m, a) -> "getCurrentTime".equals(m.getName()) ? now : null);
        IndicatorCalculationManager manager = new IndicatorCalculationManager(clock, "CLZ6", tree, type -> true);
        List<Object> heard = new ArrayList<>();
        manager.addIndicator(Layer1ApiUserMessageModifyIndicator.builder(getClass(), "Orders").setOnlineCalculatable(
                new OnlineCalculatable() {
                    public void calculateValuesInRange(String indicatorName, String alias, long t0, long intervalWidth,
                            int intervalsNumber, CalculatedResultListener listener) {
                        listener.setCompleted();
                    }

                    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String alias,
                            long time, Consumer<Object> listener, InvalidateInterface invalidateInterface) {
                        return new OnlineValueCalculatorAdapter() {
                            public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
                                heard.add(orderInfoUpdate);
                            }

                            public void onOrderExecuted(ExecutionInfo executionInfo) {
                                heard.add(executionInfo);
                            }

                            public void onUserMessage(Object data) {
                                heard.add("message");
                            }
                        };
                    }
                }).build());
        manager.calcExecutor.submit(() -> {}).get();
        manager.startRewind();
        // A replayed feed's update, stamped with its time, as the order loaders give it.
        OrderUpdateEvent replayed = new OrderUpdateEvent(update, now);
        // Arrives during the rewind, before the chart model is set.
        manager.onOrderUpdated(replayed);
        manager.setChartModel(new PnlIndicatorManager(new ModelRequest(now - 1000, 100, now, 10, true, Map.of()),
                Map.of(), null), now - 1000, 100, 10, now, true);
        // The adapter list is read under syncLock until a calculator has been created.
        LiveConnectionConnTest.await(() -> {
            synchronized (manager.syncLock) {
                return !manager.adapters.isEmpty();
            }
        });
        // The stored update and execution come first, in stored order, then the update received
        // during the rewind. List equality also means onUserMessage added nothing.
        assertEquals(List.of(update, execution, replayed), heard);
        manager.shutdownExecutors();
    }

    /** The most pixels of the README add-on's colour in one chart row within two ticks of the price. */
    static int orangePixelsAt(double price) {
        BufferedImage image = chart.getPanel().getFramebufferImage();
        int most = 0;
        // Only rows inside both the image and the heatmap are scanned. Each row's price is read at
        // x 10 and kept if it is within two ticks of the given price.
        for (int y = 0; y < Math.min(image.getHeight(), chart.getHeatmapHeight()); y++) {
            if (Math.abs(chart.getPriceAt(new Point(10, y)) - price) <= 2 * chart.getModel().tickSize) {
                int count = 0;
                for (int x = 0; x < image.getWidth(); x++) {
                    // Counts exact matches with opaque Color.ORANGE only.
                    count += image.getRGB(x, y) == Color.ORANGE.getRGB() ? 1 : 0;
                }
                most = Math.max(most, count);
            }
        }
        return most;
    }

    static void awaitLineOnChart(String name) throws Exception {
        // Needs the key in customIndicators and in a non-null indicatorStorage, plus a positive
        // display value, which the line gets once a trade price reaches it.
        LiveConnectionConnTest.await(() -> chart.customIndicators.containsKey(name) && chart.indicatorStorage != null
                && chart.indicatorStorage.indicators.containsKey(name)
                && Arrays.stream(chart.indicatorStorage.indicators.get(name).display.values).anyMatch(v -> v > 0));
    }

    /** Whether the main window's indicator colours dialog has an item of the given colour. */
    static boolean listsColour(String colour) {
        for (Window w : Window.getWindows()) {
            // Any open IndicatorColorsDialog counts if one of its items is labelled with the given
            // text.
            if (w instanceof IndicatorColorsDialog && LiveConnectionConnTest.find((IndicatorColorsDialog) w,
                    ColorsConfigItem.class, i -> colour.equals(i.getLabel().getText())) != null) {
                return true;
            }
        }
        return false;
    }
}
