/*
 * Base for storages kept in one file, opened in read-write mode, which creates the file if it is
 * absent. It holds a block size for subclasses, and close is synchronized with their synchronized
 * members.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class FileBackedStorage implements FileStorage {
	protected final RandomAccessFile file;
	protected final int blockSize;

	public FileBackedStorage(File file, int blockSize) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, "rw");
		this.blockSize = blockSize;
	}

	@Override
	public synchronized void close() throws IOException {
		file.close();
	}
}
