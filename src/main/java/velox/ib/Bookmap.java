/*
 * Launches the application after preparing its Config and Feeds folders. On first run, detected by
 * a missing multiplatform config, it copies bundled installer directories found beside the code
 * location into those folders. It then rewrites relative references in the main JSON config into
 * absolute paths before passing control to Main.
 */
package velox.ib;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;

import velox.bookmap.AppPaths;

public class Bookmap {
    private static final Path configPath = AppPaths.resolve("Config");
    private static final Path feedsPath = AppPaths.resolve("Feeds");

    private static final Path multiplatformConfigPath = configPath.resolve("default.multiplatform_bmw");
    private static final Path bookmapConfigPath = configPath.resolve("bookmap_config_v5.json");

    private static void installBundledConfigs() {
        try {
            // The code source is the jar or classes folder; its parent holds the installer
            // directories. getPath on the URI decodes escapes such as %20.
            String rootDir = new File(Bookmap.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath())
                    .toPath().getParent().normalize().toString();
            File bundledConfigPath = new File(rootDir, "installer_config");
            File bundledFeedsPath = new File(rootDir, "installer_feeds");

            // Copies into the target folders, creating them as needed; a missing source directory
            // surfaces as an IOException, rethrown unchecked.
            FileUtils.copyDirectory(bundledConfigPath, configPath.toFile());
            FileUtils.copyDirectory(bundledFeedsPath, feedsPath.toFile());

            rewriteConfigPaths();
        } catch (URISyntaxException|IOException cause) {
            throw new RuntimeException("Failed preparing bookmap configs", cause);
        }
    }

    private static void rewriteConfigPaths() throws IOException {
        File bcPath = configPath.resolve(bookmapConfigPath).toFile();

        // quoteReplacement keeps backslashes in Windows paths from being read as group references;
        // for example ../Feeds becomes the full Feeds path.
        String modifiedContent = FileUtils.readFileToString(bcPath, StandardCharsets.UTF_8)
                .replaceAll("../Feeds", Matcher.quoteReplacement(feedsPath.toString()))
                .replaceAll("default.multiplatform_bmw", Matcher.quoteReplacement(multiplatformConfigPath.toString()));

        FileUtils.writeStringToFile(bookmapConfigPath.toFile(), modifiedContent, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) {
        // Only the multiplatform config's presence is checked, so a partial earlier install is not
        // repaired.
        if (!Files.exists(multiplatformConfigPath)) installBundledConfigs();

        Main.main(args);
    }
}
