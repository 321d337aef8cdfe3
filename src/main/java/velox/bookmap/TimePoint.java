/*
 * A mutable time-price pair with public fields; copy returns a new instance with the same values.
 */
package velox.bookmap;

public class TimePoint {
	public long time;
	public double price;

	public TimePoint() {
		time = 0L;
		price = 0;
	}

	public TimePoint(long time, double price) {
		this.time = time;
		this.price = price;
	}

	public TimePoint copy() {
		return new TimePoint(time, price);
	}
}
