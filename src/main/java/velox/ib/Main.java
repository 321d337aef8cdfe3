/*
 * Starts the desktop application and manages its shutdown. main sets JVM properties, installs the
 * event queue and repaint checks, queues the splash screen on the EDT, and starts startApplication
 * on a separate thread. That thread initialises logging, settings, native code, data and plugins,
 * runs license activation, and registers named shutdown hooks. It then hands over to the EDT to
 * show the launch dialog and build the replay or live main panel. Hooks are kept in a static list
 * sorted by priority and run from a single JVM shutdown hook through runShutdownHooks, with a
 * latch joining the concurrent zero-priority group.
 */
package velox.ib;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.assertj.swing.edt.BookmapFailOnThreadViolationRepaintManager;
import org.slf4j.LoggerFactory;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.utils.PriceRangeCalculationHelper;
import velox.bookmap.BookmapApi;
import velox.bookmap.AppLogger;
import velox.bookmap.AppPaths;
import velox.bookmap.AppVersion;
import velox.bookmap.BookmapReplayProvider;
import velox.bookmap.ChartOptionFlags;
import velox.bookmap.CrossTradeManager;
import velox.bookmap.DataLibrary;
import velox.bookmap.DataProvider;
import velox.bookmap.DebugControlsFrame;
import velox.bookmap.DiagnosticsLogs;
import velox.bookmap.DotNetEnvironment;
import velox.bookmap.ErrorReporter;
import velox.bookmap.ExternalModuleLoader;
import velox.bookmap.FeatureFlags;
import velox.bookmap.FileWatcher;
import velox.bookmap.FrameBlinker;
import velox.bookmap.GlobalExceptionHandler;
import velox.bookmap.InstallerLauncher;
import velox.bookmap.InstrumentRegistry;
import velox.bookmap.LaunchingPadDialog;
import velox.bookmap.LauncherOptions;
import velox.bookmap.LicenseActivation;
import velox.bookmap.LiveChart;
import velox.bookmap.LookAndFeelSetup;
import velox.bookmap.LowMemoryMonitor;
import velox.bookmap.MacEventQueue;
import velox.bookmap.MainPanel;
import velox.bookmap.MemoryLogger;
import velox.bookmap.MultiplatformLiveChart;
import velox.bookmap.NativeLoader;
import velox.bookmap.OpenGlChecker;
import velox.bookmap.PermissionsManager;
import velox.bookmap.PluginCatalog;
import velox.bookmap.ReplayPanel;
import velox.bookmap.RestartScheduler;
import velox.bookmap.RuntimeFlags;
import velox.bookmap.SettingsManager;
import velox.bookmap.SettingsStore;
import velox.bookmap.SharedExecutor;
import velox.bookmap.SharedScheduledExecutor;
import velox.bookmap.SoundNotifier;
import velox.bookmap.SplashScreenFrame;
import velox.bookmap.StartupState;
import velox.bookmap.StructuredExceptionHookLoader;
import velox.bookmap.SubscribePanel;
import velox.bookmap.UpdateManager;
import velox.bookmap.VersionInfo;
import velox.bookmap.ActivationDialog2;
import velox.bookmap.WindowContentPanel;
import velox.common.Utils;
import velox.structuredexceptionhook.LogoutCallback;
import velox.structuredexceptionhook.LogoutHandler;
import velox.structuredexceptionhook.StructuredExceptionHook;

public final class Main {
    /**
     * Created on the EDT by main and disposed and nulled on the EDT once the launch dialog is
     * about to open; setSplashStatus writes to it until then.
     */
    private static SplashScreenFrame splashWindow = null;

    private static MainPanel mainFrame = null;
    /**
     * Default replay source name; replaced by the file chosen in the launch dialog when replay
     * mode is picked.
     */
    private static String recordingName = "Recorded by Bookmap";

