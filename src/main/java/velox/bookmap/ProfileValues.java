/*
 * Keeps one averaged-price value per sample index and slides it along as the sample window
 * advances. advance shifts the array left and recomputes the new tail from a depth book. update
 * rewrites the value at the sampler's current index. Slots that have not been written yet stay
 * NaN.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.Map;

public class ProfileValues {

    private BookSampler source;
    private final int levelCount;
    public double[] values;

    public ProfileValues(BookSampler source) {
        this.source = source;
        this.levelCount = source.input.levelCount;

        this.values = new double[source.sampleCount];

        Arrays.fill(values, Double.NaN);
    }

    public void advance(int shift, int lastEnd, int newItemsNext, DepthBook sample) {

        if (shift > 0) {
            // Moves slots shift..lastEnd down to 0..lastEnd-shift. The freed tail is then refilled
            // together with the new items.
            for (int i = shift; i <= lastEnd; i++) {
                values[i - shift] = this.values[i];
            }
            lastEnd -= shift;
            newItemsNext += shift;
        }

        // Writes indices lastEnd+1 through lastEnd+newItemsNext, all from the same sample.
        for (int i = lastEnd + 1; i <= lastEnd + newItemsNext; i++) {
            writeLevel(i, sample);
        }
    }


    public void update(DepthBook update) {
        writeLevel(source.currentIndex, update);
    }

    private void writeLevel(int i, DepthBook update) {
        this.values[i] = computeLevelValue(this.levelCount, update);
    }

    /**
     * Sums key times taken size over both sides, in each map's iteration order, until n units have
     * been taken from each side, then divides by 2n. For n=2: ask {100:1, 101:3} gives 100+101,
     * bid {99:5} gives 99*2, so (201+198)/4 = 99.75. If either side holds fewer than n units, the
     * result is NaN.
     */
    public double computeLevelValue(int n, DepthBook update) {
        double acc = 0;
        int remainingA = n;
        for (Map.Entry<Integer, Integer> e : update.getSide(true).entrySet()) {
            if (remainingA == 0) {
                break;
            }
            long take = Math.min(e.getValue(), remainingA);
            remainingA -= take;
            acc += e.getKey() * take;
        }

        int remainingB = n;
        for (Map.Entry<Integer, Integer> e : update.getSide(false).entrySet()) {
            if (remainingB == 0) {
                break;
            }
            long take = Math.min(e.getValue(), remainingB);
            remainingB -= take;
            acc += e.getKey() * take;
        }

        acc /= (2 * n);

        if (remainingB != 0 || remainingA != 0) {
            acc = Double.NaN;
        }

        return acc;
    }

}
