/*
 * Event of type LEVEL_MAP that maps integer keys to LevelFlag entries, each holding a size and a
 * real/non-real flag.
 */
package velox.bookmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class LevelFlagsEvent extends Event {

    public static class LevelFlag implements Serializable {

        public int size = 0;

        public boolean isReal;

        public LevelFlag(int size, boolean isReal) {
            this.size = size;
            this.isReal = isReal;
        }

        public LevelFlag(LevelFlag flag) {
            this(flag.size, flag.isReal);
        }

        @Override
        public String toString() {
            // Prints the flag as r or n, so size 5 with isReal true prints as [5 r].
            return "[" + size + " " + (isReal ? "r" : "n") + "]";
        }
    }

    public Map<Integer, LevelFlag> levels = new HashMap<>();

    public LevelFlagsEvent(long time) {
        super(time, EventType.LEVEL_MAP);
    }

    @Override
    public String toString() {
        return levels.toString();
    }

    /**
     * Builds a new LevelFlag for every entry, so changing a flag in the copy does not touch the
     * original's flags.
     */
    @Override
    public Object clone() {
        LevelFlagsEvent copy = new LevelFlagsEvent(time);
        for (Map.Entry<Integer, LevelFlag> e : levels.entrySet()) {
            copy.levels.put(e.getKey(), new LevelFlag(e.getValue()));
        }
        return copy;
    }

}
