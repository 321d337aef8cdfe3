/*
 * Keeps the application's settings in two JSON roots: general settings held in a SettingsStorage
 * under a versioned name, and workspace settings read from and written to a chosen file. A lazily
 * created singleton migrates an older general file, loads it or falls back to defaults, and
 * applies the time zone. A workspace must then be loaded or reset before the methods that read
 * workspaceSettings are used. Chart and strategy settings live in both roots, guarded by
 * generalLock and workspaceLock. Saves hand DiagnosticsLogs events whose JSON is built only when
 * getEvent is called.
 */
package velox.bookmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.settings.StrategySettingsVersion;
import velox.common.Utils;
import velox.config.beans.BookMapSettings;
import velox.config.beans.ChartSettings;
import velox.config.beans.SettingsRoot;
import velox.config.beans.StrategySettingsEntry;
import velox.config.beans.Subscription;
import velox.config.beans.WindowPosition;
import velox.config.beans.strategy.StrategiesSettings;
import velox.embedded.SettingsStorage;

public class SettingsManager {
    /**
     * Set by init or by the first getInstance call and never replaced afterwards.
     */
    private static SettingsManager instance;

    /**
     * The six Gson instances share one base setup and differ only in the annotation classes passed
     * to AnnotationExclusionStrategy; the Export variants and chartGson add MarkerAnnotation and
     * are used only to build diagnostic event JSON, while the rest read and write real files and
     * strategy text.
     */
    private static final Gson generalGson;

    private static final Gson workspaceGson;

    private static final Gson chartImportGson;

    private static final Gson generalExportGson;

    private static final Gson workspaceExportGson;

    private static final Gson chartGson;

    /**
     * The 7 in this name is the same version that saveWorkspaceTo stamps and that loadWorkspace
     * and importChartSettings accept, so these values change together.
     */
    private static final String generalFileName = String.format("bookmap_config_v%d.json", 7);

    /**
     * Null until a workspace is loaded or reset.
     */
    private File workspaceFile;
    /**
     * Guards workspaceSettings and workspaceFile, as generalLock does generalSettings; methods
     * declared synchronized take the instance monitor, which is a separate lock.
     */
    private Object workspaceLock = new Object();
    private Object generalLock = new Object();
    private SettingsRoot generalSettings;
    private SettingsRoot workspaceSettings;
    /**
     * Raised by each loadWorkspace call that returns true, so callers can spot a workspace switch
     * by comparing values.
     */
    private long changeCounter = 0;
    private final String instanceId = TimerFactory.newInstanceId();
    /**
     * Backs only the general settings file; workspace and chart files are read and written by
     * path.
     */
    private final SettingsStorage storage;
    static {
        // Skips nothing, but fails fast on non-JDK classes that lack a no-argument constructor
        ExclusionStrategy exclusionStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return false;
            }

            // Gson consults this for each type it builds an adapter for, so a settings bean
            // without a no-argument constructor makes the first toJson or fromJson touching it
            // throw. JDK types, enums, arrays, primitives and synthetic classes are exempt.
            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                if(!clazz.isEnum() && !clazz.isArray() && !clazz.isPrimitive() && !clazz.isSynthetic() &&
                        !packageOf(clazz).startsWith("java.") &&
                        !packageOf(clazz).startsWith("javax.")) {
                    try {
                        clazz.getDeclaredConstructor();
                    } catch (NoSuchMethodException e) {
                        Log.error("class = " + clazz);
                        Package packageName = clazz.getPackage();
                        Log.error("package = " + packageName);
                        if(packageName != null) {
                            Log.error("packageName = " + clazz.getPackage().getName() + " (" + packageOf(clazz) + ")");
                        }
                        throw new RuntimeException(clazz + " default constructor not found", e);
                    }
                }

