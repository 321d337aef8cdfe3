/*
 * Writes and reads shorts, ints and longs as big-endian bytes at an offset, most significant byte
 * first. The a overloads write, and b, c and d read back 2, 4 and 8 bytes. Callers must leave
 * room, or the array access throws.
 */
package velox.api.layer1.datastructure.treestruct.serializers;

/**
 * Big-endian reads and writes of primitive values at an offset in a byte array.
 */
public class SerializerUtils {

    public static void a(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void a(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Example: 0x01020304 is written as bytes 01, 02, 03, 04 in that order.
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    public static void a(byte[] data, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            data[offset + i] = (byte) (value >> (56 - 8 * i));
        }
    }

    public static short b(byte[] data, int offset) {
        // Masking with 0xFF keeps a negative byte from sign-extending. Example: bytes 0x01 0x02
        // give 258.
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static int c(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static long d(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
