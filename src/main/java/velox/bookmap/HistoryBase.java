/*
 * Defines the contract for an instrument's event history held in a LevelSet: reading it back event
 * by event, replacing or truncating it, persisting it, and filling it from historical records with
 * progress reporting. The constructor stores the name and start time, runs the init hook, then
 * hands the initial level set to setHistory, so subclasses receive that call before their own
 * constructors run. toEvent turns raw stored objects into Event instances.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.common.MutablePair;

public abstract class HistoryBase<V extends Event, A extends CloneableSerializable> implements Timestamped {

    protected final String name;

    private final long startTime;

    public class HistoryIndex {

        public int index;

        public Map<LevelSet, MutablePair<Integer, Long>> indexMap = new HashMap<>();

        @Override
        public String toString() {
            return "Ind: " + index + ", map: " + indexMap.toString();
        }

    }

    public interface LoadProgress {
        void onProgress(int done, int total);

        void onReady();

        long getTargetTime();

        boolean isCancelled();
    }

    public HistoryBase(LevelSet<V, A> levelSet, String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
        // init and setHistory run from this constructor, so overrides see subclass fields not yet
        // initialised; a subclass field they assign must have no initialiser, or it is overwritten
        // afterwards.
        init();
        setHistory(levelSet, startTime);
    }

    protected void init() {
    }

    public abstract LevelSet<V, A> getHistoryAt(long time);

    public abstract void setHistory(LevelSet<V, A> levelSet, long startTime);

    public abstract void replaceHistory(LevelSet<V, A> levelSet, long startTime);

    public abstract void setPersistent(boolean persistent);

    public abstract Object getRawData();

    public abstract void truncateTo(long time);

    public abstract void persist();

    @Override
    public abstract long getTime();

    public abstract Event getNextEvent(boolean keepPosition);

    public abstract void restoreIndex(HistoryBase<V, A>.HistoryIndex next);

    public abstract HistoryBase<V, A>.HistoryIndex getIndex();

    public abstract void loadHistory(List<HistoryRecords.HistoryRecord> recordList,
            IndicatorFactoryHolder.IndicatorFactory factory,
            LoadProgress progress, InstrumentInfo instrumentInfo, DataProvider dataProvider);

    /**
     * Returns null for null, an Event unchanged, and a CustomGeneratedEvent wrapped in a
     * CustomEventHolder stamped with its own time; any other type throws a RuntimeException naming
     * the class.
     */
    public static Event toEvent(Object o) {
        Event result = null;
        if (o != null) {
            if (o instanceof Event) {
                result = (Event) o;
            } else if (o instanceof CustomGeneratedEvent) {
                CustomGeneratedEvent customEvent = (CustomGeneratedEvent) o;
                result = new CustomEventHolder(customEvent.getTime(), customEvent);
            } else {
                throw new RuntimeException("Invalid event type" + o.getClass());
            }
        }
        return result;
    }

    public abstract long getCount();

    public long getStartTime() {
        return startTime;
    }

    public abstract void filterClasses(Predicate<Class<?>> f);
}
