package velox.bookmap;

/**
 * The active part of a depth book.
 */
public class ActiveDepth {

    /** Price levels from first to last, inclusive. */
    public static class Range {
        public final int first;
        public final int last;

        public Range(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }
}
