/*
 * Finds Layer 0 data modules from two sources: a list file of class-name and jar-path lines, and
 * entry points found in jars under the external modules directory. Each class is loaded in its own
 * class loader, and the loader records whether its jar passes the permissions check.
 * loadReplayModules keeps only modules allowed by feature flags, permission and any date-license
 * annotation, then replaces the replay registry's list. loadLiveModules caps the count at the
 * external provider slots, stores the modules, and removes later entries repeating an earlier
 * class name. Parse, scan and class-loading failures are rethrown as RuntimeException.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer0.annotations.Layer0DateLicensed;
import velox.api.layer0.annotations.Layer0LiveModule;
import velox.api.layer0.annotations.Layer0ReplayModule;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;
import velox.bookmap.AliasProviderMessage.ModuleEntry;
import velox.common.Utils;
import velox.config.beans.strategy.EntryPoint;

/**
 * Class to load external L0 modules
 */
public class ExternalModuleLoader {

    /**
     * Scanned for jar files by both public loaders, in addition to the entries named in the list
     * files.
     */
    public static final File externalModulesDir = AppPaths.resolve("API/Layer0ApiModules").toFile();

    /**
     * Loads L0 modules, returns list of loaded module classes
     *
     * @param listFileName list file name e.g. {@code external-reader-modules.txt}
     * @param dir to scan for jar files
     *
     * @param annotationClass {@code Class<Layer0ReplayModule>} or {@code Class<Layer0LiveModule>}
     *
     * @return a list of loaded module classes
     */
    private static List<ModuleEntry> loadModules(String listFileName, File dir,
                                                 Class<? extends Annotation> annotationClass) {
        List<ModuleEntry> modules = new ArrayList<>();

        // List files, and relative jar paths inside them, are resolved against this
        // lib/UserModules/L0/ directory.
        final String layer0ModulesListPath = TimerFactory.getBaseDir(NativeLoader.class) + "lib/UserModules/L0/";

        ArrayList<Pair<String, File>> classNameFilePairs = new ArrayList<>();
        File entryData = new File(layer0ModulesListPath + listFileName);

        try (Scanner scanner = new Scanner(entryData)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                // Blank lines and lines starting with # are skipped, so the list file may carry
                // comments.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits only at the first space, so the jar path may contain spaces: "a.b.Reader
                // my mods/r.jar" gives class a.b.Reader and path "my mods/r.jar". A non-empty line
                // without a space yields a one-element array, and reading data[1] throws.
                String[] data = line.split(" ", 2);
                String classNameData = data[0];
                String fileNameData = data[1];

                // Path.resolve returns an absolute path unchanged, so entries may name jars
                // anywhere, while relative ones are taken beside the list file.
                File file = new File(layer0ModulesListPath).toPath().resolve(fileNameData).toFile();

                classNameFilePairs.add(new ImmutablePair<>(classNameData, file));
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Failed to parse get entries from " + listFileName, e);
        }

        if (dir.exists() && dir.isDirectory()) {
            // listFiles promises no order, so the order of scanned jars, and which of two scanned
            // duplicates loadLiveModules keeps, follows the file system; list-file entries always
            // come before scanned ones.
            for (File jar: dir.listFiles()) {
                if (!jar.getName().endsWith(".jar")) {
                    continue;
                }
                try {
                    EntryPoint[] entries = StrategyLoader.findEntryPoints(jar, annotationClass);
                    // Only entry points whose mode is null become modules, each paired with the
                    // jar it was found in.
                    Arrays.stream(entries).filter(entry -> entry.mode == null).map(entry -> new ImmutablePair<>(entry.className, jar)).forEach(pair -> classNameFilePairs.add(pair));
                } catch (ClassNotFoundException | IOException e) {
                    throw new RuntimeException("Failed to load external module from " + jar.getAbsolutePath(), e);
                }
            }
        }

        try {

            for (Pair<String, File> pair: classNameFilePairs) {
                String className = pair.getLeft();
                File jar = pair.getRight();
                // Normalizing to an absolute path makes the class loader URL and the permission
                // check use the same file, however the path was written.
                jar = jar.toPath().toAbsolutePath().normalize().toFile();

                // Each class gets a fresh ModuleClassLoader over its jar, with this loader's class
                // loader as parent, and initialize true runs its static initializers now. A single
                // class that cannot be found aborts the whole load.
                Class<?> clazz = Class.forName(className, true,
                        new ModuleClassLoader(
                                new URL[] {jar.toURI().toURL()},
                                ExternalModuleLoader.class.getClassLoader(),
                                className));
                boolean isPermitted = false;
                // A path that is not a regular file is recorded as not permitted instead of being
                // read.
                if (jar.isFile()) {
                    byte[] fileContent = FileBytesReader.read(jar);
                    isPermitted = PermissionsManager.getInstance()
                            .isPermitted(fileContent);
                }
                modules.add(new ModuleEntry(clazz, isPermitted));
            }
            return modules;
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException("Failed to load L0 module", e);
        }
    }

