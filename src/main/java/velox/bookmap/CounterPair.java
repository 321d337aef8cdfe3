/*
 * Pairs two int counters, and either one may be null until its side is first counted.
 */
package velox.bookmap;

import java.io.Serializable;

public class CounterPair implements Serializable {
	public IntCounter first;
	public IntCounter second;
	
	public CounterPair() {}
	
	/**
	 * Copies each non-null counter into a new IntCounter, so the copy can change on its own; null
	 * sides stay null.
	 */
	public CounterPair(CounterPair other) {
		if (other.first != null) {
			first = new IntCounter(other.first);
		}
		if (other.second != null) {
			second = new IntCounter(other.second);
		}
	}
	
	@Override
	public String toString() {
		return "[" + first + " " + second + "]";
	}
}