                return false;
            }

            // Cuts the class name at its last dot: velox.config.beans.ChartSettings gives
            // velox.config.beans, a nested a.B$C gives a, and a class with no package gives the
            // empty string. Unlike getPackage, it never returns null.
            private String packageOf(Class<?> clazz) {
                String className = clazz.getName();
                int lastDotIndex = className.lastIndexOf('.');
                if (lastDotIndex != -1) {
                    return className.substring(0, lastDotIndex);
                } else {
                    return "";
                }
            }
        };

        // Each setExclusionStrategies call adds to the builder's strategies rather than replacing
        // them, so the loop stacks one AnnotationExclusionStrategy per annotation class on top of
        // the constructor check.
        Function<Class<?>[], Gson> gsonCreator = classes -> {
            GsonBuilder gsonBuilder = new GsonBuilder()
                    .serializeNulls()
                    .serializeSpecialFloatingPointValues()
                    .enableComplexMapKeySerialization()
                    .setExclusionStrategies(exclusionStrategy)
                    .setPrettyPrinting();
            
            for (Class<?> clazz : classes) {
                gsonBuilder.setExclusionStrategies(new AnnotationExclusionStrategy(clazz));
            }
            return gsonBuilder.create();
        };

        generalGson = gsonCreator.apply(new Class[]{FieldMarker.class, SettingsFieldOnly.class});

        workspaceGson = gsonCreator.apply(new Class[]{ExcludeFromSerialization.class, SettingsFieldOnly.class});

        chartImportGson = gsonCreator.apply(new Class[]{ExcludeFromSerialization.class});

        generalExportGson = gsonCreator.apply(new Class[]{FieldMarker.class, SettingsFieldOnly.class, MarkerAnnotation.class});

        workspaceExportGson = gsonCreator.apply(new Class[]{ExcludeFromSerialization.class, SettingsFieldOnly.class, MarkerAnnotation.class});

        chartGson = gsonCreator.apply(new Class[]{ExcludeFromSerialization.class, MarkerAnnotation.class});

    }

    /**
     * Used by getInstance when init was not called first.
     */
    private SettingsManager()
    {
        // If settings were not initialized - init with default storage
        this(new FileSettingsStorage());
    }

    /**
     * Migration must run before loading so the current name can pick up older data, and defaults
     * must be in place before applyTimeZone reads generalSettings. No workspace is loaded here, so
     * workspaceSettings stays null until loadWorkspace runs.
     */
    private SettingsManager(SettingsStorage storage) {
        this.storage = storage;

        migrateGeneralFile();
        boolean loaded = loadGeneralSettings();

        if(!loaded) {
            Log.info("Loading default settings.");
            loadDefaultGeneralSettings();
        }

        applyTimeZone();
    }

    /**
     * Runs only at construction; later changes to the time zone setting are not pushed to
     * TimeContext here.
     */
    private void applyTimeZone() {
        TimeContext.setTimeZone(getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone());
    }

    /**
     * Change storage for current instance
     * Must be called before the settings manager first used
     */
    public synchronized static void init(SettingsStorage storage) {
        // Throws once getInstance has created the default instance, so init has to run before any
        // getInstance call.
        if (instance != null) {
            throw new IllegalStateException("Already initialized");
        }
        instance = new SettingsManager(storage);
    }

    public synchronized static SettingsManager getInstance()
    {
        // Shares the class monitor with init, so concurrent first calls build a single instance.
        if(instance == null) {
            Log.debug("BookMapSettingsHolder", "Generate new instance");
            instance = new SettingsManager();
        }

        return instance;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    /**
     * Copies the bytes of the first older file found, trying versions in array order 6, 5, 4, to
     * the current name without changing them. With v5 and v4 present and no v6, v5 is copied.
     * Nothing happens if the current file exists or no older file does.
     */
    private void migrateGeneralFile() {
        if (storage.loadSettings(generalFileName) != null) {
            // Nothing to migrate
            return;
        }

        // Check previous versions of settings for migration
        for (int version : CompatibleVersions.versions) {
            String fileName = String.format("bookmap_config_v%d.json", version);
            byte[] data = storage.loadSettings(fileName);
            if (data != null) {
                storage.saveSettings(generalFileName, data);
                return;
            }
        }
    }

    /**
     * Returns false when storage has no data, the text is blank, or parsing or reattaching throws.
     * Exceptions are swallowed, with only their simple class name logged, so the constructor then
     * replaces generalSettings with defaults even if a parsed root was already assigned.
     */
    private boolean loadGeneralSettings() {
        synchronized (generalLock) {
            boolean success = false;
            try {
                byte[] data = storage.loadSettings(generalFileName);
                String json = data == null ? null : new String(data, StandardCharsets.UTF_8);

                Log.trace("General setting", json);

                if (json == null || json.trim().isEmpty()) {
                    Log.info("No General settings to process.");
                } else {
                    generalSettings = generalGson.fromJson(json, SettingsRoot.class);
                    // Each chart gets reattachDetachedColumns right after parsing; loadWorkspace
                    // does the same for workspace charts.
                    generalSettings.getSettings().getChartsSettings().stream().forEach(ChartSettings::reattachDetachedColumns);
                    success = true;
                }
            } catch (Exception e) {
                Log.warn("General settings error: " + e.getClass().getSimpleName());
                // IGNORE
            }

            return success;
        }
    }

    /**
     * A stored entry is used only if its version equals the class's currentVersion or is listed in
     * its compatibleVersions. Otherwise, or with no entry, a new instance from the no-argument
     * constructor is saved under strategyId and returned, replacing any incompatible entry. A null
     * chartAlias selects the global strategy map in general settings.
     */
    public <T> T loadStrategySettings(String chartAlias, String strategyId, Class<T> clazz) throws InstantiationException, IllegalAccessException {
        StrategySettingsVersion annotation = clazz.getAnnotation(StrategySettingsVersion.class);

        if (annotation == null) {
            throw new RuntimeException("Settings class " + clazz + " should have "
                    + StrategySettingsVersion.class + " annotation to be loaded from settings");
        }

        T loadedFromSettings = null;
        boolean exisiting = false;

        Map<String, StrategySettingsEntry> strategiesSettings;
        if (chartAlias != null) {
            strategiesSettings = getChartSettings(chartAlias).getStrategiesSettings();
        } else {
            strategiesSettings = getGeneralSettings().getStrategiesGlobalSettings();
        }

        StrategySettingsEntry entry = strategiesSettings.get(strategyId);
        if (entry != null) {
            if (isVersionCompatible(entry.version, annotation.currentVersion(), annotation.compatibleVersions())) {
                // Stored text is read with generalGson whichever root it came from, matching how
                // saveStrategySettings writes it.
                loadedFromSettings = generalGson.fromJson(entry.text, clazz);
                exisiting = true;
            }
        }

        if (exisiting) {
            return loadedFromSettings;
        }

        T value;
        try {
            // setAccessible allows private constructors; InstantiationException and
            // IllegalAccessException from newInstance propagate as declared, and the other
            // reflective failures become IllegalArgumentException.
            Constructor<T> noArgsConsctructor = clazz.getDeclaredConstructor();
            noArgsConsctructor.setAccessible(true);
            value = noArgsConsctructor.newInstance();
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException  e) {
            throw new IllegalArgumentException("Provided class missing a no-argument constructor", e);
        }
        saveStrategySettings(chartAlias, strategyId, value, clazz);
        return value;
    }

    /**
     * The object is serialized with generalGson and stored with the annotation's currentVersion.
     * For a chart, the entry goes into the fresh copy from getChartSettings, renamed to
     * chartAlias, which saveChartSettingsNoCopy merges back into both roots; a null copy means
     * nothing is saved. The global case changes only memory and reaches storage on the next
     * saveGeneralSettings.
     */
    public <T> void saveStrategySettings(String chartAlias, String strategyId, Object settings, Class<T> clazz) {
        StrategySettingsVersion annotation = clazz.getAnnotation(StrategySettingsVersion.class);
        if (annotation == null) {
            throw new RuntimeException("Settings class " + clazz + " should have "
                    + StrategySettingsVersion.class + " annotation to be saved to settings");
        }

        int version = annotation.currentVersion();
        String text = generalGson.toJson(settings);
        if (chartAlias == null) {
            getGeneralSettings().getStrategiesGlobalSettings().put(strategyId, new StrategySettingsEntry(version, text));
        } else {
            ChartSettings chartSettings = getChartSettings(chartAlias);
            if (chartSettings != null) {
                chartSettings.getStrategiesSettings().put(strategyId, new StrategySettingsEntry(version, text));
                saveChartSettingsNoCopy(chartSettings);
            }
        }
    }

    /**
     * Stored 2 with current 3 and compatible {1, 2} gives true; stored 0 gives false.
     */
    private boolean isVersionCompatible(int version, int currentVersion, int[] compatibleVersions) {
        if (version == currentVersion) {
            return true;
        } else {
            for (int compatibleVersion : compatibleVersions) {
                if (version == compatibleVersion) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns false only in interactive mode when the user asks for another file or closes the
     * dialog, after putting back the previous file and settings. A null or missing fileName, an
     * empty file or the New workspace choice yields a fresh untitled workspace and true. A failure
     * while reading or parsing restores the previous state and is rethrown wrapped. The path goes
     * into SettingsStore only when the file itself is kept.
     */
    public boolean loadWorkspace(Component owner, String fileName, boolean interactive) {
        synchronized (workspaceLock) {
            File previousFile = workspaceFile;
            SettingsRoot previousSettings = workspaceSettings;
            // The warning appears even when interactive is false, and loading continues as if no
            // file had been given.
            if (fileName != null && !new File(fileName).exists()) {
                // Attempt to continue even if a file doesn't exist
                Utils.showMessageNow(null, "Workspace does not exist: " + fileName, "Can't load a workspace", JOptionPane.WARNING_MESSAGE);
                fileName = null;
            }

            if (fileName != null) {
                // Set before reading so the dialogs and SettingsStore see the new path; each
                // failure branch restores the previous value.
                workspaceFile = new File(fileName);
                try {
                    String s = Utils.readText(workspaceFile, Charset.forName("UTF-8"));
                    Log.trace("Workspace setting file content:\n", s);
                    if (s == null || s.trim().isEmpty()) {
                        Log.error("No workspace settings to load.");
                        // An empty file: start a new workspace instead
                        resetWorkspace();
                    } else {
                        workspaceSettings = workspaceGson.fromJson(s, SettingsRoot.class);

                        int version = workspaceSettings.getSettings().getVersion();
                        // Accepted versions are 7 and those in CompatibleVersions; a file with
                        // version 3 or 8 raises the mismatch dialog.
                        if (version != 7
                                && !CompatibleVersions.isSupportedVersion(version)) {
                            Log.info("Workspace versions incompatible: " + version);
                            
                            if(interactive) {
                                String[] options = new String[] {"Load another file", "New workspace", "Continue"};
                                // showOptionDialog returns the chosen option's index, or -1 when
                                // the dialog is closed; Continue is preselected.
                                int result = JOptionPane.showOptionDialog(owner,
                                        String.format("File version is %d, which is incompatible with current version %d.\n" +
                                                "Loading this file may lead to a crash or invalid behavior. This is not recommended.", version, 7),
                                        "Workspace version mismatch", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2]);
                                Log.info("Dialog result = " + result);
                                switch (result) {
                                case -1:
                                    // if a user closes dialog, interprets as if "Load a different file" button was clicked 
                                    Log.info("User selected: load another file (by closing dialog)");
                                    workspaceFile = previousFile;
                                    workspaceSettings = previousSettings;
                                    return false;
                                case 0:
                                    Log.info("User selected: load another file");
                                    workspaceFile = previousFile;
                                    workspaceSettings = previousSettings;
                                    return false;
                                case 1:
                                    Log.info("User selected: create new file");
                                    resetWorkspace();
                                    break;
                                case 2:
                                    Log.info("User selected: Continue");
                                    SettingsStore.putSetting(VersionInfo.buildLabel + "_workspace_file", workspaceFile.getAbsolutePath());
                                    break;
                                }
                            } else {
                                String[] options = new String[] {"New workspace", "Continue"};
                                // This dialog has no Load another file option, so this branch
                                // never returns false; closing it counts as New workspace.
                                int result = JOptionPane.showOptionDialog(null,
                                        String.format("File version is %d, which is incompatible with current version %d.\n" +
                                                "Loading this file may lead to a crash or invalid behavior. This is not recommended.", version, 7),
                                        "Workspace version mismatch", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                                Log.info("Dialog result = " + result);
                                switch (result) {
                                case -1:
                                    // if a user closes dialog, interpret as if "New workspace" was clicked 
                                    Log.info("User selected: create new file (by closing dialog)");
                                    resetWorkspace();
                                    break;
                                case 0:
                                    Log.info("User selected: create new file");
                                    resetWorkspace();
                                    break;
                                case 1:
                                    Log.info("User selected: Continue");
                                    SettingsStore.putSetting(VersionInfo.buildLabel + "_workspace_file", workspaceFile.getAbsolutePath());
                                    break;
                                }                                
                            }
                        } else {
                            SettingsStore.putSetting(VersionInfo.buildLabel + "_workspace_file", workspaceFile.getAbsolutePath());
                        }
                        // Also runs after a reset or Continue; a reset workspace has no charts to
                        // process.
                        workspaceSettings.getSettings().getChartsSettings().stream().forEach(ChartSettings::reattachDetachedColumns);
                    }
                } catch(Exception e) {
                    workspaceFile = previousFile;
                    workspaceSettings = previousSettings;
                    throw new RuntimeException(e);
                }
            } else {
                resetWorkspace();
            }
            // Counts every successful load, including those that ended in a fresh workspace.
            changeCounter +=1;
            return true;
        }
    }
    
    /**
     * The untitled file is only named here and nothing is written until a save. Chart entries a
     * new SettingsRoot may hold are cleared, so the workspace starts without charts.
     */
    private void resetWorkspace() {
        // The lock is reentrant, so loadWorkspace can call this while already holding
        // workspaceLock.
        synchronized (workspaceLock) {            
            workspaceSettings = new SettingsRoot();
            workspaceSettings.getSettings().getChartsSettings().clear();
            workspaceFile = createUntitledFile();
        }
    }

    public File getWorkspaceFile() {
        return workspaceFile;
    }

    public void setWorkspaceFile(File file) {
        workspaceFile = file;
    }

    public BookMapSettings getGeneralSettings() {
        return generalSettings.getSettings();
    }

    public void saveGeneralSettings() {
        synchronized (generalLock) {
            Log.debug("Convert general settings to JSON");
            // Serialized and written under generalLock, the lock that setMainWindowPosition,
            // setStrategiesSettings and storeChartSettings also take.
            String json = generalGson.toJson(generalSettings);
            Log.trace(json);
            storage.saveSettings(generalFileName, json.getBytes(StandardCharsets.UTF_8));
        }
        // The event JSON is built when getEvent is called, under generalLock with
        // generalExportGson, so it shows the settings at that moment rather than at save time.
        DiagnosticsLogs.recordEvent(new StatisticEvent() {
            @Override
            public String getType() {
                return "generalSettings";
            }

            @Override
            public String getEvent() {
                synchronized (generalLock) {
                    return generalExportGson.toJson(generalSettings);
                }
            }});
    }

    public BookMapSettings getWorkspaceSettings() {
        return workspaceSettings.getSettings();
    }

    public void saveWorkspace(List<String> tabNames) {
        // workspaceFile must already be set by loading, resetting or setWorkspaceFile; the assert
        // is checked only with assertions enabled.
        assert(workspaceFile != null);
        saveWorkspaceTo(workspaceFile, tabNames);
    }
    
    private File createUntitledFile() {
        // Local time to the second, giving
        // untitled-<year>-<month>-<day>-<hour>-<minute>-<second>.bmw inside
        // AppPaths.workspacesDir.
        String filenameTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        return new File(AppPaths.workspacesDir, "untitled-" + filenameTime + ".bmw"); 
    }

    public void saveWorkspaceTo(File newFile, List<String> tabNames) {
        synchronized (workspaceLock) {
            Log.debug("Convert workspace settings to JSON");

            // Runs first, so a tab without a subscription throws before the version is stamped or
            // anything is written.
            updateSubscriptions(tabNames);
            workspaceSettings.getSettings().setVersion(7);
            String json = workspaceGson.toJson(workspaceSettings);
            Log.trace(json);

            try {
                // Write errors are only logged; workspaceFile and the SettingsStore entry still
                // switch to newFile below.
                Utils.writeBytes(newFile, json.getBytes(StandardCharsets.UTF_8), false);
                Log.debug("Workspace settings are saved successfully.");
            } catch (Exception e) {
                Log.error("Error on save workspace application settings.", e);
            }
            workspaceFile = newFile;
            SettingsStore.putSetting(VersionInfo.buildLabel + "_workspace_file", workspaceFile.getAbsolutePath());
        }
        // As in saveGeneralSettings, the JSON is produced lazily, here with workspaceExportGson
        // under workspaceLock.
        DiagnosticsLogs.recordEvent(new StatisticEvent() {
            @Override
            public String getType() {
                return "workspaceSettings";
            }

            @Override
            public String getEvent() {
                synchronized (workspaceLock) {
                    return workspaceExportGson.toJson(workspaceSettings);
                }
            }});
    }
    
    /**
     * Rebuilds the list in tab order: subscriptions [A, B, C] with tabs [C, A] become [C, A],
     * dropping B, and a repeated tab name repeats its subscription. Matches are gathered before
     * the list is cleared, so a missing alias throws with the list untouched. The lock is the list
     * object itself.
     */
    private void updateSubscriptions(List<String> tabNames) {
        synchronized (getWorkspaceSettings().getSubscriptions()) {
            List<Subscription> newSubscriptions = new ArrayList<>();
            for (String alias : tabNames) {
                Subscription sub = findSubscription(alias);
                if (sub != null) {
                    newSubscriptions.add(sub);
                } else {
                    throw new RuntimeException("Subscription missing for tab " + alias + " - something is not right");
                }
            }
            getWorkspaceSettings().getSubscriptions().clear();
            getWorkspaceSettings().getSubscriptions().addAll(newSubscriptions);
        }
    }

    /**
     * Linear scan returning the first subscription with an equal alias, or null.
     */
    private Subscription findSubscription(String alias) {
        for (Subscription sub : getWorkspaceSettings().getSubscriptions()) {
            if (sub.getAlias().equals(alias)) {
                return sub;
            }
        }
        return null;
    }

    private void loadDefaultGeneralSettings() {
        synchronized (generalLock) {
            generalSettings = new SettingsRoot();
            generalSettings.getSettings().loadDefaultSettings();
        }
    }

    
    /**
     * Search order is workspace charts by symbol, then general charts unless newCHart is true,
     * then the general last-used chart settings whatever their symbol. The stored object itself is
     * returned, so changing it changes the settings; copyChartSettings hands out a copy instead.
     */
    public synchronized ChartSettings findChartSettings(String alias, boolean newCHart) {
        List<ChartSettings> wcharts = workspaceSettings.getSettings().getChartsSettings();
        for (ChartSettings chart : wcharts) {
            if (alias.equals(chart.getSymbol())) {
                return chart;
            }
        }
        // A new chart only takes a workspace match; null here tells copyChartSettings there is
        // nothing to copy.
        if (newCHart) {
            return null;
        }
        List<ChartSettings> gcharts = generalSettings.getSettings().getChartsSettings();
        for (ChartSettings chart : gcharts) {
            if (alias.equals(chart.getSymbol())) {
                return chart;
            }
        }
        return generalSettings.getSettings().getLastUsedChartSettings();
    }
    
    /**
     * Holds one ChartSettings reference in a final field; the holder makes no copy.
     */
    public static class ChartSettingsHolder {
        public final ChartSettings settings;
                
        public ChartSettingsHolder(ChartSettings settings) {
            this.settings = settings;
        }
    }

    public synchronized ChartSettings getChartSettings(String alias)
    {
        return copyChartSettings(alias, false);
    }
    
    /**
     * A non-null chartSettings is wrapped as given; only null triggers a copy looked up by alias.
     */
    public synchronized ChartSettingsHolder getChartSettingsHolder(String alias, final ChartSettings chartSettings) {
        return createChartSettingsHolder(alias, false, chartSettings);
    }
    
    public synchronized ChartSettingsHolder createChartSettingsHolder(String alias, boolean newCHart, final ChartSettings chartSettings) {
        ChartSettings copy = chartSettings == null ? copyChartSettings(alias, newCHart) : chartSettings;
        return new ChartSettingsHolder(copy);
    }
    
    /**
     * The copy takes alias as its symbol, so a fallback to another symbol's settings comes back
     * under the requested name: alias ES with only NQ stored returns an NQ-based copy with symbol
     * ES. Null is returned when nothing is found.
     */
    public synchronized ChartSettings copyChartSettings(String alias, boolean newCHart) {
        ChartSettings ref = findChartSettings(alias, newCHart);
        if (ref != null) {
            ref = new ChartSettings(ref, true);
            ref.setSymbol(alias);
        }
        return ref;
    }


    /**
     * Static, so it needs none of the singleton's state. The diagnostic event is recorded before
     * the version check, so declined files are logged too. A missing or unsupported version asks
     * the user, with Yes preselected, and any other answer returns null. Exceptions are logged and
     * whatever was parsed so far is returned, which is null when reading or parsing failed.
     */
    public static ChartSettings importChartSettings(File importChartSettingsFile, JFrame owner)
    {
        ChartSettings saved = null;
        try {
            String text = Utils.readText(importChartSettingsFile, StandardCharsets.UTF_8);

            Log.trace("Importing chart setting", text);

            saved = chartImportGson.fromJson(text, ChartSettings.class);
            String json = chartGson.toJson(saved);
            DiagnosticsLogs.recordEvent(new StatisticEvent() {
                @Override
                public String getType() {
                    return "chartSettingsLoad";
                }

                @Override
                public String getEvent() {
                    return json;
                }});
            // A missing version field gives null, which the check below treats as incompatible; %d
            // then prints null in the message.
            Integer version = saved.getVersion();
            if (version == null || (version != 7 && !CompatibleVersions.isSupportedVersion(version))) {
                Log.info("Chart settings import version mismatch " + version);
                velox.common.DialogChoice choice = Utils.showOptionDialog(owner,
                        "Incompatible version",
                        String.format("File version is %d, which is incompatible with current version %d.\n" +
                                "Loading this file may lead to a crash or invalid behavior. This is not recommended.", version, 7),
                        JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION,
                        new velox.common.DialogChoice[]{velox.common.DialogChoice.YES, velox.common.DialogChoice.NO},
                        velox.common.DialogChoice.YES);
                if (choice != velox.common.DialogChoice.YES) {
                    Log.info("Decided not to load");
                    saved = null;
                } else {
                    Log.info("Load chart settings anyway " + version);
                }
            }
        } catch(Exception e) {
            Log.warn("Error while loading chart settings: ", e);
        }
        return saved;
    }

    /**
     * The file is written with chartImportGson, the same setup importChartSettings reads with,
     * while chartGson only feeds the diagnostic event; the result of Utils.writeBytes is returned.
     */
    public synchronized boolean exportChartSettings(ChartSettings settings, File file)
    {
        String json = chartGson.toJson(settings);
        DiagnosticsLogs.recordEvent(new StatisticEvent() {
            @Override
            public String getType() {
                return "chartSettingsSave";
            }

            @Override
            public String getEvent() {
                return json;
            }});
        String s = chartImportGson.toJson(settings);
        return Utils.writeBytes(file, s.getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Stores a copy of settings in both roots but keeps the strategy settings already stored for
     * that symbol, if any.
     */
    public synchronized void saveChartSettings(ChartSettings settings)
    {
        storeChartSettings(settings, false);
    }

    /**
     * Keeps any stored entry object for the symbol and replaces only its strategy settings with
     * those of settings.
     */
    public synchronized void saveChartSettingsNoCopy(ChartSettings settings)
    {
        storeChartSettings(settings, true);
    }

    /**
     * The last-used copy and the general entry are made with attachColumns false, the workspace
     * entry with true. generalLock and workspaceLock are taken one after the other, never nested.
     */
    private void storeChartSettings(ChartSettings settings, boolean noCopy) {
        synchronized (generalLock) {
            generalSettings.getSettings().setLastUsedChartSettings(new ChartSettings(settings, false));
            upsertChartSettings(settings, noCopy, generalSettings.getSettings().getChartsSettings(), false);
        }
        synchronized (workspaceLock) {
            upsertChartSettings(settings, noCopy, workspaceSettings.getSettings().getChartsSettings(), true);
        }
    }

    private void upsertChartSettings(ChartSettings settings, boolean noCopy, List<ChartSettings> charts, boolean attachColumns) {
        // Every entry with this symbol is removed first and one entry is appended at the end, so
        // each symbol appears once afterwards.
        ChartSettings pastSetup = removeChartSettings(settings.getSymbol(), charts);
        // The old object keeps all its other fields and gets the new strategy settings; without an
        // old entry a copy of settings is stored.
        if (noCopy) {
            if (pastSetup == null) {
                pastSetup = new ChartSettings(settings, attachColumns);
            }
            pastSetup.setStrategiesSettings(settings.getStrategiesSettings());
            charts.add(pastSetup);
        } else {
            // Everything comes from settings except the strategy settings, which stay the old
            // entry's when there is one.
            ChartSettings newCopy = new ChartSettings(settings, attachColumns);
            if (pastSetup != null) {
                newCopy.setStrategiesSettings(pastSetup.getStrategiesSettings());
            } else {
                newCopy.setStrategiesSettings(settings.getStrategiesSettings());
            }
            charts.add(newCopy);
        }
    }

    private ChartSettings removeChartSettings(String symbol, List<ChartSettings> charts) {
        ChartSettings pastSetup = null;
        // Walking backwards keeps removals from shifting entries not yet visited. With several
        // matches the earliest one is returned: [ES at 0, NQ, ES at 2] returns the entry from
        // index 0 and leaves [NQ].
        for (int i = charts.size() - 1; i >= 0; i--) {
            ChartSettings chart = charts.get(i);
            if (symbol.equals(chart.getSymbol())) {
                pastSetup = chart;
                charts.remove(i);
            }
        }
        return pastSetup;
    }
        
    public synchronized StrategiesSettings getStrategiesSettings(boolean fromWorkspace) {
        // The workspace's strategies are used when fromWorkspace is true or when it has any; only
        // an empty workspace falls back to general settings. Either way the result is a new
        // StrategiesSettings built from the chosen one.
        if (fromWorkspace || !workspaceSettings.getSettings().getStrategiesSettings().isEmpty()) {
            return new StrategiesSettings(workspaceSettings.getSettings().getStrategiesSettings());
        } else {
            return new StrategiesSettings(generalSettings.getSettings().getStrategiesSettings());
        }
    }

    public void setStrategiesSettings(StrategiesSettings settings) {
        synchronized (generalLock) {
            // The same settings go into both roots via setFrom, each under its own lock.
            generalSettings.getSettings().getStrategiesSettings().setFrom(settings);
        }
        synchronized (workspaceLock) {
            workspaceSettings.getSettings().getStrategiesSettings().setFrom(settings);
        }
    }

    public WindowPosition getMainWindowPosition() {
        // Workspace position first, then general, then a default one
        return ObjectUtils.firstNonNull(
                workspaceSettings.getSettings().getMainWindowPosition(),
                generalSettings.getSettings().getMainWindowPosition(),
                new WindowPosition());
    }

    public void setMainWindowPosition(WindowPosition mainWindowPosition) {
        synchronized (generalLock) {
            // Each root gets its own WindowPosition instance rather than sharing the argument.
            generalSettings.getSettings().setMainWindowPosition(new WindowPosition(mainWindowPosition));
        }
        synchronized (workspaceLock) {
            workspaceSettings.getSettings().setMainWindowPosition(new WindowPosition(mainWindowPosition));
        }
    }

    /**
     * Remove all information about charts and it indicators
     */
    public synchronized void clearSettings()
    {
        synchronized (generalLock) {
            // A blank ChartSettings instead of null keeps the last-used fallback in
            // findChartSettings from returning null.
            generalSettings.getSettings().setLastUsedChartSettings(new ChartSettings());
            generalSettings.getSettings().getChartsSettings().clear();
            generalSettings.getSettings().getStrategiesGlobalSettings().clear();
        }
        synchronized (workspaceLock) {
            workspaceSettings.getSettings().getChartsSettings().clear();
            // Only the global strategy maps are cleared; the StrategiesSettings of both roots stay
            // as they are.
            workspaceSettings.getSettings().getStrategiesGlobalSettings().clear();
        }
    }

    public long getChangeCounter() {
        return changeCounter;
    }

    public String getWorkspaceFileName() {
        // Returns only the last path element, such as name.bmw; workspaceFile must be set.
        return workspaceFile.toPath().getFileName().toString();
    }

    
    /**
     * Reads one override entry from the general map, picked by edition, and removes it, so once
     * general settings are saved it is not applied again. Only EQUIPE, CT and CTU have overrides;
     * other editions change nothing. Calling getInstance also creates the singleton if needed.
     */
    public static void applyInitialOverrides() {
        BookMapSettings generalSettings = SettingsManager.getInstance().getGeneralSettings();
        Map<String, String> general = generalSettings.getGeneral();
        if (FeatureFlags.edition == FeatureFlags.EditionKind.EQUIPE) {
            // The value is a file path that becomes both the last replayed file list and the last
            // used path under the same label.
            String s = general.remove("override.cedro.replayFeedFile");
            if (s != null) {
                File[] f = new File[]{new File(s)};
                generalSettings.getReplaySettings().setLastReplayedAndUsedFiles("Recorded by Bookmap", f);
                generalSettings.getReplaySettings().setLastUsedFilePath("Recorded by Bookmap", f);
            }
        } else if (FeatureFlags.edition == FeatureFlags.EditionKind.CT
                || FeatureFlags.edition == FeatureFlags.EditionKind.CTU) {
            // CT and CTU read different keys; the value is a path resolved against the install
            // directory and imported like a user chart file, with no dialog owner.
            String sk = FeatureFlags.edition == FeatureFlags.EditionKind.CT
                    ? "override.ct.chartSettingsInitial" : "override.ctu.chartSettingsInitial";
            String s = general.remove(sk);
            if (s != null) {
                ChartSettings chartSettings = importChartSettings(new File(AppPaths.getInstallDir(), s).getAbsoluteFile(), null);
                // A declined or failed import returns null and leaves the last-used chart settings
                // as they were.
                if (chartSettings != null) {
                    generalSettings.setLastUsedChartSettings(chartSettings);
                }
            }
        }
    }
}
