/*
 * Loads indicator and strategy classes from jar files or class directories and wires their
 * instances into a stack of providers above a data gateway. There are two shared loaders, one per
 * LoaderMode, and each is chosen from an entry point's mode. initLayers must run first: it builds
 * the bottom LayerChain and the two AdapterLayer ends of the layers list. findEntryPoints scans a
 * file for annotated classes. loadStrategy and createAndLoadStrategy prepare a class loader and
 * then call addStrategyToLayers, which either injects a wrapper, strategy and interceptor group
 * into layers or attaches an adapter to the chain. unloadFromFile undoes that wiring, and
 * verifyLayers then checks the resulting group layout.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiAdvancedGeneratorCreator;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiDisableOnLoad;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1ChartControlVisbility;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.annotations.Layer1TradingStrategy;
import velox.api.layer1.annotations.Layer1UpstreamDataEditor;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;
import velox.api.layer1.layers.strategies.interfaces.Layer1StrategyAddInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;
import velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.api.layer1.simplified.SimplifiedL1ApiLoader;
import velox.common.Utils;
import velox.config.beans.JarEntryPointsCache;
import velox.config.beans.strategy.EntryPoint;
import velox.config.beans.strategy.EntryPointMode;

/**
 * The load and unload entry points synchronize on this object, and any change to the layers list
 * also synchronizes on the list itself, so verifyLayers and the placement logic see a consistent
 * list.
 */
public class StrategyLoader {

    /**
     * getInstance maps EntryPointMode.INJECT_LOWER to LOWER and every other mode, ATTACH included,
     * to UPPER. In LOWER mode each injected group carries an extra LayerChain on top.
     */
    public enum LoaderMode {
        LOWER, UPPER
    }

    private final LoaderMode mode;

    /**
     * Holds only strategies that were actually injected or attached. Strategies instantiated on
     * defaultProvider are never added here. The list drives duplicate detection, counting strategy
     * layers for topLimit placement, and checking strategy slots in verifyLayers.
     */
    private ArrayList<StrategyRunner> loadedStrategies = new ArrayList<>();

    /**
     * One loader per LoaderMode. Both are created in the static block, so a lookup by a non-null
     * mode always finds an entry.
     */
    private static Map<LoaderMode, StrategyLoader> instances = new HashMap<>();

    static {
        instances.put(LoaderMode.LOWER, new StrategyLoader(LoaderMode.LOWER));
        instances.put(LoaderMode.UPPER, new StrategyLoader(LoaderMode.UPPER));
    }

    /**
     * Bottom chain built over the gateway in initLayers. Every rewiring of adapters, every
     * listener registration and every replay after a load is run through its execute, and all load
     * and unload notifications go through it.
     */
    private LayerChain layerChain;

    /**
     * Adapters of ATTACH strategies, kept so unloadFromFile can dispose the right one. These
     * adapters are never part of layers.
     */
    private Map<StrategyRunner, AdapterLayer> attachedLayers = new HashMap<>();

    /**
     * Index 0 is the gateway side and the last index is the adapter returned by initLayers.
     * Injected groups sit between them in a fixed order: StrategyProviderAdapter, strategy
     * provider, StrategyInterceptor, and in LOWER mode a LayerChain.
     */
    private List<Layer1ApiProvider> layers = new ArrayList<>();

    /**
     * Lower side given to strategies that are constructed but not wired in, because
     * addToStrategies was false or startEnabled ended up false.
     */
    private Layer1ApiProvider defaultProvider = new NoOpProvider();

    /**
     * May be null. Every use checks for that first.
     */
    private StrategyStateListener strategyListener;

    public static StrategyLoader getInstance(EntryPointMode mode) {
        // A null mode is not INJECT_LOWER, so it also yields the UPPER loader.
        return getInstance((mode == EntryPointMode.INJECT_LOWER) ? LoaderMode.LOWER : LoaderMode.UPPER);
    }

    public static StrategyLoader getInstance(LoaderMode mode) {
        // Only a null LoaderMode misses the map; requireNonNull then throws NullPointerException.
        return Objects.requireNonNull(instances.get(mode));
    }

    public StrategyLoader(LoaderMode mode) {
        this.mode = mode;
    }

    public void setStrategyListener(StrategyStateListener strategyListener) {
        this.strategyListener = strategyListener;
    }

    /**
     * Rebuilds the empty stack as [uiLayer, ex]: uiLayer adapts the new LayerChain over the
     * gateway, and ex adapts uiLayer. Callers talk to ex, and placement later re-points ex onto
     * the topmost injected group.
     */
    public synchronized Layer1ApiProvider initLayers(Layer1ApiProvider gateway) {
        synchronized (layers) {
            // Clearing drops every earlier adapter, so the list again holds only the two end
            // adapters that verifyLayers expects at its first and last index.
            layers.clear();
            layerChain = new LayerChain(gateway);
            AdapterLayer uiLayer = new AdapterLayer(layerChain);
            layers.add(uiLayer);

            Layer1ApiProvider ex = new AdapterLayer(uiLayer);
            layers.add(ex);

            return ex;
        }
    }

