/*
 * Holds two parallel int columns in which Integer.MAX_VALUE marks an unset slot; fresh stays true
 * until some other value is stored.
 */
package velox.bookmap;

import java.util.Arrays;

public class IntPairTable {

    public final int[] firsts;

    public final int[] seconds;

    public boolean fresh = true;

    public IntPairTable(int maxIndex) {
        firsts = new int[maxIndex];
        seconds = new int[maxIndex];

        Arrays.fill(firsts, Integer.MAX_VALUE);
        Arrays.fill(seconds, Integer.MAX_VALUE);
    }

    /**
     * Moves slots start..end to the front, then copies the last moved value into the next length
     * slots; for example, start 2, end 5, length 3 fills 0..3 from 2..5 and fills 4..8 with the
     * old slot 5.
     */
    public void shiftRange(int start, int end, int length) {
        if (start > 0) {
            for (int i = start; i <= end; i++) {
                firsts[i - start] = firsts[i];
                seconds[i - start] = seconds[i];
            }
            end = end - start;
            length = length + start;
        }

        for (int i = end + 1; i <= end + length; i++) {
            firsts[i] = firsts[end];
            seconds[i] = seconds[end];
        }
    }

    public void setValue(int index, boolean first, int value) {
        if (value != Integer.MAX_VALUE) {
            fresh = false;
        }

        (first ? firsts : seconds)[index] = value;
    }

}
