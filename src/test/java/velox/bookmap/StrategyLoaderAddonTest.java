/*
 * Compiles small add-on sources at test time with the system Java compiler, packs the chosen
 * classes into jars, and runs them through StrategyLoader and the chain ApiChainFactory builds
 * over a Root layer that records what is sent down. The first test follows one add-on from
 * discovery through loading, data delivery, unload and reload. The second checks that an add-on
 * throwing from onTrade still lets trades reach the top of the chain and keeps its error on the
 * runner. The third covers a jar with no entry point, one whose interface is absent, and a class
 * without finish. Settings live in an in-memory map installed once before all tests, which
 * StudiesAddonTest reuses.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.bookmap.StrategyLoader.LoaderMode;
import velox.config.beans.strategy.EntryPoint;
import velox.config.beans.strategy.EntryPointMode;
import velox.embedded.SettingsStorage;

/**
 * An add-on jar, built here from source against the program's layer1 API, goes through the
 * program's own loader and strategy chain.
 */
class StrategyLoaderAddonTest {

    /** The add-on: tells what it hears by messages sent down, and adds one indicator. */
    static final String ADDON = """
            package testaddon;

            import velox.api.layer1.*;
            import velox.api.layer1.annotations.*;
            import velox.api.layer1.common.ListenableHelper;
            import velox.api.layer1.data.*;
            import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
            import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

            @Layer1Attachable
            @Layer1StrategyName("Last trade")
            public class LastTradeAddon extends Layer1ApiAdapter implements Layer1ApiFinishable {
                private final Layer1ApiProvider provider;

                public LastTradeAddon(Layer1ApiProvider provider) {
                    this.provider = provider;
                    ListenableHelper.addListeners(provider, this);
                }

                @Override
                public void onInstrumentAdded(String alias, InstrumentInfo info) {
                    provider.sendUserMessage("added " + alias);
                }

                @Override
                public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
                    provider.sendUserMessage("trade " + alias + " " + price);
                }

                @Override
                public void onUserMessage(Object data) {
                    if (data instanceof UserMessageLayersChainCreatedTargeted
                            && ((UserMessageLayersChainCreatedTargeted) data).targetClass == getClass()) {
                        provider.sendUserMessage(Layer1ApiUserMessageModifyIndicator
                                .builder(getClass(), "Last trade").setIsAdd(true).build());
                    }
                }

                @Override
                public void finish() {
                    provider.sendUserMessage("finished");
                }
            }
            """;

    /**
     * Static, so every test of the class shares one directory; buildJar keys its source and class
     * folders and the jar by jarName, so each test passes its own names.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void settingsInMemory() {
        // Backs the storage below: what the program saves during the run is read back from here,
        // and a key never saved gives null from HashMap.get.
        Map<String, byte[]> stored = new HashMap<>();
        try {
            // This method can run more than once per JVM, since StudiesAddonTest calls it too; the
            // catch treats IllegalStateException as a sign that the settings manager is already
            // set up, and whatever storage was installed first stays.
            SettingsManager.init(new SettingsStorage() {
                @Override
                public void saveSettings(String key, byte[] data) {
                    stored.put(key, data);
                }

                @Override
                public byte[] loadSettings(String key) {
                    return stored.get(key);
                }
            });
        } catch (IllegalStateException alreadyInitialized) {
            // another test of this run made the settings manager first
        }
    }

    /** Stands for the connection under the chain: takes what is sent down, emits what the test gives it. */
    static class Root extends AdapterLayer {
        /**
         * Every message the chain sends down to the connection, in arrival order; the tests mostly
         * read its last entry.
         */
        final List<Object> sent = new ArrayList<>();

        Root() {
            // Messages sent down stop in the override below instead of going on to the
            // NoOpProvider.
            super(new NoOpProvider());
        }

        @Override
        public Object sendUserMessage(Object data) {
            sent.add(data);
            // The sender gets null back for every message.
            return null;
        }
    }

