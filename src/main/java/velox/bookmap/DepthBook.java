/*
 * Keeps a price-level order book as two sorted maps from price to size: bids run from the highest
 * price and asks from the lowest, so the first entry on either side is its best price. Depth
 * updates replace or delete one level and report the size it held before. Lookups return the best
 * level, the size at a single price, or a whole side.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class DepthBook {
	/**
	 * Reverse ordering puts the highest bid first, which getBestEntry relies on when it takes
	 * firstEntry.
	 */
	private NavigableMap<Integer, Integer> bids = new TreeMap<Integer, Integer>(Collections.reverseOrder());
	private NavigableMap<Integer, Integer> asks = new TreeMap<Integer, Integer>();

	public DepthBook(DepthBook other) {
		if (other != null) {
			bids.putAll(other.bids);
			asks.putAll(other.asks);
		}
	}

	public DepthBook() {
		this(null);
	}

	/**
	 * A size of 0 deletes the level and any other size overwrites it. Returns the previous size,
	 * or 0 if the level was new. For example, bid 100 at size 5 followed by bid 100 at size 0
	 * returns 5 and removes the level.
	 */
	public int updateLevel(DepthEvent depth) {
		SortedMap<Integer, Integer> side = depth.isBid ? bids : asks;
		Integer removed = side.get(depth.price);

		if (depth.size == 0) {
			side.remove(depth.price);
		} else {
			side.put(depth.price, depth.size);
		}
		return removed == null ? 0 : removed;
	}

	public Map.Entry<Integer, Integer> getBestEntry(boolean isBid) {
		NavigableMap<Integer, Integer> side = isBid ? bids : asks;
		return side.firstEntry();
	}
	
	public Integer getBestPrice(boolean isBid) {
		Map.Entry<Integer, Integer> entry = getBestEntry(isBid);
		return entry == null ? null : entry.getKey();
	}
	
	/**
	 * Asks are checked first, so a price present on both sides reports the ask size, and a price
	 * on neither side gives 0.
	 */
	public int getSize(int price) {
		int size = asks.getOrDefault(price, 0);
		if (size == 0) {
			size = bids.getOrDefault(price, 0);
		}
		return size;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Bids:\n");
		for (Map.Entry<Integer, Integer> entry : bids.entrySet()) {
			sb.append(entry.getKey() + " " + entry.getValue() + "\n");
		}
		sb.append("Asks:\n");
		for (Map.Entry<Integer, Integer> entry : asks.entrySet()) {
			sb.append(entry.getKey() + " " + entry.getValue() + "\n");
		}

		return sb.toString();
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter the book.
	 */
	public Map<Integer, Integer> getSide(boolean isBid) {
		return isBid ? bids : asks;
	}
}
