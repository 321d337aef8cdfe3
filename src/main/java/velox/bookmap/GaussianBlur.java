/*
 * Smooths a range of an int array in place with a Gaussian-like blur. For sigma below 5, it
 * convolves once with a normalized Gaussian kernel. Otherwise it runs four running-sum box passes
 * of width size, each using a ring buffer borrowed from a fixed pool. Samples outside the range
 * take neutral values: the range's first or last element when the matching flag is set, else 0.
 */
package velox.bookmap;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class GaussianBlur {
    /**
     * Box width is round(sigma × 1.66), at least 1; for example, sigma 10 gives 16.6, which rounds
     * to 17.
     */
    final int size;
    /**
     * A pool of 32 ring buffers. take blocks when all are in use, which limits concurrent box
     * blurs to 32.
     */
    private BlockingQueue<int[]> buffers = new ArrayBlockingQueue<>(4 * 8);
    final float[] kernel;

    public GaussianBlur(double sigma) {
        this.size = (int) Math.max(Math.round(sigma * 1.66), 1);
        for (int i = 0; i < 4 * 8; i++) {
            buffers.add(new int[size]);
        }
        kernel = sigma < 5 ? createKernel((float) sigma) : null;
    }

    public void blur(int[] data, int startNonInclusive, int endNonExclusive, boolean hasNeutralLeft,
            boolean hasNeutralRight) {
        // The neutral values are read before any pass, so later passes pad with the original edge
        // values, not blurred ones.
        int left = hasNeutralLeft ? data[startNonInclusive] : 0;
        int right = hasNeutralRight ? data[endNonExclusive - 1] : 0;
        if (kernel == null) {
            buffers.peek();
            try {
                // The buffer is returned in finally even if a pass throws. On interrupt, the flag
                // is restored and the data is left unblurred.
                int[] buffer = buffers.take();
                try {
                    // Repeating the box blur four times approximates a Gaussian profile.
                    for (int i = 0; i < 4; i++) {
                        blurRow(i, data, startNonInclusive, endNonExclusive, left, right, buffer);
                    }
                } finally {
                    buffers.put(buffer);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } else {
            convolve(data, kernel, startNonInclusive, endNonExclusive, left, right);
        }
    }

    private void blurRow(int iteration, int[] data, int accountedStart, int accountedEnd, int neutralLeft,
            int neutralRight, int[] buffer) {
        int bufferSize = buffer.length;

        long total = 0;

        int bufferIndex = 0;
        // The window starts size/2 before the range. For even sizes, even passes shift it by one
        // to alternate the bias. For example, with size 4 and start 10, pass 0 covers 9..12 and
        // pass 1 covers 8..11.
        int valueIndex = -size / 2 + accountedStart + ((size % 2 == 0 && iteration % 2 == 0) ? 1 : 0);
        for (int i = 0; i < this.size; i++) {
            int value = valueIndex < accountedStart ? neutralLeft
                    : valueIndex >= accountedEnd ? neutralRight : data[valueIndex];
            total += value;
            buffer[bufferIndex] = value;

            bufferIndex++;
            valueIndex++;
        }
        // Set to the last slot so the first increment wraps to slot 0, the oldest sample.
        bufferIndex = bufferSize - 1;
        for (int i = accountedStart; i < accountedEnd; i++) {
            // The data can be written in place because the window's leading index is ahead of i.
            // It reads not-yet-written values, while the overwritten ones live in the buffer.
            data[i] = (int) (total / this.size);

            bufferIndex++;
            if (bufferIndex == bufferSize) {
                bufferIndex = 0;
            }

            int value = valueIndex < accountedStart ? neutralLeft
                    : valueIndex >= accountedEnd ? neutralRight : data[valueIndex];
            total -= buffer[bufferIndex];
            total += value;
            buffer[bufferIndex] = value;

            valueIndex++;
        }
    }

    public static float[] createKernel(float radius) {
        // For example, radius 2 gives 1 + 2 × 5 = 11 taps, spanning x = -5..5.
        int rows = 1 + 2 * (int) Math.round(radius * 2.5);
        float[] matrix = new float[rows];
        float sigma = radius;
        float sigmaSquared = sigma * sigma;
        int start = -(rows / 2);

        float total = 0;
        for (int i = 0; i < rows; i++) {
            float x = start + i;
            matrix[i] = (float) Math.exp(-0.5 * (x * x) / sigmaSquared);
            total += matrix[i];
        }
        // Normalizing the weights to sum to 1 keeps a constant input unchanged.
        for (int i = 0; i < rows; i++) {
            matrix[i] /= total;
        }
        return matrix;
    }

    public static void convolve(int[] data, float[] matrix, int startNonInclusive, int endNonExclusive, int neutralLeft,
            int neutralRight) {
        // A separate output array keeps every tap reading original values, not ones already
        // blurred.
        int[] output = new int[endNonExclusive - startNonInclusive];
        int offset = matrix.length / 2;
        for (int i = startNonInclusive; i < endNonExclusive; i++) {
            double sum = 0;
            for (int j = 0; j < matrix.length; j++) {
                int index = i - (j - offset);
                // Values outside the range are replaced by the neutral edge values
                int value = index < startNonInclusive ? neutralLeft
                        : index >= endNonExclusive ? neutralRight : data[index];
                sum += matrix[j] * value;
            }
            // Rounded to the nearest int, not truncated as in the box passes.
            output[i - startNonInclusive] = (int) Math.round(sum);
        }
        System.arraycopy(output, 0, data, startNonInclusive, output.length);
    }
}
