/*
 * Each method sizes its array from the list once, then copies element by element by index.
 */
package velox.bookmap;

import java.util.List;

/**
 * Copies lists of boxed values into primitive arrays for the painter layers.
 */
public class PrimitiveArrays {

    public static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing a null element throws NullPointerException, leaving no partial array
            // returned; the same holds in the two methods below.
            result[i] = values.get(i);
        }
        return result;
    }

    public static double[] toDoubleArray(List<Double> values) {
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static boolean[] toBooleanArray(List<Boolean> values) {
        boolean[] result = new boolean[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
