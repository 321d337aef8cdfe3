/*
 * Runs a saved add-on through the life cycle of StrategiesDialog, with helpers from
 * StrategyLoaderAddonTest: a jar holding LastTradeAddon is built, recorded as a saved strategy,
 * and an API chain is created over a recording Root with the instrument ES added. The dialog is
 * then built with a proxy host that records the alert handlers handed to it. Trades pushed into
 * root are checked against root.sent before connecting, after changeState(CONNECTED) and after the
 * add-on is disabled, and the saved entry is then read back.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.bookmap.StrategiesDialog.StrategyState;
import velox.bookmap.StrategyLoader.LoaderMode;
import velox.config.beans.strategy.EntryPoint;
import velox.config.beans.strategy.StrategiesSettings;
import velox.config.beans.strategy.StrategyInfo;

/**
 * The add-ons dialog loads a saved add-on on start, runs it once connected, and stops it when its
 * checkbox is cleared.
 */
class StrategiesDialogAddonTest {

    /**
     * Static so that the static helpers and the single jar can use it; JUnit creates it once for
     * the whole class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void settings() {
        StrategyLoaderAddonTest.settingsInMemory();
        // Main loads the (new) workspace on start, before any add-on dialog exists.
        SettingsManager.getInstance().loadWorkspace(null, null, false);
        // A static field keeps its value for the rest of this JVM, including later test classes.
        FeatureFlags.allowStrategiesV2 = true;
    }

    @Test
    void savedAddonIsAutoLoadedRunsWhenConnectedAndStopsWhenDisabled() throws Exception {
        File jar = StrategyLoaderAddonTest.buildJar(dir, "auto", Map.of("LastTradeAddon", StrategyLoaderAddonTest.ADDON),
                "testaddon.LastTradeAddon");
        // The first entry point found in the jar; indexing fails if none are found.
        EntryPoint entryPoint = StrategyLoader.findEntryPoints(jar, null)[0];
        StrategiesSettings settings = new StrategiesSettings();
        // The class name is the key that setStrategyEnabled uses below and that the final check
        // reads back.
        settings.getStrategiesMap().put(entryPoint.className,
                new StrategyInfo(jar.getAbsoluteFile(), entryPoint, true, false, true, true));

        StrategyLoaderAddonTest.Root root = new StrategyLoaderAddonTest.Root();
        ApiChainFactory.getInstance().createChain(root, LoaderMode.UPPER);
        root.onInstrumentAdded("ES", new InstrumentInfo("ES", "CME", "FUT", 0.25, 1, "ES", false));
        TradeInfo trade = new TradeInfo(false, true, true, true, null, null);

        // The window's host, as AlertModule passes it, takes the built-in studies (they load detached).
        List<String> handedToHost = new ArrayList<>();
        // Each argument passed to setAlertHandler is recorded by its toString; every other method
        // does nothing and returns false or null.
        BookmapApi host = (BookmapApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BookmapApi.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setAlertHandler")) {
                        handedToHost.add(args[0].toString());
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        StrategiesDialog dialog = new StrategiesDialog(host, null, null, settings);
        assertTrue(handedToHost.contains("CVD"), handedToHost.toString());
        // Loaded, but not in the chain before the connection.
        root.onTrade("ES", 1, 1, trade);
        // root.sent stays empty: the trade before connecting reaches nothing that records.
        assertTrue(root.sent.isEmpty());

        dialog.changeState(StrategyState.CONNECTED, false);
        // ES was added before connecting, yet "added ES" shows up only now, as the first entry.
        assertEquals(List.of("added ES"), root.sent);
        root.onTrade("ES", 2, 1, trade);
        // A trade at price 2 is recorded as "trade ES 2.0", the last entry.
        assertEquals("trade ES 2.0", root.sent.get(root.sent.size() - 1));

        dialog.setStrategyEnabled(entryPoint.className, false);
        // Disabling ends the add-on, which leaves "finished" as the last entry.
        assertEquals("finished", root.sent.get(root.sent.size() - 1));
        int count = root.sent.size();
        root.onTrade("ES", 3, 1, trade);
        // The size is unchanged, so the trade at price 3 reached nothing that records.
        assertEquals(count, root.sent.size());
        // Still saved for the next start, now as not enabled.
        assertEquals(false, settings.getStrategiesMap().get(entryPoint.className).wasEnabled);
        dialog.dispose();
    }
}
