/*
 * Accumulates trade volume at one rounded price and restarts the count when the price changes and,
 * if configured, when the aggressor side flips.
 */
package velox.bookmap;

public class SideTracker {
  enum Side {
    BID, ASK, NOT_INITIALIZED
  }

  public Integer price = null;
  public int volume;
  public int lastSize;

  private Side side = Side.NOT_INITIALIZED;
  private final boolean resetOnSideChange;

  public SideTracker(boolean resetOnSideChange) {
    this.resetOnSideChange = resetOnSideChange;
  }

  public void update(TradeEvent trade) {
    int newPrice = (int) Math.round(trade.price);
    Side newSide = sideOf(trade);

    // The null check comes before the comparison that unboxes price. Example: 3 at 100.4 then 2 at
    // 99.6 both round to 100 and give volume 5, and after reset the null price forces a restart.
    if ((resetOnSideChange && side != newSide) || price == null || price != newPrice) {
      volume = 0;
    }
    volume += trade.size;
    lastSize = trade.size;
    side = newSide;
    price = newPrice;
  }

  private Side sideOf(TradeEvent trade) {
    if (trade.isBidAggressor) {
      return Side.BID;
    } else {
      return Side.ASK;
    }
  }

  public boolean isBid() {
    return side == Side.BID;
  }

  public boolean hasPrice() {
    return price != null;
  }

  public void reset() {
    price = null;
  }
}