    /**
     * Entries are (name, priority, action), re-sorted by priority on every add; runShutdownHooks
     * iterates them once and then clears the list.
     */
    private static final ArrayList<Triple<String, Integer, Runnable>> shutdownHooks = new ArrayList<>();
    /**
     * Runs the zero-priority hooks concurrently, up to 16 at a time.
     */
    private static final ExecutorService hookExecutor = Executors.newFixedThreadPool(16);
    /**
     * Recreated on each zero-priority add so its count always equals the number of zero-priority
     * hooks registered so far; each such hook counts it down once when it finishes.
     */
    private static CountDownLatch hookLatch;
    private static int zeroPriorityHookCount = 0;
    /**
     * Written by the Windows logout callback and read by a shutdown hook on another thread, hence
     * volatile.
     */
    private static volatile boolean loggedOut = false;

    public static void main(String[] args) {
        setupSystemProperties();

        MacEventQueue.install();

        // When this branch runs, the repaint manager checks Swing calls for thread violations; the
        // chart option selects DEVELOPER or USER mode.
        if (!RuntimeFlags.edtChecks.enabled) {
            BookmapFailOnThreadViolationRepaintManager.install(
                ChartOptionFlags.isEdtChecksEnabled() ?
                    BookmapFailOnThreadViolationRepaintManager.Mode.DEVELOPER :
                    BookmapFailOnThreadViolationRepaintManager.Mode.USER
                );
        }

        // Queued before startApplication starts, so every later invokeLater from setSplashStatus
        // runs after the splash frame exists, because the EDT runs events in order.
        SwingUtilities.invokeLater(()->{
            splashWindow = new SplashScreenFrame();
            splashWindow.setVisible(true);
        });

        // Guarantees args[0] exists for the checks in startApplication; with no arguments args[0]
        // is "".
        if (args.length == 0) {
            args = new String[] {""};
        }
        final String[] argsCopy = args;
        // Startup runs off the EDT so the splash screen can repaint while services load.
        new Thread(() -> startApplication(argsCopy), "main").start();
    }

    /**
     * This method should be called as early as possible!
     */
    public static void setupSystemProperties() {
        // Tells JNA to use its bundled native library rather than one found on the system library
        // path.
        System.setProperty("jna.nosys", "true");

        // Properties such as this one are read when the networking and Java2D subsystems
        // initialise, which is why they must be set before any of that code runs.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("sun.awt.noerasebackground", "true");

        // set default english locale
        System.setProperty("user.language", "en");
        // The system property covers code that reads user.language; setDefault changes the Locale
        // already in use by this JVM.
        Locale.setDefault(Locale.ENGLISH);

        if (ChartOptionFlags.isDirect3dDisabled()) {
            System.out.println("Disabling d3d");
            System.setProperty("sun.java2d.d3d", "false");
        }
    }

    /**
     * Adds hook that will be run on shutdown
     * @param name name of hook, used in log messages
     * @param priority priority of execution, 0 is for concurrent execution of this hook with other zero priority hooks.
     *                Other hooks wait for all zero priority hooks and then run one by one in ascending priority order.
     * @param hook runnable with code for shutdown logic that hook will execute
     */
    @SuppressWarnings("unchecked")
    public static void addShutdownHook2(String name, int priority, Runnable hook) {
        // Collections.sort is stable, so hooks with equal priority keep their registration order.
        shutdownHooks.add(new ImmutableTriple<>(name, priority, hook));
        Collections.sort(shutdownHooks, (lhs, rhs)->Integer.compare(lhs.getMiddle(), rhs.getMiddle()));
        // Example: after three zero-priority adds the latch holds a count of 3. Any latch created
        // earlier is discarded.
        if (priority == 0) {
            zeroPriorityHookCount += 1;
            hookLatch = new CountDownLatch(zeroPriorityHookCount);
        }
    }

