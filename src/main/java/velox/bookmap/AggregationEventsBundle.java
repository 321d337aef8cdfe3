/*
 * Holds one timestamped set of thirteen aggregation events, one per public field, each stamped
 * with the bundle's timestamp. The timestamp constructor builds fresh empty events that callers
 * fill in later. The copy constructor and clone build a new bundle whose events each come from
 * that event's own clone, so the copy does not share the source's event objects. Copying expects
 * every field of the source to be non-null.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.MboAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;

public class AggregationEventsBundle extends TimedItem {

	public DepthAggregationEvent depthAggregation;
	public MboAggregationEvent mboAggregation;
	public LevelFlagsEvent pnlAggregation;
	public TradeAggregationEvent tradeAggregation;
	public BestPriceEvent bestPrice;
	public PositionEvent volumeProfile;
	public LevelMapEvent levelMap;
	public OrderBookEvent spreadStats;
	public PriceLevelsEvent orderBookStats;
	public LevelsEvent sessionStats;
	public ColumnConditionalResetAggregationEvent positionStats;
	public OhlcAggregationEvent ohlcAggregation;
	public MarketModeAggregationEvent marketModeAggregation;

	/**
	 * Every part starts at the bundle timestamp, so a fresh bundle and all of its events agree on
	 * time.
	 */
	public AggregationEventsBundle(long timestamp) {
		super(timestamp);
		this.depthAggregation = new DepthAggregationEvent(timestamp);
		this.mboAggregation = new MboAggregationEvent(timestamp);
		this.pnlAggregation = new LevelFlagsEvent(timestamp);
		this.tradeAggregation = new TradeAggregationEvent(timestamp);
		this.bestPrice = new BestPriceEvent(timestamp);
		this.volumeProfile = new PositionEvent(timestamp);
		this.levelMap = new LevelMapEvent(timestamp);
		this.spreadStats = new OrderBookEvent(timestamp);
		this.orderBookStats = new PriceLevelsEvent(timestamp);
		this.sessionStats = new LevelsEvent(timestamp);
		this.positionStats = new ColumnConditionalResetAggregationEvent(timestamp);
		this.ohlcAggregation = new OhlcAggregationEvent(timestamp);
		this.marketModeAggregation = new MarketModeAggregationEvent(timestamp);
	}

	/**
	 * Each field of item is dereferenced and cloned, so a null field in item throws
	 * NullPointerException; the timestamp is carried over unchanged.
	 */
	public AggregationEventsBundle(AggregationEventsBundle item) {
		super(item.timestamp);
		this.depthAggregation = (DepthAggregationEvent) item.depthAggregation.clone();
		this.mboAggregation = (MboAggregationEvent) item.mboAggregation.clone();
		this.pnlAggregation = (LevelFlagsEvent) item.pnlAggregation.clone();
		this.tradeAggregation = (TradeAggregationEvent) item.tradeAggregation.clone();
		this.bestPrice = (BestPriceEvent) item.bestPrice.clone();
		this.volumeProfile = (PositionEvent) item.volumeProfile.clone();
		this.levelMap = (LevelMapEvent) item.levelMap.clone();
		this.spreadStats = (OrderBookEvent) item.spreadStats.clone();
		this.orderBookStats = (PriceLevelsEvent) item.orderBookStats.clone();
		this.sessionStats = (LevelsEvent) item.sessionStats.clone();
		this.positionStats = (ColumnConditionalResetAggregationEvent) item.positionStats.clone();
		this.ohlcAggregation = (OhlcAggregationEvent) item.ohlcAggregation.clone();
		this.marketModeAggregation = (MarketModeAggregationEvent) item.marketModeAggregation.clone();
	}

	/**
	 * Goes through the copy constructor rather than Object.clone, so each field is cloned on its
	 * own instead of the references being shared.
	 */
	@Override
	public Object clone() {
		return new AggregationEventsBundle(this);
	}

}
