/*
 * Fixed-size byte buffer covering positions offset to offset plus capacity of a larger space, with
 * a last-use timestamp. Callers check contains before write or read; both turn an absolute
 * position into a buffer index by subtracting offset. While pinned, release only marks the window,
 * and unpin then performs the pending release.
 */
package velox.bookmap;

import java.util.Arrays;

import velox.api.layer1.common.NanoClock;

public class ByteWindow {
	public long offset = 0;
	public final int capacity;
	public byte[] buffer;
	public long timestamp;
	public volatile boolean pinned = false;
	public volatile boolean releasePending = false;

	public ByteWindow(int size) {
		capacity = size;
		if (size != 0) {
			buffer = new byte[size];
			reset(0);
		}
		touch();
	}

	public void reset(long offset) {
		Arrays.fill(buffer, (byte) 0);
		this.offset = offset;
	}

	public void write(long position, byte[] data) {
		System.arraycopy(data, 0, buffer, (int) (position - offset), data.length);
		touch();
	}

	public void read(long position, byte[] data, int length) {
		System.arraycopy(buffer, (int) (position - offset), data, 0, length);
		touch();
	}

	public boolean contains(long position, byte[] payload) {
		// Example: offset 4096 and capacity 1024, with 8 bytes at position 4100, gives 5120 >=
		// 4108 and 4100 >= 4096, so true, and the data goes to index 4.
		return offset + capacity >= (position + payload.length) && position >= offset;
	}

	public void touch() {
		timestamp = NanoClock.currentTimeNanos();
	}

	public synchronized void release() {
		if (pinned) {
			releasePending = true;
		} else {
			buffer = null;
		}
	}

	public void pin() {
		pinned = true;
	}

	public void unpin() {
		pinned = false;
		
		if(releasePending) {
			release();
		} 
	}
	
	public boolean isReleased()
	{
		return buffer == null;
	}
}
