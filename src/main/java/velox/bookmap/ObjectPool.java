/*
 * Recycles Buffer objects. acquire takes the most recently released one or creates a new one, and
 * release keeps at most 30, dropping any extra. Both methods lock the list.
 */
package velox.bookmap;

import java.util.ArrayList;

public class ObjectPool {
	private ArrayList<Buffer> pool = new ArrayList<Buffer>();
	public Buffer acquire() {
		synchronized (pool) {
			if (pool.isEmpty()) {
				return new Buffer();
			} else {
				return pool.remove(pool.size() - 1);
			}
		}
	}
	public void release(Buffer buffer) {
		synchronized (pool) {
			if (pool.size() < 30) {
				pool.add(buffer);
			}
		}
	}
}
