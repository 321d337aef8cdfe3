/*
 * Maps a file into memory in segments of Integer.MAX_VALUE bytes, one MappedByteBuffer each,
 * indexed by position / Integer.MAX_VALUE. When a write reaches past a segment's mapped size, the
 * segment is remapped larger and the old buffer is unmapped. A range crossing a segment boundary
 * is split recursively, and reads use only mappings that earlier writes created. close unmaps
 * every buffer and closes the channel; mappedBuffers is then null, so later calls fail.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class MappedFile implements FileStorage {
	// Fields

	protected final File file;
	/**
	 * Opened with TRUNCATE_EXISTING, so any prior content of the file is discarded, and with
	 * SPARSE so unwritten gaps need not take disk space.
	 */
	private final FileChannel channel;
	/**
	 * Entry i maps the file from offset i * Integer.MAX_VALUE and grows in place as writes need
	 * it.
	 */
	private ArrayList<MappedByteBuffer> mappedBuffers = new ArrayList<>();

	// Constructors

	public MappedFile(File file) throws FileNotFoundException {
		if (!Platform.is64Bit) {
			throw new IllegalStateException("Memory mapped files should not be used in 32 bit version");
		}
		this.file = file;
		try {
			channel = (FileChannel) Files.newByteChannel(file.toPath(), EnumSet.of(StandardOpenOption.READ,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE,
					StandardOpenOption.SPARSE));
		} catch (IOException e) {
			FileNotFoundException e1 = new FileNotFoundException();
			e1.initCause(e);
			throw e1;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			for (MappedByteBuffer buffer : mappedBuffers) {
				unmap(buffer);
			}
			mappedBuffers = null;
		} finally {
			channel.close();
		}
	}

	private static void unmap(MappedByteBuffer buffer) {
		try {
			// Unmapping releases the mapping at once instead of leaving it until garbage
			// collection; Java 9+ goes through Unsafe.invokeCleaner, while older runtimes use the
			// DirectBuffer cleaner.
			if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
				Class unsafeClass = Class.forName("sun.misc.Unsafe");
				Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
				unsafeField.setAccessible(true);
				Object unsafe = unsafeField.get(null);
				Method invokeCleanerMethod = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
				invokeCleanerMethod.invoke(unsafe, buffer);
			} else {
				Class directBufferClass = Class.forName("sun.nio.ch.DirectBuffer");
				Method cleanerMethod = directBufferClass.getMethod("cleaner");
				Method cleanMethod = Class.forName("sun.misc.Cleaner").getMethod("clean");
				Object cleaner = cleanerMethod.invoke(directBufferClass.cast(buffer));
				if (cleaner != null) {
					cleanMethod.invoke(cleaner);
				}
			}
		} catch (NoSuchMethodException | InvocationTargetException | NoSuchFieldException | IllegalAccessException
				| ClassNotFoundException e) {
			Log.error("Error closing buffer", e);
			// Any reflection failure is logged and turned into an unchecked DialogOptions error.
			throw new DialogOptions("Error closing buffer", DialogOptions.ErrorSeverity.ERROR, e);
		}
	}

	@Override
	public void write(long position, byte[] arr) throws IOException {
		writeRange(position, arr, 0, arr.length);
	}

	@Override
	public void read(long position, byte[] arr, int length) throws IOException {
		readRange(position, arr, 0, length);
	}

	/**
	 * @param length can be 0
	 */
	public void writeRange(long position, byte[] arr, int offset, int length) throws IOException {
		if (position < 0) {
			throw new IllegalArgumentException("Negative position: " + position);
		} else if (length < 0) {
			throw new IllegalArgumentException("Negative length: " + length);
		} else if (length == 0) {
			return;
		}

		// Example: position 2147483640 with 20 bytes gives initial 0 and final 1, so the write is
		// split into 7 bytes, then 13 bytes at 2147483647.
		int initialMappedBufferNumber = (int) (position / Integer.MAX_VALUE);
		int finalMappedBufferNumber = (int) ((position + length - 1) / Integer.MAX_VALUE);

		// Only the segment whose index equals the current count is created (starting with a 64 KiB
		// mapping), so writes must reach segments in order.
		if (finalMappedBufferNumber == mappedBuffers.size()) {
			int number = mappedBuffers.size();
			MappedByteBuffer mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE,
					number * (long) Integer.MAX_VALUE, 65536L);
			mappedBuffers.add(mappedBuffer);
		}

		long bufferStartPosition = initialMappedBufferNumber * (long) Integer.MAX_VALUE;

		if (finalMappedBufferNumber > initialMappedBufferNumber) {
			long bufferEndPosition = bufferStartPosition + Integer.MAX_VALUE;
			int lengthAtInitialMapping = (int) (bufferEndPosition - position);
			writeRange(position, arr, offset, lengthAtInitialMapping);
			writeRange(bufferEndPosition, arr, offset + lengthAtInitialMapping, length - lengthAtInitialMapping);
		} else {
			MappedByteBuffer mappedBuffer = mappedBuffers.get(initialMappedBufferNumber);
			int bufferPosition = (int) (position - bufferStartPosition);
			while (bufferPosition + length > mappedBuffer.capacity()) {
				int oldCapacity = mappedBuffer.capacity();
				if (oldCapacity >= Integer.MAX_VALUE) {
					throw new IllegalStateException("Buffer overexpanded");
				}
				// Growth doubles each time but adds at most 256 MiB and stops at
				// Integer.MAX_VALUE; 64 KiB becomes 128 KiB, while 512 MiB becomes 768 MiB. A
				// READ_WRITE mapping beyond the file's end grows the file.
				long newSize = Math.min(Math.min(oldCapacity * 2L, oldCapacity + 256L * 1024 * 1024), Integer.MAX_VALUE);
				int number = initialMappedBufferNumber;
				mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE, number * (long) Integer.MAX_VALUE, newSize);
				MappedByteBuffer oldMappedBuffer = mappedBuffers.set(number, mappedBuffer);
				if (oldMappedBuffer != null) {
					// Release the replaced mapping
					unmap(oldMappedBuffer);
				}
			}
			// The buffer's position is shared state, so setting it and then the bulk put must not
			// interleave with other calls.
			mappedBuffer.position(bufferPosition);
			mappedBuffer.put(arr, offset, length);
		}
	}

	public void readRange(long position, byte[] arr, int offset, int length) throws IOException {
		if (length == 0) {
			return;
		}

		int initialMappedBufferNumber = (int) (position / Integer.MAX_VALUE);
		int finalMappedBufferNumber = (int) ((position + length - 1) / Integer.MAX_VALUE);

		long bufferStartPosition = initialMappedBufferNumber * (long) Integer.MAX_VALUE;

		if (finalMappedBufferNumber > initialMappedBufferNumber) {
			long bufferEndPosition = bufferStartPosition + Integer.MAX_VALUE;
			int lengthAtInitialMapping = (int) (bufferEndPosition - position);
			readRange(position, arr, offset, lengthAtInitialMapping);
			readRange(bufferEndPosition, arr, offset + lengthAtInitialMapping, length - lengthAtInitialMapping);
		} else {
			// The segment must already exist from an earlier write, or get fails on a missing
			// index.
			MappedByteBuffer mappedBuffer = mappedBuffers.get(initialMappedBufferNumber);
			mappedBuffer.position((int) (position - bufferStartPosition));
			mappedBuffer.get(arr, offset, length);
		}
	}
}
