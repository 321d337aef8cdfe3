/*
 * Puts one write accumulator and one read cache over the file inherited from FileBackedStorage. A
 * write that falls inside the current write window stays in memory. Any other write flushes the
 * window and goes to disk through writeThrough, which also patches overlapping bytes of the read
 * cache so the cache never holds stale data. Reads that reach the window's offset take those bytes
 * from the window, and earlier bytes come from the cache or the file. All public methods are
 * synchronized, and close flushes the window before closing the file.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import velox.api.layer1.common.Log;

/**
 * Effectively implements scattered writes with one write accumulator
 */
public class BufferedWriteFile extends FileBackedStorage {
	private ByteWindow readBuffer;
	/**
	 * Count of valid bytes in readBuffer, which is less than its capacity near the end of the
	 * file; 0 means nothing is cached yet.
	 */
	private int readBufferLength = 0;

	private ByteWindow writeBuffer;
	/**
	 * End offset of the furthest write-through so far; it caps how many bytes a cache refill
	 * reads.
	 */
	private long fileLength = 0;
	
	public BufferedWriteFile(File file, int bufferSize) throws FileNotFoundException {
		super(file, bufferSize);
		readBuffer = new ByteWindow(bufferSize);
		writeBuffer = new ByteWindow(bufferSize);
	}
	
	@Override
	public synchronized void write(long position, byte[] arr) throws IOException {
		if(writeBuffer.contains(position, arr)) {
			writeBuffer.write(position, arr);
		} else {
			// The new data starts past the window's end, so the whole window buffer (its full
			// capacity) is flushed and arr is written directly.
			if(position > writeBuffer.offset + writeBuffer.capacity) {
				writeThrough(writeBuffer.offset, writeBuffer.buffer);
				writeThrough(position, arr);
			} else if(position < writeBuffer.offset) {
				writeThrough(writeBuffer.offset, writeBuffer.buffer);
				writeBuffer.reset(position);
				write(position, arr);
				return;
			} else {
				// Partial overlap: with the window at 1000, position 1010 and 20 bytes, merged is
				// 30 bytes, 10 from the window then arr, written from 1000.
				byte[] merged = new byte[(int) (position + arr.length - writeBuffer.offset)];
				int offset = (int) (position - writeBuffer.offset);
				System.arraycopy(writeBuffer.buffer, 0, merged, 0, offset);
				System.arraycopy(arr, 0, merged, offset, arr.length);
			
				writeThrough(writeBuffer.offset, merged);
			}
			// After any write the window does not contain, the window is re-anchored just past the
			// last byte written.
			writeBuffer.reset(position + arr.length);
		}
	}
	
	private void writeThrough(long position, byte[] arr) throws IOException {
		if(readBufferLength > 0) {
			long start = readBuffer.offset;
			long end = readBuffer.offset + readBufferLength - 1;

			long a = Math.max(position, start);
			long b = Math.min(position + arr.length - 1, end);
			if(a <= b) {
				// Example: cache covering 100..199 and a 100-byte write at 150 give a=150 and
				// b=199, so 50 bytes from arr[0] land at cache index 50.
				System.arraycopy(arr, (int)(a - position), readBuffer.buffer, (int)(a - readBuffer.offset), (int)(b - a + 1));
			}
		}
		fileLength = Math.max(fileLength, position + arr.length);
		file.seek(position);
		file.write(arr);
	}
	
	@Override
	public synchronized void read(long position, byte[] arr, int length) throws IOException {
		try {
			if(position + length > writeBuffer.offset) {
				if(position >= writeBuffer.offset) {
					System.arraycopy(writeBuffer.buffer, (int)(position - writeBuffer.offset), arr, 0, length);
				} else {
					// Bytes before the window are read by recursion (cache or file), and the rest
					// are copied from the window's start.
					read(position, arr, (int)(writeBuffer.offset - position));
				
					System.arraycopy(writeBuffer.buffer, 0, arr, (int)(writeBuffer.offset - position), (int)(position + length - writeBuffer.offset));
				}
			} else {
				// A request larger than the cache bypasses it entirely.
				if(length > readBuffer.capacity) {
					file.seek(position);
					file.readFully(arr, 0, length);
				} else if(position < readBuffer.offset || position + length > readBuffer.offset + readBufferLength) {
					// Refills the cache starting at position with up to capacity bytes, never past
					// fileLength, then retries and takes the cached branch.
					readBufferLength = (int) (Math.min(position + readBuffer.capacity, fileLength) - position);
					readBuffer.offset = position;
					file.seek(position);
					file.readFully(readBuffer.buffer, 0, readBufferLength);
					read(position, arr, length);
				} else {
					readBuffer.read(position, arr, length);
				}
			}
		} catch(OutOfMemoryError e) {
			Log.error("Out of memory " + (position + length > writeBuffer.offset) + " " + position + " " + arr.length + " " + length + " " + writeBuffer.offset);
			throw e;
		}
	}
	
	@Override
	public synchronized void close() throws IOException {
		writeThrough(writeBuffer.offset, writeBuffer.buffer);
		super.close();
	}
}
