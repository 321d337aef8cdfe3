/*
 * Reads and writes with no caching: each call seeks the file inherited from FileBackedStorage and
 * transfers bytes directly, and synchronization keeps every seek paired with its transfer.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DirectFile extends FileBackedStorage {
	
	public DirectFile(File file, int bufferSize) throws FileNotFoundException {
		super(file, bufferSize);
	}

	@Override
	public synchronized void write(long position, byte[] arr) throws IOException {
		file.seek(position);
		file.write(arr);
	}

	@Override
	public synchronized void read(long position, byte[] arr, int length) throws IOException {
		file.seek(position);
		file.readFully(arr, 0, length);
	}
}
