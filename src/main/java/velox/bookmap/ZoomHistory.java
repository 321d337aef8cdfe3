/*
 * Keeps undo and redo history for the chart's view range and recenter settings. saveZoomState
 * records each change. Changes arriving less than 500 ms after the previous one are folded into
 * the current entry, and otherwise the current entry is pushed onto the undo deque and the redo
 * deque is emptied. undo and redo move the current state to the opposite deque and apply the
 * popped state to the chart. States that show no visible difference are passed over.
 */
package velox.bookmap;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.config.beans.BookMapGlTableSettings;

public class ZoomHistory {

    static class ZoomState {

        private long time0;
        private long timeWidth;
        private boolean dragMode;
        private BookMapGlTableSettings.RecenterSettings.RecenterMode recenterMode;

        private Integer forcedRefPrice;
        private Integer forcedHeight;
        private int boundDistanceBaseAuto;
        private long time;

        private ZoomState() {
        }

        /**
         * dragMode and the save time are left out of the comparison, so two states that differ
         * only in those count as equal and are skipped by undo and redo.
         */
        public boolean differsFrom(ZoomState z) {
            return time0 != z.time0 ||
                timeWidth != z.timeWidth ||
                recenterMode != z.recenterMode ||
                !Objects.equals(forcedRefPrice, z.forcedRefPrice) ||
                !Objects.equals(forcedHeight, z.forcedHeight) ||
                boundDistanceBaseAuto != z.boundDistanceBaseAuto;
        }

        public String toString() {
            return "ZoomState [" + "time0=" + time0 + ", timeWidth=" + timeWidth + ", dragMode=" + dragMode
                + ", recenterMode=" + recenterMode + ", forcedRefPrice=" + forcedRefPrice + ", forcedHeight="
                + forcedHeight + ", boundDistanceBaseAuto=" + boundDistanceBaseAuto + ", time=" + time + "]";
        }

    }

    private static final long MERGE_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * The newest entries sit at the tail of both deques. Undo holds at most 500 entries, and the
     * oldest one is dropped first.
     */
    private final Deque<ZoomState> undoStates = new LinkedList<ZoomState>();
    private final Deque<ZoomState> redoStates = new LinkedList<ZoomState>();

    private ZoomState currentState = null;

    private final BookMapChart chart;

    public ZoomHistory(BookMapChart chart) {
        this.chart = chart;
    }

    public void undo() {
        Log.debug("undo");
        applyState(undoStates, redoStates, false);
    }

    public void redo() {
        Log.debug("redo");
        applyState(redoStates, undoStates, true);
    }

    /**
     * Does nothing before the first save or when the source deque is empty. A popped state
     * identical to the current one is thrown away, and the method recurses to try the next one.
     * Each successful step pushes the current state onto the other deque before applying, so
     * alternating undo and redo moves back and forth between states.
     */
    private void applyState(Deque<ZoomState> from, Deque<ZoomState> to, boolean fromRedo) {

        if (from.size() > 0 && currentState != null) {
            ZoomState z = from.pollLast();
            if (z.differsFrom(currentState)) {
                Log.debug("apply " + currentState);
                to.add(currentState);

                // The drag mode and time range are set with the second argument false. The
                // recenter mode is written both to the settings bean and to the chart.
                chart.setFixedMode(z.dragMode, false);
                chart.setTimeRange(z.time0, z.time0 + z.timeWidth, false);
                chart.getSettings().getBookMapGlTableSettings().getRecenterSettings().setRecenterMode(z.recenterMode);
                chart.setRecenterSettings(z.recenterMode, z.forcedRefPrice, z.forcedHeight, z.boundDistanceBaseAuto);

                currentState = z;
            } else {
                Log.debug("states equal, skipping " + z);
                applyState(from, to, fromRedo);
            }
        } else {
            Log.debug("no events left in history");
        }
    }

    public void saveZoomState(long timeWidth, long time0, boolean dragMode,
        BookMapGlTableSettings.RecenterSettings.RecenterMode recenterMode, int forcedRefPrice,
        int forcedHeight, int boundDistanceBaseAuto) {

        boolean reusedState = true;

        // changes made within the merge interval update the current state instead of adding a new one
        if (currentState == null || currentState.time + MERGE_INTERVAL_NANOS < NanoClock.currentTimeNanos()) {
            if (currentState != null) {
                undoStates.add(currentState);
                if (undoStates.size() > 500) {
                    undoStates.pollFirst();
                }

                redoStates.clear();
            }

            reusedState = false;

            currentState = new ZoomState();
        }

        currentState.timeWidth = timeWidth;
        currentState.time0 = time0;
        currentState.dragMode = dragMode;
        currentState.recenterMode = recenterMode;
        // The int arguments are boxed here, so stored states never hold null for these fields.
        currentState.forcedRefPrice = forcedRefPrice;
        currentState.forcedHeight = forcedHeight;
        currentState.boundDistanceBaseAuto = boundDistanceBaseAuto;

        // The timestamp is refreshed on every save, so a steady run of changes less than 500 ms
        // apart keeps merging into one entry.
        currentState.time = NanoClock.currentTimeNanos();

        Log.debug("saveZoomState " + currentState + " " + reusedState);
    }
}
