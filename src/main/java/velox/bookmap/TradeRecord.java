package velox.bookmap;

import java.util.function.Supplier;

/**
 * A background task shown to the user while it runs (history loading, report sending, ...),
 * identified by id. A record with active false ends the task of that id.
 */
public class TradeRecord {

    /**
     * Id of the task that loads historical data.
     */
    public static final long HISTORY_LOAD_ID = -1L;

    /**
     * Alias the task concerns, or null for all.
     */
    public final String alias;
    public final long id;
    public final String text;
    public final boolean active;
    /**
     * Order among the tasks shown at the same time; lower first.
     */
    public final int priority;
    /**
     * Share done, 0 to 1, or null when unknown.
     */
    public final Supplier<Double> progress;

    public TradeRecord(String alias, long id, String text, boolean active, int priority, Supplier<Double> progress) {
        this.alias = alias;
        this.id = id;
        this.text = text;
        this.active = active;
        this.priority = priority;
        this.progress = progress;
    }

    /**
     * Wall clock time in nanoseconds, used as the id of a new task.
     */
    public static long nowNanos() {
        return System.currentTimeMillis() * 1_000_000L;
    }
}
