/*
 * Fixed-size int buffer indexed by coordinate, with a movable start/end window around a center.
 */
package velox.bookmap;

public class CenteredIntWindow {

    final int size;
    public final int center;
    public final int[] values;

    public int start;
    public int end;

    public CenteredIntWindow(int size, int center) {
        this.size = size;
        this.center = center;
        this.values = new int[size];

        // For example, size 10 and center 20 give end 15 and start 14.
        this.end = center - size/2;
        this.start = end - 1;
    }

    public void add(int coord, int update) {
        // An update of zero clears the slot instead of adding nothing. Any other value
        // accumulates, so +5 then -2 leaves 3.
        if (update == 0) {
            values[coord] = 0;
        } else {
            values[coord] += update;
        }
    }

    public void setWindow(int start, int end) {
        this.end = end;
        this.start = start;
    }
}
