/*
 * Runs an OpenGL availability test in a separate JVM on Windows and hands the result to callers
 * that block on it. checkOpenGlAsync marks the shared CheckState as started and spawns a check
 * thread. That thread starts a worker that launches the child, drains its output and records
 * success from its exit code, while the check thread polls every 100 ms and kills the child once
 * the process timeout passes. isOpenGlAvailable polls the same state until a result appears or its
 * own longer timeout ends; if checkOpenGlAsync was never called, it returns true without testing.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.common.utils.openglcheck.OpenGlCheckerStandalone;

public class OpenGlChecker {

    /**
     * Time the check thread allows the child process before killing it and recording failure.
     */
    private static final long processTimeoutMillis = TimeUnit.SECONDS.toMillis(10);

    /**
     * How long isOpenGlAvailable waits for a result, counted from its own call; it is longer than
     * the process timeout, so a timed-out child is normally reported before this wait ends.
     */
    private static final long resultTimeoutMillis = TimeUnit.SECONDS.toMillis(15);

    /**
     * Shared by the check thread, the worker and callers of isOpenGlAvailable; available stays
     * null until a result is recorded.
     */
    private final CheckState state = new CheckState();

    /**
     * Shows the dialog on the event dispatch thread, directly when already there, otherwise
     * blocking until the modal dialog is dismissed; interruption or a dialog exception is rethrown
     * unchecked.
     */
    public void showGpuAccelerationFailureDialog() {
        if (SwingUtilities.isEventDispatchThread()) {
            showFailureMessage();
        } else {
            try {
                SwingUtilities.invokeAndWait(this::showFailureMessage);
            } catch (InvocationTargetException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void showFailureMessage() {
        JOptionPane.showMessageDialog(null, "<html>System didn't pass GPU acceleration test." +
                        "<br>This might be due to broken drivers or antivirus blocking the test." +
                        "<br>" +
                        "You can still try enabling GPU acceleration in the settings, but result is not guaranteed.</html>",
                "GPU acceleration test failed", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns at once; on other systems started stays false, so isOpenGlAvailable later reports
     * true.
     */
    public void checkOpenGlAsync(String javaHome, String classpath) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            Log.info("Skipping OpenGL check as OS is not Windows");
            return;
        }

        // Set before the thread starts, so a caller of isOpenGlAvailable right after this waits
        // for the result instead of treating the check as skipped.
        state.started = true;
        Thread t = new Thread(() -> {
            Log.info("Starting non blocking OpenGl check in new thread");
            runOpenGlCheck(javaHome, classpath);
        }, "OpenGL availability check");
        t.start();
    }

    /**
     * Returns only after available is non-null, set by the worker, by the timeout or by an
     * exception.
     */
    private void runOpenGlCheck(String javaHome, String classpath) {
        try {
            Thread t = new Thread(() -> {
                try {
                    ArrayList<String> commands = new ArrayList<>();
                    // The child JVM is started from the given Java home using a Windows path
                    // separator.
                    commands.add(javaHome + "\\bin\\java");

                    // Each of these system properties, when set in this JVM, is forwarded to the
                    // child as a -D option with the same value.
                    if (System.getProperty("forceRunningPath") != null) {
                        commands.add("-DforceRunningPath=" + System.getProperty("forceRunningPath"));
                    }

                    if (System.getProperty("velox.opengl.painter.PainterDllForcedPath") != null) {
                        commands.add("-Dvelox.opengl.painter.PainterDllForcedPath=" +
                                System.getProperty("velox.opengl.painter.PainterDllForcedPath"));
                    }

                    if (System.getProperty("velox.structuredexceptionhook.StructuredExceptionHookHelperForcedPath") != null) {
                        commands.add("-Dvelox.structuredexceptionhook.StructuredExceptionHookHelperForcedPath=" +
                                System.getProperty("velox.structuredexceptionhook.StructuredExceptionHookHelperForcedPath"));
                    }

                    if (System.getProperty("velox.embedded.MsvcrtLoader.Path") != null) {
                        commands.add("-Dvelox.embedded.MsvcrtLoader.Path=" +
                                System.getProperty("velox.embedded.MsvcrtLoader.Path"));
                    }

                    commands.add("-cp");
                    commands.add(classpath);
                    commands.add(OpenGlCheckerStandalone.class.getName());
                    // Kept in the shared state so the polling loop below can kill the child on
                    // timeout.
                    state.process = Runtime.getRuntime().exec(commands.toArray(new String[0]));

                    // Both streams are read while the child runs, so neither pipe can fill up.
                    Process process = state.process;
                    Thread errorReader = new Thread(() -> {
                        try (BufferedReader errorLines = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                            String output;
                            while ((output = errorLines.readLine()) != null) {
                                Log.info("OpenGlAvailabilityChecker checker error line: " + output);
                            }
                        } catch (Exception e) {
                            Log.error("OpenGlAvailabilityChecker: Exception while reading checker error output", e);
                        }
                    }, "OpenGL check error reader");
                    errorReader.start();

                    // Reads the child's standard output until it closes, logging each line.
                    BufferedReader error = new BufferedReader(new InputStreamReader(state.process.getInputStream()));
                    String out = null;
                    while ((out = error.readLine()) != null) {
                        Log.info("OpenGlAvailabilityChecker checker output line: " + out);
                    }
                    error.close();

                    // Waits for exit and then for the stderr reader, so all error lines are logged
                    // before the result is recorded.
                    int retVal = state.process.waitFor();
                    errorReader.join();

                    // Exit code the checker process returns on success
                    state.available = retVal == 9982311;
                    Log.info("OpenGlAvailabilityChecker: OpenGl checker process return value " + retVal + " "
                            + (state.available ? "Ok" : "Fail"));
                } catch (Exception e) {
                    // Any failure launching or reading the child counts as unavailable, which also
                    // ends the polling loop.
                    Log.error("OpenGlAvailabilityChecker: Exception while running checker process", e);
                    state.available = false;
                }
            });
            t.start();

            long startTime = System.currentTimeMillis();
            while (true) {
                Thread.sleep(100);

                // After the timeout the child is killed and false recorded; if the child was never
                // created, the call throws and the outer catch records false instead.
                if (System.currentTimeMillis() - startTime > processTimeoutMillis) {
                    state.process.destroyForcibly();
                    Log.info("OpenGlAvailabilityChecker: destroy forcibly due to process timeout");
                    state.available = false;
                }

                if (state.available != null) {
                    break;
                }
            }
        } catch (Exception e) {
            // Covers interruption of the sleep and any other failure here, so waiting callers
            // still receive false.
            Log.error("OpenGlAvailabilityChecker: Exception when checking OpenGL availability ", e);
            state.available = false;
        }
    }

    /**
     * Blocking
     */
    public boolean isOpenGlAvailable() {
        // Polls every 100 ms until a result exists; returns true when no check was started or the
        // wait is interrupted, and false once the result timeout passes without a result.
        if (!state.started) {
            // OpenGl check is skipped, enabling flags by default
            Log.info("blockingGetOpenGlAvailable: check was not started");
            return true;
        }
        long startTime = System.currentTimeMillis();
        try {
            while (state.available == null) {
                Thread.sleep(100);
                if (System.currentTimeMillis() - startTime > resultTimeoutMillis) {
                    // Should never happen
                    Log.warn("Timeout when waiting for blockingGetOpenGlAvailable, should never happen");
                    return false;
                }
            }
        } catch (InterruptedException e) {
            Log.error("Exception when waiting for check to complete", e);
            // Enabling flags by default
            return true;
        }
        return state.available;
    }

    /**
     * Holds one check's progress: started is set once, available goes from null to a final value,
     * and process is the running child.
     */
    static class CheckState {
        boolean started = false;
        /**
         * Null means no result yet; both polling loops wait on this.
         */
        Boolean available = null;
        Process process = null;

        private CheckState() {}
    }

}