    public final static void loadReplayModules() {
        // Calling this while replay is disabled throws before any file is read.
        if (!FeatureFlags.allowReplay) {
            throw new IllegalStateException();
        }
        List<ModuleEntry> modules =
            loadModules("external-reader-modules.txt", externalModulesDir, Layer0ReplayModule.class);

        List<Class<?>> accruedModules = modules.stream().filter(m -> {
            // A module passes if quant features are enabled or its jar was permitted; a
            // Layer0DateLicensed annotation then also requires the adapter flag for its value,
            // which counts as false when absent.
            boolean allowed = FeatureFlags.allowQuant || m.permitted;
            if (allowed) {
                Layer0DateLicensed annotation = m.moduleClass.getAnnotation(Layer0DateLicensed.class);
                if (annotation != null) {
                    allowed = FeatureFlags.ChartOptions.adapterFields.getOrDefault(annotation.value(), false).booleanValue();
                }
            }
            Log.info("Replay module " + (allowed ? "loaded" : "not allowed by license") + ": " + m.moduleClass.getName());
            return allowed;
        }).map(t -> t.moduleClass).collect(Collectors.toList());
        Log.info("Loaded " + accruedModules.size() + "/" + modules.size() + " external replay modules");
        // The registry is cleared and refilled rather than merged, so a module missing from the
        // latest scan disappears on reload.
        ReplayModuleRegistry.moduleClasses.clear();
        ReplayModuleRegistry.moduleClasses.addAll(accruedModules);
    }

    public final static void loadLiveModules() {
        List<ModuleEntry> modules =
                loadModules("external-live-modules.txt", externalModulesDir, Layer0LiveModule.class);
        Log.info("Loaded " + modules.size() + " external live modules");

        AliasProviderMessage.liveModules.clear();

        if (modules.size() > 0) {

            // The cap is checked before repeated class names are removed below, so the same class
            // in two jars counts twice.
            if (modules.size() > ProviderType.getExternalProvidersCount()) {
                throw new RuntimeException("Current version does not support more than " +
                        ProviderType.getExternalProvidersCount() + " external data provider at a time.\n" +
                        "Please remove unnecessary providers from the configuration file.");
            }

            AliasProviderMessage.liveModules.addAll(modules);
        }
        boolean collision = false;
        // Removing from the list inside its for-each loop would break that iteration, so after a
        // removal the loop breaks and the scan restarts until a full pass finds no repeat. With A
        // from jar1, B, then A from jar2, the first pass at A removes the jar2 copy and restarts,
        // and the second pass ends with A from jar1 and B.
        do {
            collision = false;
            for (ModuleEntry entry: AliasProviderMessage.liveModules) {
                String className = entry.moduleClass.getName();
                collision = AliasProviderMessage.liveModules.removeIf(other -> other !=  entry && className.equals(other.moduleClass.getName()));
                if (collision) {
                    String errorMessage = "Layer 0 modules name collision, class\n" + className + " is loaded from multiple jar files.\n"
                            + "Only the first file loaded - please remove one of conflicting modules.";
                    // One dialog is shown per repeated class name, however many copies removeIf
                    // dropped.
                    Utils.runNowOrWait(() -> JOptionPane.showMessageDialog(null, errorMessage));
                    break;
                }
            }
        } while (collision);
    }
}