    /**
     * Uses jar cache.
     */
    public static EntryPoint[] findEntryPoints(File file, Class<? extends Annotation> requiredMarker)
            throws FileNotFoundException, IOException, ClassNotFoundException {
        // Results are cached by the SHA-512 of a regular file together with the marker.
        // Directories are hashed by nothing and are rescanned on every call.
        JarEntryPointsCache entryPointsCache = SettingsManager.getInstance().getGeneralSettings()
                .getJarEntryPointsCache();

        String sha512 = null;
        if (file.isFile()) {
            sha512 = Utils.sha512Hex(file);
            EntryPoint[] entryPoints = entryPointsCache.getEntryPoints(requiredMarker, sha512);
            if (entryPoints != null) {
                Log.debug("Entry points for " + file + " loaded from cache");

                // A clone is returned so that a caller changing the array cannot alter the cached
                // copy.
                return entryPoints.clone();
            }
        }

        List<String> neededClasses = new ArrayList<>();
        if (file.isDirectory()) {
            // Paths are made relative to the directory, so a directory /d holding /d/a/B.class
            // yields "a/B.class", or "a\B.class" with backslash separators, which the replace
            // calls below both turn into "a.B".
            neededClasses = Utils.listFilesRecursive(null, file.toPath()).stream().map(File::new).map(File::toPath).
                    map(file.toPath()::relativize).map(Path::toString).filter((s) -> s.endsWith(".class")).
                    collect(Collectors.toList());
        } else {
            // find all classes in a jar file
            try (ZipInputStream input = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry entry;
                while((entry = input.getNextEntry()) != null){
                    if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                        neededClasses.add(entry.getName());
                    }
                }
            }
        }

