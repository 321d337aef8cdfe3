/*
 * A mutable int holder; the trade count aggregation adds to value in place.
 */
package velox.bookmap;

import java.io.Serializable;

public class IntCounter implements Serializable {
	public int value = 0;

	public IntCounter(int value) {
		this.value = value;
	}
	
	public IntCounter(IntCounter other) {
		this(other.value);
	}

	@Override
	public String toString() {
		return value + "";
	}
}
