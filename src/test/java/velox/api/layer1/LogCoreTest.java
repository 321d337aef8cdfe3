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
 * Log lines reach the listener the program sets, filtered by the level it sets.
 */
class LogCoreTest {

    private final List<String> lines = new ArrayList<>();

    @AfterEach
    void restoreLevel() {
        Log.setLogLevel(LogLevel.INFO);
    }

    private void listen() {
        Log.setListener((level, tag, msg, t) -> lines.add(level + "|" + tag + "|" + msg + "|"
                + (t == null ? "" : t.getMessage())));
    }

    @Test
    void linesAtOrAboveTheLevelReachTheListenerWithTagAndError() {
        listen();
        Log.setLogLevel(LogLevel.fromInt(3));
        Log.debug("hidden");
        Log.info("LOG", "shown");
        Log.trade("order sent");
        Log.error("failed", new RuntimeException("boom"));
        Log.debugFree("hidden", 1);
        Log.warnFree("can't find order", 12, "at", 4000.25);

        assertEquals(List.of("INFO|LOG|shown|", "TRADING|null|order sent|", "ERROR|null|failed|boom",
                "WARN|null|can't find order 12 at 4000.25|"), lines);
    }

    @Test
    void noLogSilencesEverythingAndUnknownLevelsAreRejected() {
        listen();
        Log.setLogLevel(LogLevel.NO_LOG);
        Log.error("not even errors");
        Log.infoFree("nor", "this");

        assertEquals(List.of(), lines);
        assertEquals(LogLevel.TRACE, LogLevel.fromInt(1));
        assertEquals(LogLevel.NO_LOG, LogLevel.fromInt(7));
        assertThrows(IllegalArgumentException.class, () -> LogLevel.fromInt(8));
    }
}
