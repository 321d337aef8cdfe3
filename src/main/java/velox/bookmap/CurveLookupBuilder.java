package velox.bookmap;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * Class provides methods for lookup table and histogram creation.
 *
 */
public class CurveLookupBuilder {

    /**
     * Builds a byte lookup table of {@code tableSize} entries from a histogram. Entries inside the
     * histogram blend the cumulative distribution and the linear position by {@code smoothing},
     * pass the result through {@code curve} and scale it by {@code extrapolationAmount}; entries
     * beyond the histogram rise linearly from {@code extrapolationAmount} to 1.
     */
    public static List<Byte> buildCurveTable(List<Integer> circularHistogram, double smoothing, UnivariateFunction curve, double minSpeed, boolean useMinSpeed, double maxSpeed, boolean useMaxSpeed, double extrapolationAmount, final int tableSize) {

        // Sparse input gets a lazily computed table, and the helpers then use key navigation.
        final boolean sparse = (circularHistogram instanceof SparseList);

        final int averageSpeed = circularHistogram.size();
        final int latestSpeed;
        if (averageSpeed == 0) {
            // An empty histogram yields a single zero entry, whatever tableSize is.
            return ListUtils.repeat(1, (byte) 0);
        } else {

            if (useMinSpeed) {
                // The lower bound is clamped to the last histogram index. Without useMinSpeed it
                // is the first non-zero bin, or 0 if every bin is zero.
                latestSpeed = Math.min((int) minSpeed, circularHistogram.size() - 1);
            } else {
                latestSpeed = HistogramUtils.findFirstNonZeroIndex(circularHistogram);
            }

            final int firstSpeed;
            if (useMaxSpeed) {
                firstSpeed = (int) maxSpeed;
            } else {
                firstSpeed = circularHistogram.size() - 1;
            }

            int range = firstSpeed - latestSpeed;

            List<Double> cumulativeSpeedHistogram =
                    HistogramUtils.buildCumulativeFractions(circularHistogram);
            // levels are measured as the sum of two neighbouring cumulative fractions
            double max = cumulativeSpeedHistogram.get(cumulativeSpeedHistogram.size() - 1)
                    + cumulativeSpeedHistogram.get(cumulativeSpeedHistogram.size() - 2);
            // latestSpeed + 1 always exists because the cumulative list has one more entry than
            // the histogram.
            double min = cumulativeSpeedHistogram.get(latestSpeed)
                    + cumulativeSpeedHistogram.get(latestSpeed + 1);

            Function<Integer, Byte> lookupSetter = (index) -> {
                if (index < averageSpeed) {
                    double x;// enveloped index
                    // Below the lower bound both x and y are 0, so the entry is curve(0) *
                    // extrapolationAmount.
                    if (index < latestSpeed) {
                        x = 0;
                    } else if (index == firstSpeed && index == latestSpeed) {
                        x = 0.5;
                    } else {
                        // Example: latestSpeed 10, firstSpeed 30 and index 15 give x = 0.25.
                        x = ((double) (index - latestSpeed) / range);
                    }

                    double y;// cumulative flow of events from 0 to value x
                    if (index < latestSpeed) {
                        y = 0;
                    } else {
                        // Flat cumulative levels give 0.5 instead of dividing by zero.
                        if (max == min) {
                            y = 0.5;
                        } else {
                            y = ((cumulativeSpeedHistogram.get(index)
                                    + cumulativeSpeedHistogram.get(index + 1)) - min) / (max - min);
                        }
                    }

                    // Smoothing 1 uses only the distribution, and 0 uses only the linear position.
                    // The byte cast wraps above 127 (255 becomes -1), so entries are read as
                    // unsigned.
                    return (byte) ((curve.value((y * smoothing + (x * (1 - smoothing))))
                            * extrapolationAmount) * 0xFF);
                } else {
                    // Example: extrapolationAmount 0.5, averageSpeed 100, tableSize 200 and index
                    // 150 give 0.75 * 255, which is 191.
                    return (byte) ((extrapolationAmount + (1 - extrapolationAmount)
                            * ((double) (index - averageSpeed) / (tableSize - averageSpeed)))
                            * 0xFF);
                }
            };

            final List<Byte> lookup;

            // Sparse input and tables above 500000 entries compute each entry on demand instead of
            // filling everything up front.
            if (sparse || tableSize > 500000) {
                lookup = new LazyByteList<Byte>(tableSize, lookupSetter);

            } else {
                lookup = ListUtils.repeat(tableSize, (byte) 0);
                for (int speed = 0; speed < lookup.size(); ++speed) {
                    lookup.set(speed, lookupSetter.apply(speed));
                }
            }

            return lookup;

        }
    }

