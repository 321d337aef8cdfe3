package velox.bookmap;

public class IdGenerator {
	public static long nextId(StorageEntry entry) {
		if (entry instanceof ByteArrayEntry) {
			return 0; // these are aggregated to just update data
		}
		// The counter is shared by all threads and guarded by lock. Its first value is 0.
		synchronized (lock) {
			return counter++;
		}
	}

	private static Object lock = new Object();
	private static long counter = 0;
}
