package velox.ib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import velox.bookmap.AppPaths;
import velox.bookmap.FeatureFlags;
import velox.bookmap.LaunchingPadDialog;
import velox.bookmap.LicenseFacade;
import velox.bookmap.SplashScreenFrame;

/**
 * The program's start, as the start command runs it, in a JVM of its own (it ends with
 * System.exit) with an empty user folder: the splash, the startup sequence, then the activation
 * gate. Without a license the gate refuses, the activation dialog is shown instead of the launch
 * pad, and closing it ends the program with status 0.
 */
class ActivationGateStartTest {

    @Test
    void startReachesTheActivationDialogAndTheGateRefuses() throws Exception {
        Path home = Files.createTempDirectory("start-home");
        Path out = home.resolve("harness.out");
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                Harness.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(out.toFile())
                .start();
        boolean ended = process.waitFor(4, TimeUnit.MINUTES);
        if (!ended) {
            process.destroyForcibly();
        }
        List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
        String output = String.join("\n", lines);

        assertTrue(ended, output);
        assertTrue(lines.contains("splash shown"), output);
        assertTrue(lines.contains("activation dialog shown"), output);
        assertTrue(lines.contains("activated=false licensed=false"), output);
        assertTrue(lines.contains("launch pad shown=false"), output);
        assertEquals(0, process.exitValue(), output);
        // The bundled settings were copied into the user folder and point at the copied workspace.
        Path config = home.resolve(Path.of(AppPaths.dataDir).getFileName()).resolve("Config");
        assertTrue(Files.readString(config.resolve("bookmap_config_v5.json"))
                .contains(config.resolve("default.multiplatform_bmw").toString()), output);
    }

    /**
     * Runs the start command's main and reports what it shows; closes the activation dialog with
     * its Close button, after which the program exits by itself.
     */
    public static class Harness {
        public static void main(String[] args) throws Exception {
            new Thread(() -> Bookmap.main(new String[0]), "start").start();

            boolean splashSeen = false;
            Window dialog = null;
            long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
            while (dialog == null && System.currentTimeMillis() < deadline) {
                for (Window w : Window.getWindows()) {
                    splashSeen |= w instanceof SplashScreenFrame && w.isShowing();
                    if ("offering-wnd".equals(w.getName()) && w.isShowing()) {
                        dialog = w;
                    }
                }
                Thread.sleep(20);
            }
            if (splashSeen) {
                System.out.println("splash shown");
            }
            if (dialog == null) {
                System.out.println("no activation dialog");
                System.exit(2);
            }
            System.out.println("activation dialog shown");
            System.out.println("activated=" + FeatureFlags.activated + " licensed=" + LicenseFacade.isLicensed());
            boolean launchPad = false;
            for (Window w : Window.getWindows()) {
                launchPad |= w instanceof LaunchingPadDialog && w.isShowing();
            }
            System.out.println("launch pad shown=" + launchPad);
            System.out.flush();

            AbstractButton close = findButton(dialog, "Close");
            SwingUtilities.invokeLater(close::doClick);
            Thread.sleep(TimeUnit.MINUTES.toMillis(1));
            System.out.println("still running after Close");
            System.exit(3);
        }

        private static AbstractButton findButton(Container container, String text) {
            for (Component c : container.getComponents()) {
                if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                    return (AbstractButton) c;
                }
                if (c instanceof Container) {
                    AbstractButton found = findButton((Container) c, text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