    /**
     * Keeps the bins from minSpeed to maxSpeed. With treatMinAsLevel, min is an index; otherwise it
     * is the fraction of the total count to trim from the low end. max and treatMaxAsLevel work the
     * same way from the high end. Fraction trimming of an all-zero histogram returns an empty
     * list.
     */
    public static List<Integer> rebinHistogram(List<Integer> histogram, double min, boolean treatMinAsLevel, double max, boolean treatMaxAsLevel) {
        final boolean sparse = (histogram instanceof SparseList);
        int sum = treatMinAsLevel && treatMaxAsLevel ? 0 : HistogramUtils.sumValues(histogram);

        if (!treatMinAsLevel || !treatMaxAsLevel) {
            if (sum == 0) {
                return ListUtils.repeat(0, 0);
            }
        }

        int minSpeed = 0;
        int minx = (int) (sum * min);
        if (treatMinAsLevel) {
            minSpeed = Math.min((int) min, histogram.size() - 1);
        } else {
            // Stops at the bin where the count from the bottom first exceeds sum * min, leaving
            // minx negative. Example: sum 100, min 0.1 and bins 4, 8 give minSpeed 1 and minx -2.
            while ((minx >= 0) && (minSpeed < histogram.size())) {
                minx -= histogram.get(minSpeed);
                if (minx >= 0) {
                    if (sparse) {
                        minSpeed = ((SparseList<Integer>) histogram).ceilingKeyOr(minSpeed,
                                histogram.size());
                    } else {
                        minSpeed += 1;// let's get over the next one
                    }
                }
            }
        }
        minSpeed = Math.min(minSpeed, histogram.size() - 1);

        int maxSpeed = histogram.size() - 1;
        int maxx = (int) (sum * max);
        if (treatMaxAsLevel) {
            maxSpeed = Math.min((int) max, histogram.size() - 1);
        } else {
            while ((maxx >= 0) && (maxSpeed >= 0)) {
                maxx -= histogram.get(maxSpeed);
                if (maxx >= 0) {
                    if (sparse) {
                        maxSpeed = ((SparseList<Integer>) histogram).floorKeyOr(maxSpeed, -1);
                    } else {
                        maxSpeed -= 1;// let's get over the next one
                    }

                }
            }
        }

        // Keeps maxSpeed strictly above minSpeed, except when both ends are trimmed by fraction
        // and meet in the same bin.
        if (maxSpeed < minSpeed || (maxSpeed == minSpeed && (treatMinAsLevel || treatMaxAsLevel))) {
            maxSpeed = minSpeed + 1;
        }

        // Bins below minSpeed stay zero, and the result has maxSpeed + 1 entries.
        List<Integer> rebinnedHistogram = ListUtils.repeatBounded(maxSpeed + 1, 0, false);
        if (minSpeed < histogram.size() - 1) {
            ListUtils.copyRange(histogram, minSpeed, rebinnedHistogram, minSpeed,
                    maxSpeed - minSpeed + 1);
        }
        if (!treatMaxAsLevel && !treatMinAsLevel) {

            if (minSpeed < maxSpeed) {
                rebinnedHistogram.set(minSpeed, -minx);
                rebinnedHistogram.set(maxSpeed, -maxx);
            } else {

                int valueCutOffFromLeft = histogram.get(minSpeed) + minx;
                int valueCutOffFromRight = histogram.get(minSpeed) + maxx;
                rebinnedHistogram.set(minSpeed,
                        histogram.get(minSpeed) - valueCutOffFromLeft - valueCutOffFromRight);
            }
        }

        return rebinnedHistogram;
    }
}
