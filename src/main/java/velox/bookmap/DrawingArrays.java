/*
 * Copies boxed lists into new primitive arrays of the same length and order, and concatenates
 * object arrays. Each method allocates its result fresh, so changing it later leaves the source
 * list or arrays untouched.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.List;

/**
 * Unboxes lists into the primitive arrays the native layers take, and joins arrays.
 */
public class DrawingArrays {

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Auto-unboxing a null element throws NullPointerException, and the same holds in each
            // primitive copier below.
            result[i] = list.get(i);
        }
        return result;
    }

    public static long[] toLongArray(List<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static double[] toDoubleArray(List<Double> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static float[] toArray(List<Float> list) {
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static boolean[] toBooleanArray(List<Boolean> list) {
        boolean[] result = new boolean[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static String[] toStringArray(List<String> list) {
        // A zero-length argument makes toArray allocate a String array of exactly the list's size.
        return list.toArray(new String[0]);
    }

    /**
     * The elements of first followed by those of each of rest, in order.
     */
    @SafeVarargs
    public static <T> T[] concat(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps first's runtime component type and pads with nulls that arraycopy then
        // overwrites; concat([a,b],[c]) gives [a,b,c]. An element of rest that first's component
        // type cannot hold throws ArrayStoreException.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
