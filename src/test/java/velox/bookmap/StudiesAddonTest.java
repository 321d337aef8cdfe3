/*
 * Loads the program's own CVD study into a chain built over StrategyLoaderAddonTest's Root,
 * through the INJECT_UPPER loader, and unloads it again. The test checks the runner's name and
 * strategy type, then sends one trade while the study is in the chain and one after it is removed;
 * both must reach a listener at the top, in order.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiCvdIndicator;
import velox.bookmap.StrategyLoader.LoaderMode;
import velox.config.beans.strategy.EntryPoint;
import velox.config.beans.strategy.EntryPointMode;

/**
 * A built-in study of the program's own classes goes into the running chain by the inject path,
 * as the strategies config names it, and comes out again.
 */
class StudiesAddonTest {

    @BeforeAll
    static void settings() {
        // Installs the same in-memory settings store, tolerating one already made by another test
        // class.
        StrategyLoaderAddonTest.settingsInMemory();
    }

    @Test
    void builtInStudyIsInjectedIntoTheChainAndTakenOutOnUnload() throws Exception {
        StrategyLoaderAddonTest.Root root = new StrategyLoaderAddonTest.Root();
        Layer1ApiProvider top = ApiChainFactory.getInstance().createChain(root, LoaderMode.UPPER);
        List<String> reachedTop = new ArrayList<>();
        ListenableHelper.addListeners(top, new Layer1ApiAdapter() {
            @Override
            public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
                reachedTop.add(alias + " " + price);
            }
        });

        StrategyLoader loader = StrategyLoader.getInstance(EntryPointMode.INJECT_UPPER);
        // No jar is passed because the study's class is already on the program's classpath; the
        // entry point is built by hand from its class name.
        StrategyRunner runner = loader.loadStrategyFromEntryPoint(null, new EntryPoint("",
                Layer1ApiCvdIndicator.class.getName(), EntryPointMode.INJECT_UPPER, false), true, false, false);
        assertEquals("CVD", runner.name);
        assertInstanceOf(Layer1ApiCvdIndicator.class, runner.strategy);

        TradeInfo trade = new TradeInfo(false, true, true, true, null, null);
        root.onTrade("ES", 10, 1, trade);
        loader.unloadStrategy(runner, true);
        // A trade after unload still has to reach the top, so removing the study leaves the chain
        // joined.
        root.onTrade("ES", 11, 1, trade);
        assertEquals(List.of("ES 10.0", "ES 11.0"), reachedTop);
    }
}
