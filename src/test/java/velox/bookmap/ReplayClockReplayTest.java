package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;

/**
 * The replay clock the player paces events by: speed, the time limit, seeking, and the time ticks
 * handed out for a stretch of replayed time.
 */
class ReplayClockReplayTest {

    @Test
    void clockRunsAtSpeedUpToItsLimitAndSeeksAnywhere() throws Exception {
        double[] speed = { 0 };
        ReplayTimeController clock = new ReplayTimeController(1_000_000_000L, () -> speed[0]);
        clock.start();
        clock.setTimeLimit(Long.MAX_VALUE);
        Thread.sleep(20);
        // Paused (speed 0): the clock holds.
        assertEquals(1_000_000_000L, clock.nextTimeLimit());
        speed[0] = 1000;
        Thread.sleep(20);
        long t = clock.nextTimeLimit();
        assertTrue(t >= 1_000_000_000L + 20_000_000L * 1000 - 1, "moved " + (t - 1_000_000_000L));
        // Never past the limit.
        clock.setTimeLimit(t + 5);
        Thread.sleep(5);
        assertEquals(t + 5, clock.nextTimeLimit());
        // A seek back puts the clock there.
        clock.advanceTo(500L);
        speed[0] = 0;
        assertEquals(500L, clock.nextTimeLimit());
        // Stopped, it holds even at speed.
        clock.stop();
        speed[0] = 1000;
        Thread.sleep(5);
        assertEquals(500L, clock.nextTimeLimit());
    }

    @Test
    void ticksOfAllRequestsComeOnceEachInOrder() {
        Set<Layer1ApiRequestCurrentTimeEvents> requests = new LinkedHashSet<>();
        requests.add(new Layer1ApiRequestCurrentTimeEvents(true, 0, 50));
        requests.add(new Layer1ApiRequestCurrentTimeEvents(true, 10, 20));
        List<Long> ticks = new ArrayList<>();
        ReplayEventDispatcher.dispatch(100, 200, requests, m -> ticks.add(m.time));
        // (100, 200]: 150 and 200 from the first; 110, 130, ..., 190 from the second.
        assertEquals(List.of(110L, 130L, 150L, 170L, 190L, 200L), ticks);
        ticks.clear();
        ReplayEventDispatcher.dispatch(0, 5, requests, m -> ticks.add(m.time));
        assertTrue(ticks.isEmpty());
        // A day-long gap the clock jumps over: only its last second ticks, and its first tick says
        // that events were skipped, so a candle that came due in the gap is not reported late.
        long day = 86_400_000_000_000L;
        List<Boolean> skipped = new ArrayList<>();
        ReplayEventDispatcher.dispatch(0, day, Set.of(new Layer1ApiRequestCurrentTimeEvents(true, 0, 50_000_000L)),
                m -> {
                    ticks.add(m.time);
                    skipped.add(m.isEventsSkipped);
                });
        assertEquals(20, ticks.size());
        assertEquals(day, (long) ticks.get(19));
        assertEquals(List.of(true, false), skipped.subList(0, 2));
    }
}
