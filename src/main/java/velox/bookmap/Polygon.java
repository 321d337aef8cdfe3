/*
 * Stores a polygon's vertices in two parallel arrays, times and prices, that grow as vertices are
 * added. contains uses even-odd ray casting: a ray from the point toward larger times flips the
 * inside flag at each edge it crosses. getBounds takes the minimum and maximum time and price over
 * the stored vertices.
 */
package velox.bookmap;

import java.util.Arrays;

public class Polygon implements TimePriceShape {
	private int count;
	private long[] times = new long[4];
	private double[] prices = new double[4];

	@Override
	public boolean contains(long timestamp, double price) {
		// With fewer than three vertices there is no area, so nothing is inside.
		if (count <= 2) {
			return false;
		}
		boolean inside = false;
		// The first edge runs from the last vertex to vertex 0, which closes the polygon.
		long prevTime = times[count - 1], curTime;
		double prevPrice = prices[count - 1], curPrice;
		for (int i = 0; i < count; ++i, prevTime = curTime, prevPrice = curPrice) {
			curTime = times[i];
			curPrice = prices[i];
			// Horizontal edges are skipped: a horizontal ray never crosses one, and k would divide
			// by zero.
			if (curPrice == prevPrice) {
				continue;
			}
			long minX;
			if (curTime < prevTime) {
				if (timestamp >= prevTime) {
					continue;
				}
				minX = curTime;
			} else {
				if (timestamp >= curTime) {
					continue;
				}
				minX = prevTime;
			}
			if (curPrice < prevPrice) {
				// The half-open price range counts a vertex shared by two edges only once.
				if (price < curPrice || price >= prevPrice) {
					continue;
				}
				// The whole edge lies at larger times than the point, so it is crossed without
				// interpolating.
				if (timestamp < minX) {
					inside = !inside;
					continue;
				}
				// Fraction along the edge at price: prices 10→20 with price 15 give k 0.5, and
				// the point must lie left of that x.
				double k = (price - curPrice) / (prevPrice - curPrice);
				if (timestamp - curTime < k * (prevTime - curTime)) {
					inside = !inside;
				}
			} else {
				if (price < prevPrice || price >= curPrice) {
					continue;
				}
				if (timestamp < minX) {
					inside = !inside;
					continue;
				}
				double k = (price - prevPrice) / (curPrice - prevPrice);
				if (timestamp - prevTime < k * (curTime - prevTime)) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	public void add(long timestamp, double price) {
		// Grows the arrays when they are full. Capacity starts at 4 and doubles, giving 8, then
		// 16, then 32.
		if (count >= times.length || count >= prices.length) {
			int newCount = count * 2;
			if (newCount < 4) {
				newCount = 4;
			} else if ((newCount & (newCount - 1)) != 0) {
				newCount = Integer.highestOneBit(newCount);
			}
			times = Arrays.copyOf(times, newCount);
			prices = Arrays.copyOf(prices, newCount);
		}
		times[count] = timestamp;
		prices[count] = price;
		count++;
	}

	@Override
	public RectangleShape getBounds() {
		// Starting at the extremes lets the first vertex set all four limits.
		long left = Long.MAX_VALUE, right = Long.MIN_VALUE;
		double top = Double.POSITIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < count; ++i) {
			long time = times[i];
			left = Math.min(left, time);
			right = Math.max(right, time);
			double price = prices[i];
			top = Math.min(top, price);
			bottom = Math.max(bottom, price);
		}
		return new RectangleShape(left, top, right - left, bottom - top);
	}
}
