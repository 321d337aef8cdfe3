package velox.bookmap;

/**
 * What a chart window draws from stored value series.
 */
public class ChartSnapshots {

    /**
     * The ids of the bid and ask value series of one named indicator; 0 or less for none.
     */
    public static class ChartObject {
        public int bid;
        public int ask;
    }

    /**
     * The bid-side (first) and ask-side (second) snapshots of an indicator's series; either may
     * be null.
     */
    public static class VolumePair {
        public AggregationEventsBundle first;
        public AggregationEventsBundle second;
    }
}
