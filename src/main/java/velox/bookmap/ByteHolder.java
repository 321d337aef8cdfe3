package velox.bookmap;

/** Box for byte array to pass to methods that allocate buffers. So that method can return the buffer without actually returning it (only "storing it by reference")
 */
public class ByteHolder {
	public byte[] bytes;
	@Override
	public String toString() {
		// Prints the array identity, not its contents.
		return bytes == null ? "null" : bytes.toString();
	}
}
