/*
 * Bid-side book event: a BookEvent of type BID with time, price and size.
 */
package velox.bookmap;

public class BidEvent extends BookEvent {

	public BidEvent(long time, double price, int size) {
		super(time, price, size, EventType.BID);
	}

}
