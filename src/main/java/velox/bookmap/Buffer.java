/*
 * Converts longs and ints to big-endian byte arrays and reads them back, starting at any offset.
 */
package velox.bookmap;

/**
 * Big-endian coding of the longs and ints stored in the index files.
 */
public class Buffer {

	public byte[] encodeLong(long value) {
		byte[] bytes = new byte[8];
		// Fills from the last byte with the low 8 bits at each step; 0x0102 gives 00 00 00 00 00
		// 00 01 02.
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public byte[] encodeInt(int value) {
		byte[] bytes = new byte[4];
		for (int i = 3; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public long readLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			// The & 0xFF keeps negative bytes from sign-extending.
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	public int readInt(byte[] bytes, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	public long decodeLong(byte[] bytes) {
		return readLong(bytes, 0);
	}
}
