/*
 * Checks that with the forwarding listener installed, log lines at or above the level reach an
 * added AppLogger sink as finished text.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.Log.LogLevel;
import velox.bookmap.AppLogger;

/**
 * Log lines reach the program's log writer through the listener Main sets.
 */
class LogWriterCoreTest {

    private final List<String> lines = new ArrayList<>();

    @AfterEach
    void restoreLevel() {
        Log.setLogLevel(LogLevel.INFO);
    }

    @Test
    void linesAtOrAboveTheLevelReachTheProgramsLogWriter() {
        Log.setListener(new AppLogger.ForwardingLogListener());
        // Level 3 drops debug but passes info and error, as the assertions show.
        Log.setLogLevel(LogLevel.fromInt(3));
        AppLogger.addSink(lines::add);
        // Drops whatever the sink took in before this test's calls.
        lines.clear();

        Log.debug("hidden");
        Log.info("LOG", "shown");
        Log.error("failed", new RuntimeException("boom"));

        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" INFO: [LOG] shown\n"), lines.get(0));
        // An exception's trace follows its message on the next lines.
        assertTrue(lines.get(1).contains(" ERROR: failed\njava.lang.RuntimeException: boom"), lines.get(1));
    }
}
