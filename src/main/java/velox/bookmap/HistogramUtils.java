/*
 * Turns an intensity matrix into a histogram and summarises histograms for lookup-table building.
 * buildSparseHistogram counts values row by row, findFirstNonZeroIndex finds the lowest used bin,
 * and buildCumulativeFractions uses sumValues to give each bin's cumulative share. When given a
 * SparseList, the first two methods use its ceiling key lookups to step over unset bins instead of
 * reading each one.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.List;

import velox.api.layer1.common.Log;

/**
 * Contains assisting methods for lookup table creation.
 *
 */
public class HistogramUtils {

    /**
     * Returns the lowest index with a non-zero count, or 0 when the list is empty or all zero; for
     * [0, 0, 4, 1] it returns 2.
     */
    public static int findFirstNonZeroIndex(List<Integer> circularHistogram) {
        boolean sparse = circularHistogram instanceof SparseList;
        int index = 0;
        while (index < circularHistogram.size() && circularHistogram.get(index) == 0) {
            if (sparse) {
                // In a SparseList this jumps straight to the next stored index; when none is left,
                // the index becomes size and the loop stops.
                Integer key =
                        ((SparseList<Integer>) circularHistogram).ceilingKey(index);
                index = key == null ? circularHistogram.size() : key;
            } else {
                ++index;
            }
        }
        if (index == circularHistogram.size()) {
            index = 0;
        }

        return index;
    }

    /**
     * Builds the cumulative fractions of the histogram.
     * <p>
     *
     * @param circularHistogram
     * @return list one element longer than the histogram, ending with 1.
     */
    public static List<Double> buildCumulativeFractions(List<Integer> circularHistogram) {
        boolean sparse = circularHistogram instanceof SparseList;
        // Entry i is the share of the total count held in bins below i; for the histogram [1, 3]
        // the sum is 4 and the result is [0.0, 0.25, 1.0].
        List<Double> cumulativeSpeedHistogram =
                ListUtils.repeatBounded(circularHistogram.size() + 1, 0., true);
        int histogramSum = sumValues(circularHistogram);

        int cumulativeSum = 0;

        for (int index = 0; index < circularHistogram.size(); ++index) {
            cumulativeSpeedHistogram.set(index, (double) cumulativeSum / histogramSum);
            Integer bin = circularHistogram.get(index);
            cumulativeSum += bin;
            // A zero bin in a SparseList moves index to just before the next stored bin, so the ++
            // lands on it. The skipped positions are not written here and keep whatever
            // repeatBounded put in them.
            if (sparse && bin == 0) {
                index = ((SparseList<Integer>) circularHistogram)
                        .ceilingKeyOr(index, circularHistogram.size()) - 1;
            }
        }
        cumulativeSpeedHistogram.set(circularHistogram.size(), 1.);

        return cumulativeSpeedHistogram;
    }

    /**
     * Calculates and returns the sum of elements in circular histogram.
     */
    public static int sumValues(List<Integer> circularHistogram) {
        int histogramSum = 0;
        // For a SparseList, the for-each walks only the stored entries, because its iterator
        // returns the map values.
        for (int bin : circularHistogram) {
            histogramSum += bin;
        }
        return histogramSum;
    }

    /**
     * Counts how often each value occurs in rows 0..latestLevelUpdated of the matrix, limited per
     * row to the range between the first and the last non-zero column. Runs of equal values in a
     * column are added to the histogram at once.
     */
    public static List<Integer> buildSparseHistogram(int[][] provider, int[] lightProvider,
            int[] firstNonZeroColumns, int latestLevelUpdated) {

        // provider needs rows 0..latestLevelUpdated, and width is taken from row 0.
        final int width = provider[0].length;
        // The optional arrays give the last and first non-zero column of each row; when null, they
        // are computed by scanning. A row with no non-zero value gets last column -1 and first
        // column width, so it adds nothing.
        final int[] lLU = lightProvider == null ? new int[latestLevelUpdated + 1] : lightProvider;

        if (lightProvider == null) {
            for (int y = 0; y <= latestLevelUpdated; ++y) {
                int x = width - 1;
                int[] lineOfIntensities = provider[y];
                try {
                    while (x >= 0 && lineOfIntensities[x] == 0) {
                        --x;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Logs the sizes before rethrowing, to show a row that is shorter than row 0.
                    Log.info("Exception info: " + provider[0].length + " " + provider[y].length
                            + " " + width + " " + x);
                    throw e;
                }
                lLU[y] = x;
            }
        }

        final int[] fNZ = firstNonZeroColumns == null ? new int[latestLevelUpdated + 1]
                : firstNonZeroColumns;
        if (firstNonZeroColumns == null) {
            for (int y = 0; y <= latestLevelUpdated; ++y) {
                int x = 0;
                int[] lineOfIntensities = provider[y];
                while (x < width && lineOfIntensities[x] == 0) {
                    ++x;
                }
                fNZ[y] = x;
            }
        }

        // This first pass finds the largest value in range, so the histogram can be sized to
        // maxIntensity + 1 bins.
        int maxIntensity = 0;
        for (int y = 0; y <= latestLevelUpdated; ++y) {
            int minX = Math.max(0, fNZ[y]);
            int maxX = Math.min(width - 1, lLU[y]);
            for (int x = minX; x <= maxX; ++x) {
                maxIntensity = Math.max(maxIntensity, provider[y][x]);
            }
        }

        List<Integer> histogram = ListUtils.repeatBounded(maxIntensity + 1, 0, false);

        // Counting uses hash storage; tree storage is restored at the end so callers can use key
        // navigation.
        if (histogram instanceof SparseList) {
            ((SparseList) histogram).useHashStorage();
        }

        // Per column, these hold the value of the current run and its length in rows. For example,
        // values 5, 5, 7, 7 in rows 0..3 give a count of 2 at row 1. Row 2 adds 2 to bin 5 and
        // starts a run of 7, and the final loop adds 2 to bin 7.
        int[] lastLevelWithValue = new int[width];
        int[] countOfSameValues = new int[width];
        Arrays.fill(lastLevelWithValue, -1);

        for (int y = 0; y <= latestLevelUpdated; ++y) {

            int minX = Math.max(0, fNZ[y]);
            int maxX = Math.min(width - 1, lLU[y]);
            for (int x = minX; x <= maxX; ++x) {
                int currentXValue = provider[y][x];
                if (currentXValue <= maxIntensity) {
                    int previousLevelValueAtX = lastLevelWithValue[x];
                    if (currentXValue == previousLevelValueAtX) {
                        countOfSameValues[x] = countOfSameValues[x] + 1;
                    } else {
                        // -1 marks a column that has not started a run yet.
                        if (previousLevelValueAtX != -1) {
                            histogram.set(previousLevelValueAtX,
                                    histogram.get(previousLevelValueAtX) + countOfSameValues[x]);
                        }
                        lastLevelWithValue[x] = currentXValue;
                        countOfSameValues[x] = 1;
                    }
                }
            }
        }

        // add the runs still open at the end
        for (int x = 0; x < width; ++x) {
            int countOfSameValuesAtX = countOfSameValues[x];
            int lastLevelWithValueAtX = lastLevelWithValue[x];
            // Columns that were never in range keep a count of 0 and are skipped.
            if (countOfSameValuesAtX > 0) {
                histogram.set(lastLevelWithValueAtX,
                        histogram.get(lastLevelWithValueAtX) + countOfSameValuesAtX);
            }
        }

        if (histogram instanceof SparseList) {
            ((SparseList) histogram).useTreeStorage();
        }

        return histogram;

    }

}
