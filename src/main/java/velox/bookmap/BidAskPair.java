/*
 * Holds one int for the bid and one for the ask, and copies them field by field.
 */
package velox.bookmap;

import java.io.Serializable;

public class BidAskPair implements Serializable {
	public int bid;
	public int ask;
	
	public BidAskPair() {}
	
	public BidAskPair(BidAskPair other) {
		copyFrom(other);
	}
	
	public void copyFrom(BidAskPair other) {
		bid = other.bid;
		ask = other.ask;
	}
	
	@Override
	public String toString() {
		return "(" + bid + " " + ask + ")";
	}

	public BidAskPair copy() {
		return new BidAskPair(this);
	}

	/**
	 * clone returns a new object from the copy constructor instead of using Object.clone, so it
	 * does not throw.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
