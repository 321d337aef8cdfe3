/*
 * Ask-side book event with time, price and size, optionally tagged with a reference id.
 */
package velox.bookmap;

public class AskEvent extends BookEvent {
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	public Long referenceId = null;

	public AskEvent(long time, double price, int size) {
		super(time, price, size, EventType.ASK);
	}

	public AskEvent(long time, double price, int size, Long referenceId) {
		this(time, price, size);
		this.referenceId = referenceId;
	}
}
