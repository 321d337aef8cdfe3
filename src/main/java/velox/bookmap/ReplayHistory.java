/*
 * Replay history built from a list of time-tagged level sets that are played in insertion order.
 * currentIndex points at the set being consumed, and it is moved past sets whose next time is
 * Long.MAX_VALUE, but never beyond the last set. Methods that change or read state hold the
 * entries lock, and most of them also hold this object's monitor. getIndex and restoreIndex save
 * and restore each set's count and time along with currentIndex.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.interfaces.CloneableSerializable;
import velox.bookmap.HistoryBase.LoadProgress;
import velox.bookmap.HistoryRecords.HistoryRecord;
import velox.bookmap.IndicatorFactoryHolder.IndicatorFactory;
import velox.common.MutablePair;

public class ReplayHistory<V extends Event, A extends CloneableSerializable> extends HistoryBase<V, A> {

    private int currentIndex;
    private ArrayList<MutablePair<Long, LevelSet<V, A>>> entries;

    public ReplayHistory(
            LevelSet<V, A> levelSet,
            String name,
            long startValue) {
        super(levelSet, name, startValue);
    }

    @Override
    protected void init() {
        super.init();
        // The entry list exists only once init has run.
        entries = new ArrayList<>();
    }

    @Override
    public synchronized LevelSet<V, A> getHistoryAt(long time) {
        synchronized (this.entries) {
            LevelSet<V, A> result = null;
            for (MutablePair<Long, LevelSet<V, A>> entry : this.entries) {
                // The first entry is always taken. A later entry replaces it if its time is not
                // after the query, or if the current pick is empty. For entries at 10, 20 and 30,
                // a query at 25 yields the set at 20 unless that set is empty.
                if (entry.first <= time || result == null || result.isEmpty()) {
                    result = entry.second;
                }
            }
            return result;
        }
    }

    @Override
    public synchronized void setHistory(LevelSet<V, A> value, long time) {
        synchronized (this.entries) {
            // Appends without sorting, so entries stay in call order.
            this.entries.add(new MutablePair<>(time, value));
        }
    }

    @Override
    public synchronized void replaceHistory(LevelSet<V, A> value, long time) {
        synchronized (this.entries) {
            this.entries.clear();
            // Re-enters the same locks, which Java monitors allow.
            setHistory(value, time);
        }
    }

    @Override
    public synchronized void setPersistent(boolean isPersistent) {
        synchronized (this.entries) {
            for (MutablePair<Long, LevelSet<V, A>> entry : this.entries) {
                entry.second.close(isPersistent);
            }
        }
    }

    @Override
    public synchronized Object getRawData() {
        synchronized (this.entries) {
            // Needs at least one entry to be present.
            return this.entries.get(0).second.rawLevel;
        }
    }

    @Override
    public synchronized void truncateTo(long time) {
        synchronized (this.entries) {
            for (MutablePair<Long, LevelSet<V, A>> entry : this.entries) {
                entry.second.truncate(time);
            }

            currentIndex = 0;
            // Picks the last entry whose start time is not after the cutoff, or 0 if none
            // qualifies.
            for (int i = 0; i < this.entries.size(); i++) {
                if (this.entries.get(i).first <= time) {
                    currentIndex = i;
                }
            }
            skipExhausted();
        }
    }

    private void skipExhausted() {
        // Stops at the last entry even when it is exhausted, so currentIndex stays a valid index
        // whenever entries is non-empty.
        while (currentIndex < this.entries.size() - 1 &&
                this.entries.get(currentIndex).second.getTime() == Long.MAX_VALUE) {
            currentIndex++;
        }
    }

    @Override
    public synchronized void persist() {
        synchronized (this.entries) {
            for (MutablePair<Long, LevelSet<V, A>> entry : this.entries) {
                if (entry.second instanceof TimeSeries) {
                    ((TimeSeries<V, A>) entry.second).reset();
                }
            }
        }
    }

    @Override
    public synchronized long getTime() {
        synchronized (this.entries) {

            skipExhausted();

            MutablePair<Long, LevelSet<V, A>> entry = this.entries.size() > currentIndex ? this.entries.get(currentIndex) : null;
            // An empty list reports Long.MAX_VALUE, meaning no further events.
            return entry == null ? Long.MAX_VALUE : entry.second.getTime();
        }
    }

    @Override
    public synchronized Event getNextEvent(boolean insideNextInclusive) {
        synchronized (this.entries) {

            skipExhausted();

            MutablePair<Long, LevelSet<V, A>> entry = this.entries.size() > currentIndex ? this.entries.get(currentIndex) : null;

            if (entry == null) {
                return null;
            }

            Event result = toEvent(entry.second.peekEdge(insideNextInclusive));
            // Skipping again after taking the event lets the following getTime see the next live
            // set at once.
            skipExhausted();
            return result;
        }
    }

    @Override
    public void restoreIndex(HistoryBase<V, A>.HistoryIndex index) {

        synchronized (this.entries) {
            for (Map.Entry<LevelSet, MutablePair<Integer, Long>> entry : index.indexMap.entrySet()) {
                // Restores each level set's position from the stored count and time before
                // currentIndex is reset.
                entry.getKey().appendAt(entry.getValue().first, entry.getValue().second);
            }
            currentIndex = index.index;
        }
    }

    @Override
    public HistoryBase<V, A>.HistoryIndex getIndex() {

        synchronized (this.entries) {

            HistoryBase<V, A>.HistoryIndex result = new HistoryIndex();
            result.index = this.currentIndex;

            for (MutablePair<Long, LevelSet<V, A>> entry : this.entries) {
                LevelSet<V, A> levelSet = entry.second;
                // Records, for each level set, its count and next time, which restoreIndex passes
                // back to appendAt.
                result.indexMap.put(levelSet, new MutablePair<>(levelSet.getCount(), levelSet.getTime()));
            }

            return result;
        }
    }

    @Override
    public void loadHistory(List<HistoryRecord> records, IndicatorFactory factory, LoadProgress progress, InstrumentInfo info, DataProvider provider) {
        throw new UnsupportedOperationException("Historical updates adding not implemented in replay mode");
    }

    @Override
    public String toString() {
        // Goes through getNextEvent, so it takes both locks and runs skipExhausted.
        return "HistoryReplay, next@" + getNextEvent(true);
    }

    @Override
    public long getCount() {
        long count = 0;
        synchronized (this.entries) {
            for (MutablePair<Long, LevelSet<V, A>> entryPair : entries) {
                // Sums level counts over all sets.
                count += entryPair.second.getLevelCount();
            }
        }
        return count;
    }

    @Override
    public void filterClasses(Predicate<Class<?>> shouldKeep) {
        synchronized (this.entries) {

            for (MutablePair<Long, LevelSet<V, A>> entryPair : entries) {
                entryPair.second.filterClasses(shouldKeep);
            }
        }
    }
}
