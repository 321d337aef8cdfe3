/*
 * Uses the same write-accumulator scheme as BufferedWriteFile, but backed by a MappedFile, with
 * read windows borrowed from a BufferPool shared by every instance. A read window is pinned while
 * in use and checked with isReleased; a released window is treated as empty and refilled. Bytes at
 * or past the write window's offset come from the write buffer, earlier ones from the read window,
 * which is re-acquired at a size based on the request. close flushes the write window and then
 * closes the mapping.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import velox.api.layer1.common.Log;

public class CachedMappedFile implements FileStorage {
    /**
     * Static, so every CachedMappedFile acquires its read windows from this same pool.
     */
    private final static BufferPool pool = new BufferPool();

	private final MappedFile file;
	private ByteWindow readBuffer;
	
	private ByteWindow writeBuffer;
	private long fileLength = 0;
	
	public CachedMappedFile(File file, int bufferSize) throws FileNotFoundException {
	    if (bufferSize == 0) {
	        throw new IllegalArgumentException("Buffer size can not be zero");
	    }
		this.file = new MappedFile(file);
		// A zero-capacity window makes the first read miss and acquire a real one from the pool.
		readBuffer = new ByteWindow(0);
		writeBuffer = new ByteWindow(bufferSize);
	}
	
	@Override
	public synchronized void write(long position, byte[] arr) throws IOException {
		if(writeBuffer.contains(position, arr)) {
			writeBuffer.write(position, arr);
		} else {
			if(position > writeBuffer.offset + writeBuffer.capacity) {
				writeThrough(writeBuffer.offset, writeBuffer.buffer);
				writeThrough(position, arr);
			} else if(position < writeBuffer.offset) {
				writeThrough(writeBuffer.offset, writeBuffer.buffer);
				writeBuffer.reset(position);
				write(position, arr);
				return;
			} else {
				byte[] merged = new byte[(int) (position + arr.length - writeBuffer.offset)];
				int offset = (int) (position - writeBuffer.offset);
				System.arraycopy(writeBuffer.buffer, 0, merged, 0, offset);
				System.arraycopy(arr, 0, merged, offset, arr.length);
			
				writeThrough(writeBuffer.offset, merged);
			}
			writeBuffer.reset(position + arr.length);
		}
	}
	
	private void writeThrough(long position, byte[] arr) throws IOException {
		// Pinned so the window cannot be released while overlapping written bytes are copied into
		// it.
		readBuffer.pin();
		if(readBuffer.capacity > 0 && !readBuffer.isReleased()) {
			long start = readBuffer.offset;
			long end = readBuffer.offset + readBuffer.capacity - 1;

			long a = Math.max(position, start);
			long b = Math.min(position + arr.length - 1, end);
			if(a <= b) {
				System.arraycopy(arr, (int)(a - position), readBuffer.buffer, (int)(a - readBuffer.offset), (int)(b - a + 1));
			}
		}
		readBuffer.unpin();
		fileLength = Math.max(fileLength, position + arr.length);
		file.write(position, arr);
	}
	
	@Override
	public synchronized void read(long position, byte[] arr, int length) throws IOException {
		readBuffer.pin();
		try {
			if(position + length > writeBuffer.offset) {
				if(position >= writeBuffer.offset) {
					System.arraycopy(writeBuffer.buffer, (int)(position - writeBuffer.offset), arr, 0, length);
				} else {
					read(position, arr, (int)(writeBuffer.offset - position));

					System.arraycopy(writeBuffer.buffer, 0, arr, (int)(writeBuffer.offset - position), (int)(position + length - writeBuffer.offset));
				}
			} else {
				if(position < readBuffer.offset || position + length > readBuffer.offset + readBuffer.capacity || readBuffer.isReleased()) {
					// Refill size: from position up to position + 2*length, but at least up to
					// offset 512 and never past fileLength; position 100 and length 50 give 412
					// bytes if the file is long enough.
					int capacity = (int) (Math.min(Math.max(position + length * 2, 512), fileLength) - position);
					// The old window's pin from the top of this call is dropped before swapping,
					// and the new window is pinned in its place.
					readBuffer.unpin();
					readBuffer = pool.acquire(capacity);
					readBuffer.pin();
					readBuffer.offset = position;
					file.readRange(position, readBuffer.buffer, 0, readBuffer.capacity);
					// The retry now finds the bytes in the fresh window.
					read(position, arr, length);
				} else {
					readBuffer.read(position, arr, length);
				}
			}
		} catch(OutOfMemoryError e) {
			Log.error("Out of memory " + (position + length > writeBuffer.offset) + " " + position + " " + arr.length + " " + length + " " + writeBuffer.offset);
			throw e;
		} finally {
			// Balances the pin taken at the top of this call; each recursive call pins and unpins
			// on its own.
			readBuffer.unpin();
		}
	}
	
	@Override
	public void close() throws IOException {
		writeThrough(writeBuffer.offset, writeBuffer.buffer);
		file.close();
	}
}
