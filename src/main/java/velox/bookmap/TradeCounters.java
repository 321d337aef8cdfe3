/*
 * Trade statistics for one side: quantity, trade count, trade volume and a time. The pair methods
 * place one of these values on the matching side of a BidAskPair.
 */
package velox.bookmap;

import java.io.Serializable;

public class TradeCounters implements Serializable {
	public int quantity;
	public int tradeCount;
	public int tradeVolume;
	
	public final boolean isBid;
	public long time;
	
	public TradeCounters(boolean isBid) {
		this.isBid = isBid;
	}
	
	public BidAskPair quantityPair() {
		return toPair(quantity);
	}
	
	public BidAskPair tradeCountPair() {
		return toPair(tradeCount);
	}
	
	public BidAskPair tradeVolumePair() {
		return toPair(tradeVolume);
	}
	
	/**
	 * The other side stays 0. Example: an ask-side counter with tradeCount 7 gives
	 * tradeCountPair() as (0 7).
	 */
	private BidAskPair toPair(int value) {
		BidAskPair pair = new BidAskPair();
		if (isBid) {
			pair.bid = value;
		} else {
			pair.ask = value;
		}
		return pair;
	}
	
	/**
	 * Copies everything except isBid, which is final, so the side stays the one given at
	 * construction.
	 */
	public void copyFrom(TradeCounters srcCounters) {
		quantity = srcCounters.quantity;
		tradeCount = srcCounters.tradeCount;
		tradeVolume = srcCounters.tradeVolume;
		time = srcCounters.time;
	}
	
	@Override
	public String toString() {
		return "{QD: " + quantity + ", TC: " + tradeCount + ", TV:" + tradeVolume + "}";
	}
	
	public TradeCounters copy() {
		TradeCounters copy = new TradeCounters(isBid);
		copy.quantity = quantity;
		copy.tradeCount = tradeCount;
		copy.tradeVolume = tradeVolume;
		copy.time = time;
		return copy;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
