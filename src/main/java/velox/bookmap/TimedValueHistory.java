/*
 * List of timestamped values that callers append in time order. getLatest reads the newest value,
 * and removeAfter rewinds by popping from the end.
 */
package velox.bookmap;

import java.util.ArrayList;

public class TimedValueHistory<V> {

    static class TimedValue<V> {

        long time;

        V value;

        public TimedValue(long time, V value) {
            this.time = time;
            this.value = value;
        }
    }

    private ArrayList<TimedValue<V>> history = new ArrayList<>();

    public void add(long time, V value) {
        history.add(new TimedValue<>(time, value));
        assert history.isEmpty() || time >= history.get(history.size() - 1).time;
    }

    /**
     * Returns null when empty; onExecution treats that as 0, and buildPoint returns no point.
     */
    public V getLatest() {
        return history.isEmpty() ? null : history.get(history.size() - 1).value;
    }

    /**
     * Pops while the last entry is newer than time, so it relies on time order. For example, times
     * 1, 5, 9 with removeAfter(5) leave 1 and 5.
     */
    public void removeAfter(long time) {
        while (!history.isEmpty() && history.get(history.size() - 1).time > time) {
            history.remove(history.size() - 1);
        }
    }

}