    /**
     * Compiles the given sources against the program's classes and packs the classes whose name
     * is listed into a jar in dir.
     */
    static File buildJar(Path dir, String jarName, Map<String, String> sources, String... packed) throws IOException {
        Path src = Files.createDirectories(dir.resolve(jarName + "-src"));
        Path out = Files.createDirectories(dir.resolve(jarName + "-classes"));
        // The classpath is the jar or folder holding Layer1ApiProvider, so the add-on compiles
        // against the program's own API classes.
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-classpath",
                new File(Layer1ApiProvider.class.getProtectionDomain().getCodeSource().getLocation().getPath())
                        .toString()));
        // Each key becomes the file name key + ".java", so it must match the public class it
        // holds, as javac requires.
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = src.resolve(source.getKey() + ".java");
            Files.writeString(file, source.getValue());
            args.add(file.toString());
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // run gives 0 only when compilation succeeded; the null streams make javac use the
        // standard ones.
        assertEquals(0, compiler.run(null, null, null, args.toArray(new String[0])));

        File jar = dir.resolve(jarName + ".jar").toFile();
        try (JarOutputStream jarOut = new JarOutputStream(Files.newOutputStream(jar.toPath()));
                Stream<Path> classes = Files.walk(out)) {
            for (Path c : classes.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Jar entry names need '/' as separator on every platform.
                String entry = out.relativize(c).toString().replace(File.separatorChar, '/');
                // Turns the entry into a class name, e.g. "testaddon/LastTradeAddon.class" to
                // "testaddon.LastTradeAddon"; only listed classes are packed, which is how the
                // compiled NewerApi is left out of its jar.
                if (List.of(packed).contains(entry.replace('/', '.').replace(".class", ""))) {
                    jarOut.putNextEntry(new JarEntry(entry));
                    Files.copy(c, jarOut);
                    jarOut.closeEntry();
                }
            }
        }
        // The jar is already closed by the try-with-resources, so it can be read at once.
        return jar;
    }

    @Test
    void addonIsFoundLoadedReceivesDataAndStopsWhenDisabled() throws Exception {
        File jar = buildJar(dir, "last-trade", Map.of("LastTradeAddon", ADDON), "testaddon.LastTradeAddon");

        // The add-on has one class annotated with @Layer1StrategyName("Last trade") and
        // @Layer1Attachable; the asserts expect exactly one entry point carrying that name and the
        // ATTACH mode.
        EntryPoint[] entryPoints = StrategyLoader.findEntryPoints(jar, null);
        assertEquals(1, entryPoints.length);
        assertEquals("Last trade", entryPoints[0].strategyName);
        assertEquals(EntryPointMode.ATTACH, entryPoints[0].mode);

        Root root = new Root();
        Layer1ApiProvider top = ApiChainFactory.getInstance().createChain(root, LoaderMode.UPPER);
        List<Object> reachedTop = new ArrayList<>();
        // Records every user message that travels up through the whole chain to its top.
        ListenableHelper.addListeners(top, new Layer1ApiAdapter() {
            @Override
            public void onUserMessage(Object data) {
                reachedTop.add(data);
            }
        });
        // The instrument is added before the add-on exists, so the "added ES" asserted later can
        // only come from a replay when it loads.
        root.onInstrumentAdded("ES", new InstrumentInfo("ES", "CME", "FUT", 0.25, 1, "ES", false));

        StrategyLoader loader = StrategyLoader.getInstance(entryPoints[0].mode);
        StrategyRunner runner = loader.loadStrategyFromEntryPoint(jar, entryPoints[0], true, false, false);
        assertEquals("Last trade", runner.name);
        // The add-on class comes through a StrategyClassLoader rather than the test's own class
        // loader.
        assertInstanceOf(StrategyClassLoader.class, runner.loader);

        // The instrument that was there before the add-on came is replayed to it, and its
        // indicator goes up to where the program's charts take indicators from.
        assertEquals(List.of("added ES"), root.sent);
        // orElseThrow fails the test when no indicator message reached the top.
        Layer1ApiUserMessageModifyIndicator indicator = reachedTop.stream()
                .filter(Layer1ApiUserMessageModifyIndicator.class::isInstance)
                .map(Layer1ApiUserMessageModifyIndicator.class::cast).findFirst().orElseThrow();
        assertTrue(indicator.isAdd);
        assertEquals("Last trade", indicator.userName);
        // The add-on builds the message with builder(getClass(), ...), so the owner is its own
        // class name.
        assertEquals("testaddon.LastTradeAddon", indicator.ownerClassName);

        // A failure in the program's own code is not the add-on's, though the add-on uses that class too.
        NullPointerException programError = assertThrows(NullPointerException.class,
                () -> ListenableHelper.addListeners(null, new Layer1ApiAdapter() {}));
        // The NullPointerException comes from ListenableHelper called by the test itself;
        // handleException must return false for it even though the add-on also calls that class.
        assertFalse(ClassTransformers.getInstance().handleException(programError));

        TradeInfo trade = new TradeInfo(false, true, true, true, null, null);
        root.onTrade("ES", 4500.25, 1, trade);
        // 4500.25 joined to a string prints as "4500.25", so the last message down is the add-on's
        // reply to this trade.
        assertEquals("trade ES 4500.25", root.sent.get(root.sent.size() - 1));

        // Unloading calls the add-on's finish, so "finished" becomes the last message sent down.
        loader.unloadStrategy(runner, true);
        assertEquals("finished", root.sent.get(root.sent.size() - 1));
        int count = root.sent.size();
        // After unload a trade must add nothing to sent: the size taken just before stays the
        // same.
        root.onTrade("ES", 4501, 1, trade);
        assertEquals(count, root.sent.size());

        // Loading the same file again after the removal works: nothing of the first load is left.
        StrategyRunner again = loader.loadStrategyFromEntryPoint(jar, entryPoints[0], true, false, false);
        root.onTrade("ES", 4502, 1, trade);
        // The int literal 4502 reaches onTrade as the double 4502.0, which is why the text ends in
        // ".0".
        assertEquals("trade ES 4502.0", root.sent.get(root.sent.size() - 1));
        // Unloading the second runner too keeps it from staying in the chain after the test.
        loader.unloadStrategy(again, true);
    }

    @Test
    void failingAddonIsCutOffWithoutStoppingTheData() throws Exception {
        // This add-on throws from every onTrade; its finish does nothing.
        File jar = buildJar(dir, "failing", Map.of("FailingAddon", """
                package testaddon;
                @velox.api.layer1.annotations.Layer1Attachable
                public class FailingAddon extends velox.api.layer1.Layer1ApiAdapter
                        implements velox.api.layer1.Layer1ApiFinishable {
                    public FailingAddon(velox.api.layer1.Layer1ApiProvider p) {
                        velox.api.layer1.common.ListenableHelper.addListeners(p, this);
                    }
                    @Override
                    public void onTrade(String alias, double price, int size, velox.api.layer1.data.TradeInfo t) {
                        throw new IllegalStateException("broken add-on");
                    }
                    public void finish() {
                    }
                }
                """), "testaddon.FailingAddon");
        Root root = new Root();
        Layer1ApiProvider top = ApiChainFactory.getInstance().createChain(root, LoaderMode.UPPER);
        List<String> reachedTop = new ArrayList<>();
        ListenableHelper.addListeners(top, new Layer1ApiAdapter() {
            @Override
            public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
                reachedTop.add(alias + " " + price);
            }
        });
        // A loader for ATTACH, the mode the jar's annotation gives its entry point.
        StrategyLoader loader = StrategyLoader.getInstance(EntryPointMode.ATTACH);
        StrategyRunner runner = loader.loadStrategyFromEntryPoint(jar, StrategyLoader.findEntryPoints(jar, null)[0],
                true, false, false);

        root.onTrade("ES", 10, 1, new TradeInfo(false, true, true, true, null, null));
        // An empty task run with invokeAndWait returns only after the Swing event thread has
        // handled what was queued before it, so work posted there when the add-on failed is done
        // before the asserts.
        SwingUtilities.invokeAndWait(() -> {
        });
        // The trade reached the top exactly once although the add-on beneath it threw.
        assertEquals(List.of("ES 10.0"), reachedTop);
        // The runner keeps the exception the add-on threw.
        assertEquals("broken add-on", runner.error.getMessage());
        loader.unloadStrategy(runner, true);
    }

    @Test
    void loaderRefusesJarsItCannotRun() throws Exception {
        // No class of this jar is an entry point.
        File plain = buildJar(dir, "plain", Map.of("Helper", "package testaddon; public class Helper {}"),
                "testaddon.Helper");
        // Helper carries no entry point annotation, so none is found.
        assertEquals(0, StrategyLoader.findEntryPoints(plain, null).length);

        // Built for a newer API: the interface it implements is not in this program.
        File newer = buildJar(dir, "newer-api", Map.of(
                "NewerApi", "package velox.api.layer1; public interface NewerApi {}",
                "NewerAddon", "package testaddon; @velox.api.layer1.annotations.Layer1Attachable "
                        + "public class NewerAddon implements velox.api.layer1.NewerApi, velox.api.layer1.Layer1ApiFinishable {"
                        + " public NewerAddon(velox.api.layer1.Layer1ApiProvider p) {} public void finish() {} }"),
                "testaddon.NewerAddon");
        // NewerApi was compiled but not packed, so NewerAddon's interface is nowhere at runtime
        // and no entry point is reported.
        assertEquals(0, StrategyLoader.findEntryPoints(newer, null).length);
        StrategyLoader loader = StrategyLoader.getInstance(EntryPointMode.ATTACH);
        // This test builds no chain with ApiChainFactory; the loader is given a fresh Root here.
        loader.initLayers(new Root());
        // The entry point is made by hand because discovery gave none; loading fails with a
        // WrappedException whose cause is the NoClassDefFoundError for the absent interface.
        WrappedException e = assertThrows(WrappedException.class, () -> loader.loadStrategyFromEntryPoint(newer,
                new EntryPoint("", "testaddon.NewerAddon", EntryPointMode.ATTACH, false), true, false, false));
        assertInstanceOf(NoClassDefFoundError.class, e.getCause());

        // An entry point that cannot be finished is not taken.
        File unfinishable = buildJar(dir, "unfinishable", Map.of("Unfinishable",
                "package testaddon; @velox.api.layer1.annotations.Layer1Attachable public class Unfinishable {"
                        + " public Unfinishable(velox.api.layer1.Layer1ApiProvider p) {} }"),
                "testaddon.Unfinishable");
        // The annotation alone is enough to be found as an entry point.
        EntryPoint[] entryPoints = StrategyLoader.findEntryPoints(unfinishable, null);
        assertEquals(1, entryPoints.length);
        // Unfinishable does not implement Layer1ApiFinishable, and loading it throws
        // StrategyLoadException.
        assertThrows(StrategyLoadException.class,
                () -> loader.loadStrategyFromEntryPoint(unfinishable, entryPoints[0], true, false, false));
    }
}
