package velox.bookmap;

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
     * Width in pixels the task's line needs in the status banner over the chart.
     */
    public final int width;
    /**
     * Run by the clickable icon of the task's banner line; null for none.
     */
    public final Runnable action;

    public TradeRecord(String alias, long id, String text, boolean active, int width, Runnable action) {
        this.alias = alias;
        this.id = id;
        this.text = text;
        this.active = active;
        this.width = width;
        this.action = action;
    }

    /**
     * Wall clock time in nanoseconds, used as the id of a new task.
     */
    public static long nowNanos() {
        return System.currentTimeMillis() * 1_000_000L;
    }
}