    @SuppressWarnings("unchecked")
    public static void runShutdownHooks() {
        try {
            // All priorities registered here are 0 or positive, so the zero-priority hooks sort
            // first and are all submitted before the first await below.
            for (final Triple<String, Integer, Runnable> item : shutdownHooks) {
                if (item.getMiddle() == 0) {
                    hookExecutor.execute(
                            () -> {
                                try {
                                    Log.info("Hook started: " + item.getLeft());
                                    item.getRight().run();
                                    Log.info("Hook finished: " + item.getLeft());
                                } catch (Throwable e) {
                                    Log.error("Failed to execute " + item.getLeft(), e);
                                } finally {
                                    // Counted down in finally so a failing hook still releases the
                                    // prioritized hooks waiting on the latch.
                                    hookLatch.countDown();
                                }
                            }
                    );
                } else {
                    // Every non-zero hook waits here, but only the first one actually blocks.
                    // Afterwards they run one at a time on the calling thread, in ascending
                    // priority: 100, then 101, then 1000.
                    hookLatch.await();
                    Log.info("Hook started in priority: " + item.getLeft());
                    item.getRight().run();
                    Log.info("Hook finished in priority: " + item.getLeft());
                }
            }
            Log.info("All hooks were successfully executed");
            shutdownHooks.clear();
        } catch (Throwable e) {
            Log.error("Failed to execute one of shutdown hooks", e);
        }
    }

