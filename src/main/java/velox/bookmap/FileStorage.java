/*
 * A positional byte store: write places arr at position, read fills the first length bytes of arr
 * from position, and close releases the store.
 */
package velox.bookmap;

import java.io.IOException;

public interface FileStorage {
	void write(long position, byte[] arr) throws IOException;
	void read(long position, byte[] arr, int length) throws IOException;
	void close() throws IOException;
}