        List<EntryPoint> entryPointsList = new ArrayList<>();
        // The class loader exists only to inspect annotations and is closed when the scan ends.
        // Loading for real goes through prepareClassLoader.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{file.toURI().toURL()})) {
            for (String c : neededClasses) {
                String fqn = c.replace('/', '.').replace('\\', '.');
                // "com/x/Foo.class" first becomes "com.x.Foo.class", then the suffix is cut,
                // giving "com.x.Foo".
                String className = fqn.substring(0, fqn.length() - ".class".length());
                try {
                    // initialize=true runs each scanned class's static initializers during the
                    // scan.
                    Class<?> entryPointClass = Class.forName(className, true, cl);

                    String shname = Layer1ApiUserMessageModifyIndicator.getOwnerUserName(entryPointClass);

                    boolean simplified =
                            entryPointClass.getAnnotation(Layer1SimpleAttachable.class)
                            != null;
                    // Checks come in priority order. A class that carries several markers gets the
                    // first matching mode: attachable, then upstream data editor (INJECT_LOWER),
                    // then injectable (INJECT_UPPER).
                    if (entryPointClass.getAnnotation(Layer1Attachable.class) != null ||
                            entryPointClass.getAnnotation(Layer1SimpleAttachable.class) != null) {
                        entryPointsList.add(new EntryPoint(shname, className, EntryPointMode.ATTACH, simplified));
                    } else if (entryPointClass.getAnnotation(Layer1UpstreamDataEditor.class) != null) {
                        entryPointsList.add(new EntryPoint(shname, className, EntryPointMode.INJECT_LOWER, simplified));
                    } else if (entryPointClass.getAnnotation(Layer1Injectable.class) != null) {
                        entryPointsList.add(new EntryPoint(shname, className, EntryPointMode.INJECT_UPPER, simplified));
                    } else if (requiredMarker != null && entryPointClass.getAnnotation(requiredMarker) != null) {
                        // Classes that match only the caller's marker get a null mode.
                        // addStrategyToLayers throws for such an entry point once it reaches the
                        // wiring switch.
                        entryPointsList.add(new EntryPoint(shname, className, null, simplified));
                    }
                } catch (Error | Exception e2) {
                    Log.warn("Failed to check entry point " + c, new RuntimeException(e2));
                }
            }
        }

        EntryPoint[] entryPoints = entryPointsList.toArray(new EntryPoint[0]);
        // Only regular files are cached. The stored array is then replaced by a clone, so the
        // caller never holds the cached instance.
        if (sha512 != null) {
            entryPointsCache.setEntryPoints(requiredMarker, sha512, entryPoints);
            entryPoints = entryPoints.clone();
        }

        return entryPoints;
    }

    /**
     * @param addToLayers
     *            creates new indicator or strategy layer in strategyloader if true
     */
    public synchronized void loadStrategy(StrategyRunner strategy, boolean addToLayers, boolean isReplay,
            boolean isOnStartup)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            StrategyLoadException, ModuleNotFoundException, ModuleLoadException, MalformedURLException,
            InterruptedException {
        // The class loader must be set before `addStrategyToLayers`, which loads the entry class
        // through `strategy.loader`.
        prepareClassLoader(strategy);
        // A null topLimit puts an injected layer above every strategy layer already loaded.
        addStrategyToLayers(strategy, null, addToLayers, isReplay, isOnStartup);
    }

    public synchronized StrategyRunner loadStrategyByName(File file, String className, EntryPointMode mode,
            boolean simplified, boolean allowedInReplay) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, ClassNotFoundException, StrategyLoadException,
            NoSuchMethodException, SecurityException, FileNotFoundException, IOException, StrategySaveException,
            ModuleNotFoundException, ModuleLoadException, InterruptedException {
        // add is false here, so addStrategyToLayers only instantiates the class on defaultProvider
        // and returns without wiring it or recording it in loadedStrategies.
        StrategyRunner strategy = loadStrategyFromEntryPoint(file, new EntryPoint("", className, mode, simplified),
                false, true, allowedInReplay);
        if (strategy != null) {
            // A null check guards the builtIn flag; createAndLoadStrategy returns the runner it
            // created, or throws.
            strategy.builtIn = true;
        }

        return strategy;
    }

    /**
     * @param addToStrategies
     *            add strategy to list of strategies if true
     */
    @SuppressWarnings("unchecked")
    public synchronized void addStrategyToLayers(StrategyRunner strategy, Integer topLimit, boolean addToStrategies,
            boolean isReplay, boolean isOnStartup)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            StrategyLoadException, ModuleNotFoundException, ModuleLoadException, InterruptedException {
        Log.info("Loading strategy/indicator " + strategy.file + " " + strategy.entryPoint.className
                + " addToLayers: " + addToStrategies);
        // This check runs before the entry class is loaded, so a rejected LOWER load creates no
        // class or instance.
        if (!VersionInfo.enabled && mode == LoaderMode.LOWER) {
            throw new ModuleLoadException("Strategy " + strategy.name + " can not be used in replay mode");
        }

        synchronized (layers) {

            Class<? extends Layer1ApiProvider> c;
            try {
                // The class is loaded and initialized through the loader set by
                // prepareClassLoader. The cast is unchecked, so a class that is not a
                // Layer1ApiProvider is only caught later at construction or casting.
                c = (Class<? extends Layer1ApiProvider>) Class.forName(strategy.entryPoint.className, true,
                        strategy.loader);
            } catch (Exception | NoClassDefFoundError e) {
                throw new WrappedException(e);
            }

            // Classes whose name starts with the theoretical average price class name, or any
            // class when the feature flag is set, skip the RealTradingAllowed requirement below.
            final boolean allowReal =
                    strategy.entryPoint.className.startsWith(Layer1ApiTheoreticalAveragePrice.class.getCanonicalName())
                    || FeatureFlags.allStrategiesAllowed;
            // The check applies only once VersionInfo is initialized. Before that, unannotated
            // classes pass.
            if (c.getAnnotation(RealTradingAllowed.class) == null && !allowReal && VersionInfo.initialized) {
                throw new ModuleLoadException("Strategy " + strategy.name + " can not be loaded to real trading mode");
            }

            boolean isFinishable = false;
            Class<?> current = c;
            // Walks the superclass chain and inspects only the interfaces each class declares
            // directly. The loop stops at the first hit or after Object.
            while (current != null && !isFinishable) {
                for (Class<?> classInterface : current.getInterfaces()) {
                    if (classInterface == Layer1ApiFinishable.class) {
                        isFinishable = true;
                        break;
                    }
                }
                current = current.getSuperclass();
            }
            // Simplified entry points are exempt, because SimplifiedL1ApiLoader rather than the
            // class itself is what gets instantiated.
            if (!isFinishable && !(strategy.entryPoint.simplified)) {
                throw new StrategyLoadException(strategy.entryPoint + " does not implement Layer1ApiFinishable");
            }

            Layer1StrategyDateLicensed dateLicensed = c.getAnnotation(Layer1StrategyDateLicensed.class);
            // The annotation value is looked up in strategyFields. A missing key counts as false,
            // so the license error is thrown.
            if (dateLicensed != null
                    && !FeatureFlags.ChartOptions.strategyFields.getOrDefault(dateLicensed.value(), false)) {
                String errorMessage = "You need a separate non-expired license to use " + strategy.name + " strategy."
                        + "\nTo get one contact " + "support@vendor.example";
                throw new ModuleNotFoundException(errorMessage);
            }

            Constructor<?> constructor = null;
            try {
                // Non-simplified classes must expose a public constructor taking one
                // Layer1ApiProvider, the lower side they will talk to. For simplified classes
                // constructor stays null.
                if (!strategy.entryPoint.simplified) {
                    constructor = c.getConstructor(Layer1ApiProvider.class);
                }
            } catch (NoSuchMethodException e) {
                throw new WrappedException(e);
            }

            Layer1StrategyName strategyName = c.getAnnotation(Layer1StrategyName.class);
            if (strategyName != null) {
                strategy.name = strategyName.value();
            } else {
                // Without a Layer1StrategyName annotation, the fully qualified class name becomes
                // the display name.
                strategy.name = strategy.entryPoint.className;
            }
            // loaded is true when the class carries Layer1ApiDisableOnLoad. It keeps startEnabled
            // false below unless alwaysRun or replay permission overrides it.
            strategy.loaded = c.getAnnotation(Layer1ApiDisableOnLoad.class) != null;
            strategy.tradingStrategy = c.getAnnotation(Layer1TradingStrategy.class) != null;
            // Simplified entry points always count as alwaysRun, and so do classes that provide
            // their own per-instrument enabled state.
            strategy.alwaysRun = c.getAnnotation(InstrumentEnabledAnnotation.class) != null ||
                    Layer1ApiInstrumentSpecificEnabledStateProvider.class.isAssignableFrom(c) ||
                    strategy.entryPoint.simplified;

            strategy.detached = c.getAnnotation(DeferredAnnotation.class) != null;
            strategy.showInList = c.getAnnotation(Layer1ChartControlVisbility.class) != null;
            // Worked cases: live load, no DisableOnLoad gives true; live load with DisableOnLoad
            // gives false; replay without ReplayAllowedAnnotation gives false; replay with it
            // gives true. alwaysRun then forces true in every case.
            strategy.startEnabled = !isReplay && !(strategy.loaded);
            if (isReplay) {
                ReplayAllowedAnnotation replayAllowed = c.getAnnotation(ReplayAllowedAnnotation.class);
                if (replayAllowed != null) {
                    strategy.startEnabled = true;
                }
            }

            if (strategy.alwaysRun) {
                strategy.startEnabled = true;
            }

            // Strategies that are not wired still get constructed and get their settings,
            // enabled-state proxy and so on through initStrategyFeatures. They are never placed in
            // layers or loadedStrategies.
            if (!addToStrategies || !strategy.startEnabled) {
                instantiateStrategy(strategy, c, constructor, defaultProvider);
                initStrategyFeatures(strategy, false);
                return;
            }

            // Only wired strategies are in loadedStrategies, so this catches the same file and
            // entry point being wired twice.
            if (findLoadedStrategy(strategy.file, strategy.entryPoint) != null) {
                throw new RuntimeException("Critical error, strategy loaded twice" + strategy.file);
            }

            switch (strategy.entryPoint.mode) {

            case INJECT_UPPER:
            case INJECT_LOWER: {
                // Placement first finds the index of the strategy layer the new group goes above,
                // or -1 to go directly above layers[0]. The steps below turn that index into the
                // layer the group is built on.
                Integer insertPosition = null;
                int skippedStrategies = 0;
                if (topLimit != null) {
                    if (topLimit == 0) {
                        // topLimit 0 means no strategy stays below the new group, so it goes right
                        // above the gateway-side adapter.
                        insertPosition = -1;
                    } else {
                        insertPosition = 0;

                        // Counts strategy layers upward from index 0 and stops on the topLimit-th
                        // one. Example in UPPER mode: layers [ui, SPA1, s1, int1, SPA2, s2, int2,
                        // ex] with topLimit 1 stops at index 2 (s1), so the new group lands
                        // between int1 and SPA2.
                        while (insertPosition < layers.size()) {
                            boolean isStrategyLayer = false;
                            for (StrategyRunner s : loadedStrategies) {
                                if (s.provider == layers.get(insertPosition)) {
                                    isStrategyLayer = true;
                                    break;
                                }
                            }
                            if (isStrategyLayer) {
                                ++skippedStrategies;
                            }

                            if (skippedStrategies == topLimit) {
                                break;
                            }
                            ++insertPosition;
                        }

                        assert insertPosition != layers.size() - 1;
                    }
                }
                if (insertPosition == null) {
                    // The default is the index of the topmost strategy layer. In UPPER mode a size
                    // of 8 gives 5 (s2), and in LOWER mode a size of 6 gives 3, minus 1, so 2.
                    // With no strategies the size is 2, giving -1.
                    insertPosition = layers.size() - 3;
                    if ((mode == LoaderMode.LOWER) && (insertPosition > 0)) {
                        insertPosition -= 1;
                    }
                }

                // In LOWER mode a group placed above an existing strategy must sit on that group's
                // LayerChain. Example: [ui, SPA1, s1, int1, ch1, ex] with position 2 becomes 3,
                // l1provider is ch1 at index 4, and the increment below makes ch1 the provider.
                boolean insertLayerChain = (mode == LoaderMode.LOWER) && (insertPosition > 0);
                LayerChain l1provider;
                if (insertLayerChain) {
                    insertPosition += 1;

                    /*
                     * Layer chain to which structural events are propagated after strategy is loaded
                     */
                    l1provider = (LayerChain) layers.get(insertPosition + 1);
                } else {
                    /*
                     * Layer chain to which structural events are propagated after strategy is loaded
                     */
                    l1provider = layerChain;
                }

                // index of the layer directly below the new strategy layers
                insertPosition += 1;
                // This is the layer directly beneath the new group. The wrapper uses it as its
                // lower side and registers as its listener.
                Layer1ApiProvider provider = layers.get(insertPosition);
                StrategyProviderAdapter objectWrapper = new StrategyProviderAdapter(provider, (e) -> {
                    return handleStrategyError(strategy, e);
                }, strategy.entryPoint.className);

                // Only classes marked with ClassLevelAnnotation receive unfiltered events and an
                // unfiltered replay. All others get a filtered wrapper.
                final boolean isClassLevel = c.getAnnotation(ClassLevelAnnotation.class) != null;

                if (!isClassLevel) {
                    objectWrapper.setFiltered(true);
                }

                // INJECT_LOWER groups can never trade, whatever their annotation. Other groups can
                // trade only when marked Layer1TradingStrategy.
                if (!strategy.tradingStrategy || strategy.entryPoint.mode == EntryPointMode.INJECT_LOWER) {
                    objectWrapper.disableTrading();
                }

                try {
                    // The strategy is constructed on the wrapper, so each downward call it makes
                    // passes through objectWrapper.
                    strategy.strategy = constructor.newInstance(objectWrapper);
                } catch (Exception | NoClassDefFoundError e) {
                    throw new WrappedException(e);
                }

                initStrategyFeatures(strategy, isReplay);

                // wrap with interceptor
                strategy.provider = (Layer1ApiProvider) strategy.strategy;
                // The interceptor sits above the strategy and routes its exceptions to
                // handleStrategyError. Wrapper and interceptor hold references to each other, so
                // both directions of a call can be intercepted.
                StrategyInterceptor interceptor = new StrategyInterceptor(strategy.provider, (e) -> {
                    return handleStrategyError(strategy, e);
                }, objectWrapper);
                objectWrapper.setInterceptor(interceptor);
                interceptor.setProviderAdapter(objectWrapper);

                // In LOWER mode this chain becomes the top of the group, and a later LOWER group
                // placed above this one uses it as its provider and replay source.
                LayerChain lowerChainLayer = (mode == LoaderMode.LOWER) ? new LayerChain(interceptor) : null;

                // Pre-increment inserts right after the provider index, in the order verifyLayers
                // expects: wrapper, strategy, interceptor, then the optional chain.
                layers.add(++insertPosition, objectWrapper);
                layers.add(++insertPosition, strategy.provider);
                layers.add(++insertPosition, interceptor);
                if (lowerChainLayer != null) {
                    layers.add(++insertPosition, lowerChainLayer);
                }

                // lower is the top of the new group. The next entry is either the next group's
                // StrategyProviderAdapter, which is an AdapterLayer as the ATTACH branch shows, or
                // the top adapter ex.
                Layer1ApiProvider lower = layers.get(insertPosition);
                AdapterLayer finalUi = (AdapterLayer) layers.get(insertPosition + 1);

                // On the chain's executor the wrapper first registers on the layer below, then
                // receives a replay of structural state from l1provider. Only after that is the
                // layer above re-pointed onto the new group.
                layerChain.execute(() -> {
                    ListenableHelper.addListeners(provider, objectWrapper);

                    l1provider.replayTo(objectWrapper, isClassLevel);

                    finalUi.set(lower);
                });

                break;
            }
            case ATTACH: {
                // Attached strategies bypass layers entirely. Their adapter sits directly on the
                // bottom chain, and their calls go straight to it.
                AdapterLayer upTranspAdapter = new StrategyProviderAdapter(layerChain, (e) -> {
                    return handleStrategyError(strategy, e);
                }, strategy.entryPoint.className);
                final boolean isClassLevel = c.getAnnotation(ClassLevelAnnotation.class) != null;
                if (!isClassLevel) {
                    upTranspAdapter.setFiltered(true);
                }
                if (!strategy.tradingStrategy) {
                    upTranspAdapter.disableTrading();
                }

                instantiateStrategy(strategy, c, constructor, upTranspAdapter);

                initStrategyFeatures(strategy, isReplay);

                layerChain.execute(() -> {
                    ListenableHelper.addListeners(layerChain, upTranspAdapter);

                    layerChain.replayTo(upTranspAdapter, isClassLevel);
                });
                // Recorded only after construction and wiring succeed, so unloadFromFile can find
                // and dispose this adapter.
                attachedLayers.put(strategy, upTranspAdapter);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown mode " + strategy.entryPoint.mode);
            }

            // Reached only by strategies that were injected or attached. The early return above
            // skips this for unwired ones.
            loadedStrategies.add(strategy);
            DiagnosticsLogs.recordKeyEvent(StatisticKey.STRATEGY_LOAD,
                    "className=" + strategy.entryPoint.className + " name=" + strategy.name + " load=" + true);

            // Runs after wiring on the chain's executor. The UI gets proxies, so exceptions from
            // range calls go to handleStrategyError.
            layerChain.execute(() -> {
                if (strategy.strategy instanceof Layer1PriceAxisRangeCalculatable) {
                    Layer1PriceAxisRangeCalculatable r = (Layer1PriceAxisRangeCalculatable) strategy.strategy;
                    Layer1PriceAxisRangeCalculatable forUI = (Layer1PriceAxisRangeCalculatable) ProxyFactory.createProxy(
                            Layer1PriceAxisRangeCalculatable.class, r, (e, m, p) -> {
                                return handleStrategyError(strategy, e);
                            });

                    PriceAxisRangeMessage message = new PriceAxisRangeMessage(true, strategy.entryPoint.className,
                            forUI);
                    layerChain.onUserMessage(message);
                }
                if (strategy.strategy instanceof Layer1WidgetRangeInterface) {
                    Layer1WidgetRangeInterface r = (Layer1WidgetRangeInterface) strategy.strategy;
                    Layer1WidgetRangeInterface forUI = (Layer1WidgetRangeInterface) ProxyFactory.createProxy(
                            Layer1WidgetRangeInterface.class, r, (e, m, p) -> {
                                return handleStrategyError(strategy, e);
                            });

                    WidgetRangeMessage message = new WidgetRangeMessage(true, strategy.entryPoint.className, forUI);
                    layerChain.onUserMessage(message);
                }

                UserMessageLayersChainCreatedTargeted layersChainCreatedMessage = new UserMessageLayersChainCreatedTargeted(
                        c, isOnStartup);
                if (strategyListener != null) {
                    // Indicators owned by this strategy's class are removed before the
                    // layers-chain-created message is sent to the chain.
                    strategyListener.removeOwnedIndicators(strategy.strategy.getClass().getName(), true);
                }
                layerChain.onUserMessage(layersChainCreatedMessage);

                // A generator creator is told to add generators on startup loads and to react to
                // changed settings on any other load.
                Layer1ApiAdvancedGeneratorCreator creator = strategy.getGeneratorCreator();
                if (creator != null) {
                    if (isOnStartup) {
                        creator.onAddGenerators();
                    } else {
                        creator.onSettingsChanged();
                    }
                }
            });
        }
    }

    /**
     * Simplified classes are wrapped by SimplifiedL1ApiLoader. All others use the public
     * single-provider constructor found earlier. Any failure, including NoClassDefFoundError, is
     * rethrown as WrappedException.
     */
    private void instantiateStrategy(StrategyRunner strategy, Class<?> c, Constructor<?> constructor,
            Layer1ApiProvider objectWrapper) {
        // calling constructor - creating object
        try {
            if (strategy.entryPoint.simplified) {
                strategy.strategy = new SimplifiedL1ApiLoader(objectWrapper, (Class) c);
            } else {
                strategy.strategy = constructor.newInstance(objectWrapper);
            }
        } catch (Exception | NoClassDefFoundError e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Hooks optional strategy interfaces into the loader. Each UI-facing reference is a proxy
     * whose exceptions go to handleStrategyError for this runner.
     */
    private void initStrategyFeatures(StrategyRunner strategy, boolean callOnStrategyAdd) {
        // additional features
        if ((strategy.strategy instanceof Layer1StrategyAddInterface) && callOnStrategyAdd) {
            try {
                ((Layer1StrategyAddInterface) strategy.strategy).onStrategyAdd();
            } catch (Throwable throwable) {
                // Any throwable from onStrategyAdd is only passed to the handler. The handler's
                // result is ignored, and loading continues.
                handleStrategyError(strategy, throwable);
            }
        }
        if (strategy.strategy instanceof Layer1ApiInstrumentSpecificEnabledStateProvider) {
            Layer1ApiInstrumentSpecificEnabledStateProvider r = (Layer1ApiInstrumentSpecificEnabledStateProvider) strategy.strategy;
            // The proxy is stored on the runner for other code to query per-instrument enabled
            // state.
            strategy.enabledStateProvider = (Layer1ApiInstrumentSpecificEnabledStateProvider) ProxyFactory.createProxy(
                    Layer1ApiInstrumentSpecificEnabledStateProvider.class, r, (e, m, p) -> {
                        return handleStrategyError(strategy, e);
                    });
        }
        if (strategy.strategy instanceof Layer1ConfigSettingsInterface) {
            Layer1ConfigSettingsInterface r = (Layer1ConfigSettingsInterface) strategy.strategy;
            Layer1ConfigSettingsInterface forUI = (Layer1ConfigSettingsInterface) ProxyFactory.createProxy(
                    Layer1ConfigSettingsInterface.class, r, (e, m, p) -> {
                        return handleStrategyError(strategy, e);
                    });
            // Gives the strategy read and write access to its saved settings through
            // SettingsManager. Checked failures become RuntimeExceptions thrown back into the
            // strategy's call.
            forUI.acceptSettingsInterface(new SettingsAccess() {
                @Override
                public void setSettings(String indicatorAlias, String settingsName, Object settingsObject,
                        Class<?> settingsClass) {
                    try {
                        SettingsManager.getInstance().saveStrategySettings(indicatorAlias, settingsName,
                                settingsObject, settingsClass);
                    } catch (Exception e) {
                        throw new RuntimeException("Error while saving settings", e);
                    }
                }

                @Override
                public Object getSettings(String indicatorAlias, String settingsName, Class<?> settingsClass) {
                    try {
                        return SettingsManager.getInstance().loadStrategySettings(indicatorAlias, settingsName,
                                settingsClass);
                    } catch (Exception e) {
                        throw new RuntimeException(
                                "Error while loading settings for " + settingsName + ", alias: " + indicatorAlias
                                        + ", settignsClass: " + settingsClass.getCanonicalName()
                                        + "\n\nYour settings may be incompatible with settings saved in file. "
                                        + "Do you need to increase settings version?",
                                        e);
                    }
                }
            });
        }
    }

    public synchronized StrategyRunner loadStrategyFromEntryPoint(File file, EntryPoint entryPoint, boolean add,
            boolean isStartup, boolean isReplay)
                    throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException,
                    InstantiationException, IllegalAccessException, IllegalArgumentException,
                    InvocationTargetException, StrategyLoadException, StrategySaveException, ModuleNotFoundException,
                    ModuleLoadException, InterruptedException {
        // Same as createAndLoadStrategy with no topLimit, so an injected group is placed above all
        // existing strategy layers.
        return createAndLoadStrategy(file, entryPoint, null, add, isStartup, isReplay);
    }

    /**
     * @param file
     *            - file with indicator or null
     */
    public synchronized StrategyRunner createAndLoadStrategy(File file, EntryPoint entryPoint, Integer topLimit,
            boolean add, boolean isStartup, boolean isReplay)
                    throws IOException, ClassNotFoundException, NoSuchMethodException, SecurityException,
                    InstantiationException, IllegalAccessException, IllegalArgumentException,
                    InvocationTargetException, StrategyLoadException, StrategySaveException, ModuleNotFoundException,
                    ModuleLoadException, MalformedURLException, InterruptedException {
        StrategyRunner strategy;

        if (file != null) {
            // The path is normalized so findLoadedStrategy's string comparison treats different
            // spellings of the same file as one.
            File toLoad = file.toPath().toAbsolutePath().normalize().toFile();
            if (findLoadedStrategy(toLoad, entryPoint) != null) {
                throw new StrategySaveException(
                        "Strategy from file " + toLoad + " with entry point " + entryPoint + " already loaded");
            }

            boolean isLoadJarInSeparateClassLoader = true;
            // Only the file name is compared with the shared loader's jar names, so a jar with a
            // matching name in any directory is not loaded in a separate class loader.
            if (ModuleRegistry.sharedLoader.jarNames.contains(toLoad.getName())) {
                isLoadJarInSeparateClassLoader = false;
            }

            strategy = new StrategyRunner(toLoad, entryPoint, isLoadJarInSeparateClassLoader,
                    StrategyLoader::handleStrategyError);
        } else {
            // With no file, the class name stands in as the runner's file, so findLoadedStrategy
            // compares that name as the path.
            strategy = new StrategyRunner(new File(entryPoint.className), entryPoint, false,
                    StrategyLoader::handleStrategyError);
        }

        // Callers pass the startup flag last, and addStrategyToLayers takes it last too.
        prepareClassLoader(strategy);
        addStrategyToLayers(strategy, topLimit, add, isStartup, isReplay);

        return strategy;
    }

    /**
     * Must run before addStrategyToLayers, which loads the entry class from strategy.loader.
     * Active runners get a fresh StrategyClassLoader each time. Inactive ones use the shared
     * StrategyRunner.classLoader.
     */
    public void prepareClassLoader(StrategyRunner strategy)
            throws MalformedURLException {
        if (strategy.active) {
            StrategyClassLoader loader;
            try {
                loader = new StrategyClassLoader(new URL[] {strategy.file.toURI().toURL()},
                        StrategyLoader.class.getClassLoader(), strategy.entryPoint.className);
            } catch (IllegalArgumentException | NoClassDefFoundError e) {
                throw new WrappedException(e);
            }

            // The new loader is registered with ClassTransformers before the previous one is
            // unregistered, and only then replaces it on the runner.
            ClassTransformers.getInstance().register(loader, (e) -> {
                return handleStrategyError(strategy, e);
            });

            if (strategy.loader instanceof StrategyClassLoader) {
                ClassTransformers.getInstance().unregister((StrategyClassLoader) strategy.loader);
            }

            strategy.loader = loader;
        } else {
            strategy.loader = StrategyRunner.classLoader;
        }
    }

    /**
     * Returns true when the failure is taken over: the runner has its own class loader, its file
     * exists, and the throwable is not one of the instrumentation or proxy call-count errors.
     * Otherwise it returns false and does nothing.
     */
    private static boolean handleStrategyError(StrategyRunner strategy, Throwable e) {
        boolean hasAlternativePath = ((strategy.loader != StrategyRunner.classLoader)
                && strategy.file.exists());
        if (!(e instanceof ClassInstrumenter.ClassInstrumentationException)
                && !(e instanceof ProxyFactory.WrongNumberOfCallsException)
                && !(e instanceof ProxyFactory.TooLateCallException) && hasAlternativePath) {
            Log.error("Intercepted exception from strategy", e);
            // Unloading runs later on the Swing event thread. The error check there means only the
            // first failure stops the strategy and shows a panel; later ones are dropped.
            SwingUtilities.invokeLater(() -> {
                try {
                    // only the first failure unloads the strategy
                    if (strategy.error != null) {
                        return;
                    }
                    strategy.error = e;
                    strategy.stopAction.run();
                    ErrorPanel.showException(e);
                } catch (Exception e2) {
                    Log.error("Error unloading strategy", e2);
                }
            });
            return true;
        }
        return false;
    }

    public synchronized void unloadStrategy(StrategyRunner strategy,
            boolean preventFromSaving)
            throws Exception {
        if (strategyListener != null) {
            // Passing false here, where loading passes true, distinguishes unload from load for
            // the listener.
            strategyListener.removeOwnedIndicators(strategy.strategy.getClass().getName(), false);
        }
        unloadFromFile(strategy.file, strategy.entryPoint, preventFromSaving);
    }

    private synchronized void unloadFromFile(File file,
            EntryPoint entryPoint, boolean preventSaving) throws Exception {
        Log.info("Unloading strategy/indicator " + file + " " + entryPoint.className);

        synchronized (layers) {
            // Lookup uses the same file-string and entry point comparison as loading. An unwired
            // strategy is not found and raises ClassLoadException.
            StrategyRunner strategy = findLoadedStrategy(file, entryPoint);
            if (strategy == null) {
                throw new ClassLoadException(
                        "Strategy from file " + file + " with entry point " + entryPoint + " is not loaded");
            }
            // The strategy is stopped before it is removed from loadedStrategies and before its
            // layers are unwired.
            strategy.stop(preventSaving);
            loadedStrategies.remove(strategy);
            DiagnosticsLogs.recordKeyEvent(StatisticKey.STRATEGY_LOAD,
                    "className=" + strategy.entryPoint.className + " name=" + strategy.name + " load=" + false);

            if (strategy.strategy instanceof Layer1PriceAxisRangeCalculatable) {
                // The removal messages carry the strategy object itself, not the proxy, and are
                // posted rather than delivered synchronously.
                PriceAxisRangeMessage message = new PriceAxisRangeMessage(false,
                        strategy.strategy.getClass().getCanonicalName(),
                        (Layer1PriceAxisRangeCalculatable) strategy.strategy);
                layerChain.postUserMessage(message);
            }
            if (strategy.strategy instanceof Layer1WidgetRangeInterface) {
                WidgetRangeMessage message = new WidgetRangeMessage(false,
                        strategy.strategy.getClass().getCanonicalName(),
                        (Layer1WidgetRangeInterface) strategy.strategy);
                layerChain.postUserMessage(message);
            }

            switch (strategy.entryPoint.mode) {
            case ATTACH:
                // remove returns the adapter stored at attach time, which is then disposed.
                attachedLayers.remove(strategy).dispose();
                break;
            case INJECT_LOWER:
            case INJECT_UPPER:
                // Finds the group by its strategy layer. Example in UPPER mode: removing s1 at i =
                // 2 from [ui, SPA1, s1, int1, SPA2, s2, int2, ex] re-points SPA2 onto ui and
                // disposes SPA1, leaving [ui, SPA2, s2, int2, ex].
                for (int i = 0; i < layers.size(); ++i) {
                    if (layers.get(i) == strategy.provider) {
                        final int lowerLayerAdapterIndex = (mode == LoaderMode.LOWER) ? 2 : 1;

                        AdapterLayer deletedAdapter = (AdapterLayer) layers.get(i - 1);
                        // The entry just above the group is i + 2 in UPPER mode (after the
                        // interceptor) and i + 3 in LOWER mode (after the chain). It is either the
                        // next group's wrapper or the top adapter.
                        AdapterLayer adapterAfterStruct = (AdapterLayer) layers.get(i + lowerLayerAdapterIndex + 1);

                        Layer1ApiProvider lower = layers.get(i - 2);
                        // Rewiring and disposal run on the chain's executor, while the list
                        // entries are removed right away below.
                        layerChain.execute(() -> {
                            adapterAfterStruct.set(lower);
                            deletedAdapter.dispose();
                        });

                        // Removes 3 entries in UPPER mode and 4 in LOWER mode, all at index i - 1,
                        // which shifts down after each removal.
                        for (int j = 0; j < 2 + lowerLayerAdapterIndex; ++j) {
                            layers.remove(i - 1);
                        }
                        break;
                    }
                }
            default:
                break;
            }
            // Checks the list layout after the injected group is gone, and after an ATTACH unload
            // as well.
            verifyLayers();
        }
    }

    private synchronized StrategyRunner findLoadedStrategy(File file, EntryPoint entryPoint) {
        for (StrategyRunner strategy : loadedStrategies) {
            // Paths are compared as strings, so callers must pass the same normalized form the
            // runner was created with.
            if (file.toString().equals(strategy.file.toString()) && entryPoint.equals(strategy.entryPoint)) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * Checks the list shape and throws RuntimeException on any mismatch. Classes must match
     * exactly, so subclasses fail.
     */
    private void verifyLayers() {
        synchronized (layers) {
            // Group size per mode. Example in UPPER mode: index 4 gives (4 - 1) % 3 = 0, so it
            // must be a StrategyProviderAdapter, and index 5 must be a strategy provider.
            int count = (mode == LoaderMode.LOWER) ? 4 : 3;
            for (int i = 0; i < layers.size(); ++i) {
                Class<?> expectedClass;
                if ((i == 0) || (i == layers.size() - 1)) {
                    expectedClass = AdapterLayer.class;
                } else if ((mode == LoaderMode.LOWER) || (mode == LoaderMode.UPPER)) {
                    switch ((i - 1) % count) {
                    case 0:
                        expectedClass = StrategyProviderAdapter.class;
                        break;
                    case 2:
                        expectedClass = StrategyInterceptor.class;
                        break;
                    case 1:
                        expectedClass = null;
                        break;
                    case 3:
                        if (mode == LoaderMode.LOWER) {
                            expectedClass = LayerChain.class;
                        } else {
                            throw new RuntimeException("Missing case");
                        }
                        break;
                    default:
                        throw new RuntimeException("Missing case");
                    }
                } else {
                    throw new RuntimeException("Missing case");
                }

                Layer1ApiProvider layer = layers.get(i);
                Class<? extends Layer1ApiProvider> actualClass = layer.getClass();
                if (expectedClass == null) {
                    // A strategy slot must hold, by identity, the provider of some loaded
                    // strategy. Any class is accepted there.
                    boolean isStrategyLayer = loadedStrategies.stream().anyMatch((str) -> {
                        return str.provider == layer;
                    });
                    if (!isStrategyLayer) {
                        throw new RuntimeException(
                                "Expected a strategy layer, found: " + layer + " " + layer.getClass());
                    }
                } else {
                    if (actualClass != expectedClass) {
                        throw new RuntimeException("Type mismatch, expected: " + expectedClass + " actual: " + actualClass);
                    }
                }
            }
        }
    }

}
