/*
 * Checks that free-form log calls join their arguments with spaces, that messages below the level
 * or under NO_LOG are dropped, and how LogLevel.fromInt maps numbers.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.Log.LogLevel;

/**
 * Levels and the free form of log lines.
 */
class LogCoreTest {

    private final List<String> lines = new ArrayList<>();

    @AfterEach
    void restoreLevel() {
        // The level is global, so each test resets it to INFO.
        Log.setLogLevel(LogLevel.INFO);
    }

    @Test
    void freeFormJoinsPartsAndNoLogSilencesEverything() {
        Log.setListener((level, tag, msg, t) -> lines.add(level + "|" + tag + "|" + msg));
        Log.warnFree("can't find order", 12, "at", 4000.25);
        Log.debugFree("hidden", 1);
        Log.setLogLevel(LogLevel.NO_LOG);
        Log.error("not even errors");

        // Only the warning passed: debug is below INFO and NO_LOG drops even errors; the free form
        // has no tag, so it prints null.
        assertEquals(List.of("WARN|null|can't find order 12 at 4000.25"), lines);
        assertEquals(LogLevel.TRACE, LogLevel.fromInt(1));
        assertEquals(LogLevel.NO_LOG, LogLevel.fromInt(7));
        assertThrows(IllegalArgumentException.class, () -> LogLevel.fromInt(8));
    }
}
