/*
 * An integer interval that starts empty and grows to cover values with padding.
 */
package velox.bookmap;

public class IntRange {
    /**
     * These inverted sentinels mark the range as empty, and isValid stays false until include is
     * called.
     */
    public int min = Integer.MAX_VALUE;
    public int max = Integer.MIN_VALUE;

    public IntRange() {
    }

    public IntRange(IntRange range) {
        copyFrom(range);
    }

    public void copyFrom(IntRange other) {
        min = other.min;
        max = other.max;
    }

    /**
     * Example: include(5, 2) on an empty range gives [3 7], and include(10, 0) then gives [3 10].
     */
    public void include(int val, int padding) {
        if (val - padding < min) min = val - padding;
        if (val + padding > max) max = val + padding;
    }

    public boolean isValid() {
        return min != Integer.MAX_VALUE && max != Integer.MIN_VALUE;
    }

    @Override
    public String toString() {
        return "[" + min + " " + max + "]";
    }
}
