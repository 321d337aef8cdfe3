/*
 * A mutable pair of trade count and volume, which the volume aggregation adds into in place.
 */
package velox.bookmap;

import java.io.Serializable;

public class CountVolume implements Serializable {
	public int count = 0;
	public int volume = 0;
	
	public CountVolume(int count, int volume) {
		this.count = count;
		this.volume = volume;
	}

	/**
	 * Copies both numbers, so the new object can be changed without affecting the other one.
	 */
	public CountVolume(CountVolume other) {
		this(other.count, other.volume);
	}
	
	@Override
	public String toString() {
		return "(" + count + " " + volume + ")";
	}
}
