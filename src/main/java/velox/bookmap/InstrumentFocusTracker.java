/*
 * Tracks per-instrument focus and mouse activity for usage statistics. Every read and change of
 * the shared alias map runs on one single-thread executor, so the plain HashMap is touched from
 * that thread alone. A timer fires every minute and, on the executor, records a mouse-movement
 * event for each alias whose mouse moved, plus a with-focus event if it was also focused during
 * that minute, then starts a new cycle for every state.
 */
package velox.bookmap;

import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.data.InstrumentInfo;

public class InstrumentFocusTracker {

    private static final ExecutorService executor;

    public interface WindowFocusHandler extends WindowFocusListener {
    }

    public static class InstrumentState {
        /**
         * True if the instrument was focused at any point since the last resetCycle, even if it
         * lost focus later.
         */
        private boolean focusedSinceFlush = false;
        private boolean focused = false;
        private boolean mouseMoved = false;

        public void setFocused(boolean focused) {
            this.focused = focused;
            if (focused) {
                this.focusedSinceFlush = focused;
            }
        }

        public void markMouseMoved() {
            this.mouseMoved = true;
        }

        public void resetCycle() {
            this.mouseMoved = false;
            // The new cycle starts from the current focus, so an instrument that stays focused
            // counts as focused in the next minute too.
            this.focusedSinceFlush = this.focused;
        }
    }

    private static final Map<String, InstrumentState> states;

    static {
        // The first run comes one minute after class loading, then one every minute.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                executor.execute(() -> {
                    for (Map.Entry<String, InstrumentState> entry : states.entrySet()) {
                        String alias = entry.getKey();
                        InstrumentState state = entry.getValue();
                        if (state.mouseMoved) {
                            DiagnosticsLogs.recordKeyEvent(StatisticKey.INSTRUMENTS_USAGE_MOUSE_MOVEMENT, alias);
                            if (state.focusedSinceFlush) {
                                DiagnosticsLogs.recordKeyEvent(StatisticKey.INSTRUMENTS_USAGE_MOUSE_MOVEMENT_WITH_FOCUS, alias);
                            }
                        }
                        state.resetCycle();
                    }
                });

            }
        }, TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1));
    }

    static {
        executor = Executors.newSingleThreadExecutor();
        states = new HashMap<>();
    }

    public static void addInstrument(String alias, InstrumentInfo instrInfo) {
        executor.execute(() -> states.put(alias, new InstrumentState()));
    }

    public static void removeInstrument(String alias) {
        executor.execute(() -> states.remove(alias));
    }


    public static void setInstrumentFocused(String alias, boolean mode) {
        executor.execute(() -> {
            // An alias never added gets a fresh state that is not stored in the map, so the update
            // has no lasting effect.
            InstrumentState state = states.getOrDefault(alias, new InstrumentState());
            if (state != null) {
                state.setFocused(mode);
            }
        });
    }

    public static void markInstrumentMouseMoved(String alias) {
        executor.execute(() -> {
            // As in setInstrumentFocused, an unknown alias changes only a throwaway state.
            InstrumentState state = states.getOrDefault(alias, new InstrumentState());
            if (state != null) {
                state.markMouseMoved();
            }
        });
    }
}
