/*
 * Splits price levels into an active band [activeMin, activeMax] and an inactive set, each mapping
 * a price to a nanosecond timestamp. Only inactive levels are indexed by that timestamp, so
 * removeExpired can drop old ones with one range scan. setActiveRange moves levels across when the
 * band shifts, and updateLevel records or deletes one level on whichever side it falls. Each
 * public method is synchronized on the instance, which guards the maps they share.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/***
 * Class responsible for separating price levels into active/inactive depending on range set by
 * {@link LevelExpiryTracker#setActiveRange(long, TimeUnit, int, int)} and removing entries from inactive after given time delay
 */
public class LevelExpiryTracker {

    /**
     * Internal unit: every incoming timestamp is converted to it before being stored or compared.
     */
    private final TimeUnit timeUnit = TimeUnit.NANOSECONDS;

    /**
     * Reverse-ordered, so tailMap(t, true) yields timestamps at or before t. Each list holds the
     * inactive prices stamped with its key and is removed once empty.
     */
    private final TreeMap<Long, List<Integer>> levelsByExpiry = new TreeMap<>(Collections.reverseOrder());
    private final TreeMap<Integer, Long> activeLevels = new TreeMap<>();
    private final TreeMap<Integer, Long> inactiveLevels = new TreeMap<>();
    /**
     * Both bounds start at 0, so before the first setActiveRange only price 0 counts as in range.
     */
    private int activeMin;
    private int activeMax;

    public synchronized LevelExpiryTracker setActiveRange(long timestamp, TimeUnit timeUnit, int min, int max) {
        activeMin = min;
        activeMax = max;
        // Inactive levels inside the new inclusive band become active again and leave the expiry
        // index.
        moveEntries(inactiveLevels.subMap(min, true, max, true).entrySet().iterator(), activeLevels);
        Long timestampInNanos = this.timeUnit.convert(timestamp, timeUnit);
        // Active levels above max and below min move to inactive, stamped with the range-change
        // time. For example, a shift from 100..120 to 105..125 at t moves 100..104.
        markExpired(timestampInNanos, activeLevels.tailMap(max, false).entrySet().iterator(), inactiveLevels, levelsByExpiry);
        markExpired(timestampInNanos, activeLevels.headMap(min, false).entrySet().iterator(), inactiveLevels, levelsByExpiry);
        return this;
    }

    /**
     * Puts each entry into the given map and unlinks its price from the list for its timestamp,
     * dropping that list when it empties. It then removes the entry from the source through the
     * iterator, so the sub-map view stays consistent.
     */
    private void moveEntries(Iterator<Map.Entry<Integer, Long>> iterator, Map<Integer, Long> activeLevels) {
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> levelEntry = iterator.next();
            activeLevels.put(levelEntry.getKey(), levelEntry.getValue());
            List<Integer> levelsInExpiryTime = levelsByExpiry.get(levelEntry.getValue());
            if (levelsInExpiryTime != null) {
                levelsInExpiryTime.remove(levelEntry.getKey());
                if (levelsInExpiryTime.isEmpty()) {
                    levelsByExpiry.remove(levelEntry.getValue());
                }
            }
            iterator.remove();
        }
    }

    /**
     * Replaces each entry's timestamp with newExpiry in target and appends its price to
     * newExpiry's list, creating the list on first use.
     */
    private void markExpired(Long newExpiry, Iterator<Map.Entry<Integer, Long>> iterator, Map<Integer, Long> target, Map<Long, List<Integer>> expirations) {
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> level = iterator.next();
            List<Integer> levelsInExpiryTime = expirations.get(newExpiry);
            if (levelsInExpiryTime == null) {
                levelsInExpiryTime = new LinkedList<>();
            }
            target.put(level.getKey(), newExpiry);
            levelsInExpiryTime.add(level.getKey());
            expirations.put(newExpiry, levelsInExpiryTime);
            iterator.remove();
        }
    }

    /**
     * A positive size stores the time on the active or inactive side; any other size removes the
     * price.
     */
    public synchronized LevelExpiryTracker updateLevel(long timestamp, TimeUnit timeUnit, int price, int size) {
        boolean inRange = price >= activeMin && price <= activeMax;
        Map<Integer, Long> levels = inRange ? activeLevels : inactiveLevels;
        if (size > 0) {
            Long timestampInNanosecond = this.timeUnit.convert(timestamp, timeUnit);
            // put returns the price's previous time on this side, which must be unlinked from the
            // index so a price never sits under two timestamps.
            Long oldExpiry = levels.put(price, timestampInNanosecond);
            if (oldExpiry != null) {
                List<Integer> levelsInOldExpiryTime = levelsByExpiry.get(oldExpiry);
                if (TimerFactory.isNotEmpty(levelsInOldExpiryTime)) {
                    // The cast selects List.remove(Object); passing the int would remove by index.
                    levelsInOldExpiryTime.remove((Integer) price);
                    if (levelsInOldExpiryTime.size() == 0) {
                        // cleanup
                        levelsByExpiry.remove(oldExpiry);
                    }
                }
            }
            // Active levels are not indexed, so removeExpired cannot return them until a range
            // change makes them inactive.
            if (!inRange) {
                List<Integer> levelsInExpiryTime = levelsByExpiry.get(timestampInNanosecond);
                if (levelsInExpiryTime == null) {
                    levelsInExpiryTime = new LinkedList<>();
                }
                levelsInExpiryTime.add(price);
                levelsByExpiry.put(timestampInNanosecond, levelsInExpiryTime);
            }
        } else {
            Long oldExpiry = levels.remove(price);
            if (oldExpiry != null) {
                List<Integer> levelsInOldExpiryTime = levelsByExpiry.get(oldExpiry);
                if (TimerFactory.isNotEmpty(levelsInOldExpiryTime)) {
                    levelsInOldExpiryTime.remove((Integer) price);
                    if (levelsInOldExpiryTime.size() == 0) {
                        // cleanup
                        levelsByExpiry.remove(oldExpiry);
                    }
                }
            }
        }

        return this;
    }

    /**
     * Removes and returns every inactive price stamped at or before currentTime minus
     * relevanceWindow, newest timestamp first. For example, current 10 s with a 3 s window drops
     * levels stamped at or before 7 s. The list is new on each call and empty when nothing is old
     * enough.
     */
    public synchronized Collection<Integer> removeExpired(long currentTime, TimeUnit timeUnit, long relevanceWindow, TimeUnit relevanceWindowUnit) {
        Long timeInNanoseconds = this.timeUnit.convert(currentTime, timeUnit);
        Long relevanceWindowInNanoseconds = this.timeUnit.convert(relevanceWindow, relevanceWindowUnit);
        Iterator<List<Integer>> iterator = levelsByExpiry.tailMap(timeInNanoseconds - relevanceWindowInNanoseconds, true).values().iterator();
        LinkedList<Integer> result = new LinkedList<>();
        while (iterator.hasNext()) {
            List<Integer> next = iterator.next();
            // An empty list, or a removed price that is still active, means the index and the
            // level maps disagree; either case throws IllegalStateException.
            if (!TimerFactory.isNotEmpty(next)) {
                throw new IllegalStateException("Wrong implementation, should not contains empty Lists");
            }
            next.forEach((Consumer<Integer>) price -> {
                inactiveLevels.remove(price);
                if (activeLevels.containsKey(price)) {
                    throw new IllegalStateException("Wrong implementation, should be only in inactive depth");
                }
                result.add(price);
            });
            // Removing through the tailMap values iterator deletes the timestamp from
            // levelsByExpiry itself.
            iterator.remove();
        }

        return result;
    }
}