    public static void startApplication(String[] args) {
        if (args.length < 1) {
            System.exit(1);
            return;
        }

        long initialTime = NanoClock.currentTimeNanos();
        // Accepts either an empty first argument or one starting with "ninja"; for example
        // "ninja8" passes and later triggers the adapter warning dialog, while "foo" exits with
        // status 1.
        if (!args[0].isEmpty() && !args[0].startsWith("ninja")) {
            System.exit(1);
            return;
        }


        Log.setListener(new AppLogger.ForwardingLogListener());

        // log4j, org.slf4j : quiet by default
        ch.qos.logback.classic.Logger globalLogger = (Logger)LoggerFactory.getLogger("ROOT");
        // Third-party logging is quietened: the logback root is set to WARN and the Apache HTTP
        // client's log4j loggers to ERROR.
        globalLogger.setLevel(Level.WARN);
        org.apache.log4j.Logger.getLogger("org.apache.http").setLevel(org.apache.log4j.Level.ERROR);
        org.apache.log4j.Logger.getLogger("org.apache.http.wire").setLevel(org.apache.log4j.Level.ERROR);
        org.apache.log4j.Logger.getLogger("org.apache.http.headers").setLevel(org.apache.log4j.Level.ERROR);

        AppLogger.setLevel(Log.LogLevel.INFO);

        // Add hooks
        {
            // Priority 101 runs after the Error Reporter hook at 100, so its shutdown can still
            // log, and before the Windows shutdown permission at 1000.
            addShutdownHook2("Closing logs", 101, () ->{
                try {
                    Log.info("Logs will be closed now");
                    AppLogger.closeLogFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        if (!RuntimeFlags.exceptionHandler.enabled) {
            GlobalExceptionHandler.install();
        }

        setSplashStatus("Initializing UI...");
        // Makes popup menus heavyweight windows so they are not drawn beneath heavyweight
        // components.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        SettingsStore.initialize();
        
        setSplashStatus("");
        DiagnosticsLogs.flushLogs();
        LookAndFeelSetup.setNimbusLookAndFeel();

        if (!VersionInfo.is64Bit) {
            setSplashStatus("Preloading .NET environment...");
            DotNetEnvironment.preload();
        }

        // One JVM hook drives all registered hooks, so a System.exit anywhere in the application,
        // including the exits in this class, runs them.
        Runtime.getRuntime().addShutdownHook(Utils.newThread(() -> {
            runShutdownHooks();
        }));
        // Sound synthesis initialises in parallel with the rest of startup; the thread is joined
        // before the UI is shown.
        Thread thread = new Thread(() -> {
            SoundSynthHelper.initialize();
        });
        thread.start();

        setSplashStatus("Collecting stability data...");
        boolean uglyCrashDetected = ErrorReporter.startMonitoring();
        // When earlier runs ended in crashes, the GPU check flag is cleared so the OpenGL check
        // below runs again.
        if (uglyCrashDetected) {
            Log.info("Resetting OpenGL check due to errors found on previous runs");
            SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationCheckDone(false);
        }

        setSplashStatus("Starting asynchronous tasks...");
        OpenGlChecker openGlChecker = null;
        if (AppVersion.runOpenglCheckOnStart && !SettingsManager.getInstance().getGeneralSettings().isGpuAccelerationCheckDone()) {
            openGlChecker = new OpenGlChecker();
        }
        // The check is started early and its result is only read near the end of startup, so it
        // overlaps the other loading steps.
        if (openGlChecker != null) {
            Log.info("Running non blocking OpenGL check on startup");
            openGlChecker.checkOpenGlAsync(System.getProperty("java.home"), System.getProperty("java.class.path"));
        }

        PermissionsManager.getInstance();

        setSplashStatus("Loading services...");

        addShutdownHook2("Closing Error Reporter monitoring session", 100, ErrorReporter::shutdown);
        SoundNotifier.getInstance();
        FileWatcher.getInstance();
        InstrumentRegistry.initialize();

        // Zero priority, so it runs concurrently with the other zero-priority hooks.
        addShutdownHook2("Unlocking folders, schedule hard kill", 0, () -> {
            DataProvider.unlockFolders();

            // On Windows, schedule a forced process kill and start a thread
            // that warns if the application is still alive shortly before it.
            if (SystemUtils.IS_OS_WINDOWS) {
                // The forced kill is skipped after a Windows logout, because the logout callback
                // sets loggedOut before calling System.exit, and when the hard-kill flag is
                // enabled.
                if (!loggedOut && !RuntimeFlags.hardKill.enabled) {
                    Log.warn("Scheduling hard kill");
                    try {
                        StructuredExceptionHook.scheduleProcessKill(10);
                    }
                    catch (UnsatisfiedLinkError e) {
                        Log.warn("Failed to schedule forced exit", new RuntimeException(e));
                    }
                }

                // Logs a warning if the process is still running 6.5 seconds after this hook
                // starts.
                Utils.newThread(() -> {
                    try {
                        Thread.sleep(6500);
                    } catch (InterruptedException ignored) {
                    }
                    Log.warn("Shutdown will be in 500ms, it seems that Orderscope is still alive");
                })
                    .start();
            }
        });

        addShutdownHook2("Finishing all services", 0, () -> {
            try {
                Log.info("OperationsExecutorService shutdown");
                SharedExecutor.shutdownPool();
                Log.info("ScheduledOperationsExecutorService shutdown");
                SharedScheduledExecutor.shutdownPool();
                Log.info("PropsHandler shutdown");

                Log.info("BookMapSettingsHolder shutdown");
                SettingsManager.getInstance().saveGeneralSettings();
                Log.info("SoundNotificationService shutdown");
                SoundNotifier.getInstance().close();
                Log.info("DirectoryContentService shutdown");
                FileWatcher.getInstance().close();
            } catch (Exception e) {
                Log.error("", e);
            }
        });

        addShutdownHook2("Shuting down statistics collector", 0, () -> {
            // needed for statistics collection
            DiagnosticsLogs.onApplicationStart(args);
        });

        // Runs after SettingsStore.initialize, since it reads the log_level setting.
        applyLogLevel();

        setSplashStatus("Loading native code...");

        Log.info("Running inside " + (VersionInfo.is64Bit ? "x64" : "x86") + " process");

        NativeLoader.initialize();
        if (SystemUtils.IS_OS_WINDOWS) {
            StructuredExceptionHookLoader.loadNativeLibraries();
            try {
                StructuredExceptionHook.installCallback();
            }
            catch (UnsatisfiedLinkError e) {
                Log.error("Failed to set exception hook", e);
            }

            MemoryLogger.start();
        }
        InstallerLauncher.launchInstaller();
        CrossTradeManager.getInstance().refreshInstruments();

        // A failure to build the data library stops startup by throwing from the startup thread.
        setSplashStatus("Indexing/rebuilding data library (can take a minute...)");

        try {
            DataLibrary.initialize();
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialize data library", e);
        }

        setSplashStatus("Precomputing some data...");

        new Utils();

        new PriceRangeCalculationHelper();

        setSplashStatus("Loading plugins...");

        PluginCatalog.getPluginStore().reload();

        setSplashStatus("Loading L0 live modules...");
        ExternalModuleLoader.loadLiveModules();

        // Set before activation, so it is already true while the activation dialog may be shown.
        StartupState.ready = true;

        try {
            setSplashStatus("Activation...");
            activate();
            setSplashStatus("Finishing startup...");
        } catch (Exception e) {
            LicenseActivation.handleActivationFailure(e, false);
        }

        setSplashStatus("Loading L0 replay modules...");
        ExternalModuleLoader.loadReplayModules();

        setSplashStatus("Finishing startup...");

        LowMemoryMonitor.startLowMemoryMonitoring();

        // Blocks on the result of the check started earlier; a failure turns GPU acceleration off
        // and tells the user. In both cases the check is marked done so it is skipped on the next
        // start.
        if (openGlChecker != null) {
            setSplashStatus("Checking OpenGL rendering...");
            boolean openGlOk = openGlChecker.isOpenGlAvailable();
            Log.info("OpenGl check result " + openGlOk);
            if (!openGlOk) {
                SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationOn(false);
                openGlChecker.showGpuAccelerationFailureDialog();
            }
            SettingsManager.getInstance().getGeneralSettings().setGpuAccelerationCheckDone(true);
        }

        // Zero priority, so releasing the license session runs concurrently with the other cleanup
        // hooks.
        addShutdownHook2("Executing logout", 0, LicenseActivation::releaseSession);

        SettingsManager.applyInitialOverrides();
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                // Runs on the EDT and waits for completion, so the handler is installed and the
                // priority-1000 hook is registered before the logout callback is set below.
                SwingUtilities.invokeAndWait(() -> {
                    Window mainFrame = new JWindow();
                    mainFrame.setVisible(true);
                    try {
                        LogoutHandler.installHandler();
                    }
                    catch (UnsatisfiedLinkError e) {
                        Log.warn("Failed to install logout handler", new RuntimeException(e));
                    }

                    // Highest priority used here, so system shutdown is allowed only after every
                    // other hook has finished.
                    addShutdownHook2("Allowing windows shutdown", 1000, () -> {
                        // allow system shutdown
                        try {
                            LogoutHandler.allowShutdown();
                        }
                        catch (UnsatisfiedLinkError e) {
                            Log.warn("Failed to allow windows shutdown", new RuntimeException(e));
                        }
                    });
                    mainFrame.setVisible(false);
                });
            }
            catch (InvocationTargetException | InterruptedException e) {
                throw new RuntimeException(e);
            }

            try {
                LogoutHandler.setCallback(
                    new LogoutCallback() {
                        // onLogout is synchronized and guarded by this flag, so repeated logout
                        // notifications start the exit only once.
                        boolean logoutStarted = false;
                        Executor logoutExecutor = Executors.newSingleThreadExecutor();

                        @Override
                        public synchronized void onLogout() {
                            if (!logoutStarted) {
                                Log.warn("Logout started...");
                                logoutStarted = true;
                                setLoggedOut(true);

                                // System.exit runs shutdown hooks and never returns, so it is run
                                // on a separate executor and onLogout can return to its caller
                                // instead of blocking.
                                logoutExecutor.execute(() -> {
                                    // Perform normal system exit.
                                    System.exit(0);
                                });
                            }
                        }
                    }
                );
            }
            catch (UnsatisfiedLinkError e) {
                Log.warn("Failed set windows logout handler callback", new RuntimeException(e));
            }
        }

        if (SettingsStore.hasSetting("exit-sleep-ms")) {
            // Zero priority, so the configured delay holds back every prioritized hook through the
            // latch; a missing or non-numeric value is only printed.
            addShutdownHook2("Test sleep", 0, () -> {
                try {
                    Thread.sleep(Integer.parseInt(SettingsStore.getSetting("exit-sleep-ms")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        setSplashStatus("Waiting for TTS module...");

        try {
            // The sound initialisation must finish before the UI is created.
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        LauncherOptions.getOptions().forEach((k, v) -> {
            Log.info("Laucher options: " + k + " = " + v);
        });

        // Everything from here on creates and shows Swing components, so it runs on the EDT.
        SwingUtilities.invokeLater(() -> {
            if ("1".equals(SettingsStore.getSetting("debug-ui"))) {
                new DebugControlsFrame().setVisible(true);
            }

            if (args[0].startsWith("ninja")) {
                JOptionPane.showConfirmDialog(
                    null,
                    "We've updated Orderscope - Ninja adapter.\nPlease import again 'Orderscope xRay' indicator located in \"C:\\Program Files\\Orderscope\\NT\\OrderscopeIndicator.zip\".\n",
                    "Outdated Orderscope xRay indicator",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE
                );
            }

            boolean ordersLoading;
            LaunchingPadDialog launchDialog = new LaunchingPadDialog();
            launchDialog.setLocationRelativeTo(null);

            try {
                setSplashStatus("");

                // Keeps the splash visible for at least one second after startup began. Example:
                // if 300 ms have passed, the delta is 700,000,000 ns and the sleep is 700 ms. If
                // more than a second has passed, the delta is not positive and there is no sleep.
                long oneSecondInNanos = 1000_000_000L;
                long timeDeltaInNanos = initialTime - NanoClock.currentTimeNanos() + oneSecondInNanos;
                if (timeDeltaInNanos > 0) {
                    long timeInMillis = timeDeltaInNanos / 1000_000L;
                    Thread.sleep(timeInMillis);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            splashWindow.dispose();
            splashWindow = null;

            launchDialog.setVisible(true);
            ordersLoading = launchDialog.isOrdersLoading();

            // Leaving the dialog without choosing to load ends the process, which runs the
            // shutdown hooks.
            if (!ordersLoading) {
                System.exit(0);
            }

            generateTestErrors();

            VersionInfo.initialized = launchDialog.isExternalLiveMode();

            VersionInfo.dataRecording = launchDialog.isRecordLiveData();
            VersionInfo.ordersRecording = launchDialog.isRecordOrders();

            String mode;
            if (launchDialog.isReplayMode()) {
                mode = "replay";
                recordingName = launchDialog.getSelectedReplayFile();
                LicenseActivation.enableAllDefaults();
            }
            else {
                mode = "multiplatform";
            }

            // Only live (multiplatform) mode counts as enabled; this flag later decides whether a
            // restart is scheduled.
            VersionInfo.enabled = !mode.equals("replay");
            VersionInfo.buildLabel = mode;

            // Reads a key derived from buildLabel, so it must run after buildLabel is set
            // above.
            restoreWorkspaceFile(launchDialog);

            // Uses recordingName, which must already have been updated above for replay mode.
            BookmapApi dataSource = createDataSource(mode);

            WindowContentPanel windowPanel = new WindowContentPanel(true);

            Log.info("type: " + mode);
            if (mode.equals("replay") ) {
                mainFrame = new ReplayPanel(dataSource, windowPanel);
            }
            else if (mode.equals("multiplatform") ) {
                // createDataSource returns a MultiplatformLiveChart for this mode, so the cast
                // holds.
                mainFrame = new SubscribePanel((MultiplatformLiveChart)dataSource, windowPanel);
            }

            // Shutdown handling and JOptionPane dialogs without an explicit parent both use the
            // newly built main frame.
            GlobalExceptionHandler.setShutdownTarget(mainFrame);

            // parent frame for option panes
            JOptionPane.setRootFrame(mainFrame.getFrame());

            mainFrame.setVisible(true);
            windowPanel.getFrame().setVisible(true);

            Log.info("PLATFORM", MainPanel.getDefaultPlatformName());
            Log.info("LIVE", Boolean.toString(VersionInfo.enabled));
            Log.info("REAL TRADING", Boolean.toString(VersionInfo.initialized));
            Log.info("DATA RECORDING", Boolean.toString(VersionInfo.dataRecording));
            Log.info("ORDERS RECORDING", Boolean.toString(VersionInfo.ordersRecording));
            Log.info("WORKING DIR", AppPaths.workingDir);

            // The update check runs on its own thread named "Updates" so the EDT is not held.
            Utils.newNamedThread(() -> UpdateManager.checkOnStartup(dataSource), "Updates").start();
            if (VersionInfo.enabled) {
                RestartScheduler.getInstance().setWorkspace(mainFrame);
                RestartScheduler.getInstance().setSessionManager(dataSource);
                RestartScheduler.getInstance().scheduleRestart();
            }

            FrameBlinker.getInstance().setFrame(mainFrame);

            if (launchDialog != null) {
                // Queued as a later EDT event, so the progress dialog closes after the main frames
                // have been shown.
                SwingUtilities.invokeLater(() -> launchDialog.closeProgressDialog());
            }
        });
    }

    /**
     * Error injection driven by settings. generate_error throws immediately on the EDT.
     * generate_error_with_cause makes a scheduler task throw a NullPointerException, which get
     * wraps and this method rethrows as a RuntimeException with that cause chain.
     * generate-edt-violation creates a JFrame off the EDT for the repaint manager to catch.
     */
    private static void generateTestErrors() {
        String generateError = SettingsStore.getSetting("generate_error");
        if (generateError != null) {
            throw new RuntimeException(generateError);
        }

        String generateErrorDelayed = SettingsStore.getSetting("generate_error_with_cause");
        if (generateErrorDelayed != null) {
            try {
                SharedScheduledExecutor.getInstance().getScheduler().submit(() -> {
                    throw new NullPointerException(generateErrorDelayed);
                }).get();
            }
            catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        boolean generateEdtViolation = SettingsStore.getBooleanSettingOrDefault("generate-edt-violation", false);
        if (generateEdtViolation) {
            new Thread(() -> {
                new JFrame().setVisible(true);
            }, "EDT violation test").start();
        }
    }

    private static void restoreWorkspaceFile(LaunchingPadDialog launchDialog) {
        // Example: in replay mode the key is "replay_workspace_file". If a saved file exists but
        // the user did not pick the previous workspace, null is loaded; otherwise the stored
        // value, which may itself be null, is loaded.
        String workspaceFile = SettingsStore.getSetting(VersionInfo.buildLabel + "_workspace_file");
        if (launchDialog != null && workspaceFile != null && !launchDialog.isPreviousWorkspace()) {
            SettingsStore.loadWorkspace(null);
        }
        else {
            SettingsStore.loadWorkspace(workspaceFile);
        }
    }

    private static void applyLogLevel() {
        String logLevel = SettingsStore.getSetting("log_level");
        if (logLevel != null) {
            try {
                int level = Integer.parseInt(logLevel);
                // Only 1 to 7 are applied. For example "3" maps through fromInt, while "9" or a
                // non-numeric value leaves the current level unchanged.
                if (level >= 1 && level <= 7) {
                    Log.setLogLevel(Log.LogLevel.fromInt(level));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns a MultiplatformLiveChart for "multiplatform" and, for "replay", a
     * BookmapReplayProvider only when recordingName still holds its default; any other case
     * returns null.
     */
    private static BookmapApi createDataSource(String mode) {
        LiveChart dataSource = null;

        if (mode.equals("replay")) {
            if (recordingName.equals("Recorded by Bookmap")) {
                dataSource = new BookmapReplayProvider(recordingName);
            }
        }
        else if (mode.equals("multiplatform")) {
            dataSource = new MultiplatformLiveChart();
        }

        return dataSource;
    }

    public static void activate() {
        LicenseActivation.activateLicense(false, false, null);

        // If licensing did not activate, the splash is disposed and the activation dialog is
        // shown. The flag is then checked again, and the process exits with status 0 if it is
        // still not activated.
        if (!FeatureFlags.activated) {
            Utils.runNowOrWait(() -> {
                splashWindow.dispose();
                ActivationDialog2 activationDlg = new ActivationDialog2("0");
                activationDlg.setVisible(true);

                if (!FeatureFlags.activated) {
                    System.exit(0);
                }
            });
        }
    }

    private static void setSplashStatus(String message) {
        // Calls from the EDT update the splash immediately; calls from other threads are queued
        // behind earlier EDT events.
        if (SwingUtilities.isEventDispatchThread()) {
            splashWindow.setMessage(message);
        }
        else {
            SwingUtilities.invokeLater(() -> splashWindow.setMessage(message));
        }
    }

    public static boolean setLoggedOut(boolean loggedOut) {
        // Returns the value just assigned.
        return Main.loggedOut = loggedOut;
    }
}
