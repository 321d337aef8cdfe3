/*
 * Holds one Aggregator implementation per event kind. Each one makes an empty aggregation event
 * for a timestamp in create, folds one raw event into it in add, and folds a second aggregation of
 * the same type into it in mergeAll. The aggregation passed first is changed in place, and the
 * other argument is only read. The merge rules fall into a few patterns: counting into nested maps
 * by price and size, summing per-side counters, overwriting by key with putAll, appending to
 * lists, and replacing with the latest non-null value. Several classes send both add and mergeAll
 * through one private helper, so both paths follow the same counting rules.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.bookmap.ColumnConditionalResetAggregationEvent.ResetInfo;
import velox.bookmap.LevelFlagsEvent.LevelFlag;

public class Aggregators {

	/**
	 * Counts trades per side as price to size to number of trades, and keeps the last traded price
	 * and size.
	 */
	public static class TradeAggregator implements Aggregator<TradeEvent, TradeAggregationEvent> {
		@Override
		public TradeAggregationEvent create(long timestamp) {
			return new TradeAggregationEvent(timestamp);
		}

		@Override
		public void add(TradeAggregationEvent aggregation, TradeEvent event) {
			// The trade is counted even when its price is NaN, because HashMap treats Double NaN
			// keys as equal; only the last price and size skip NaN.
			addAggressor(aggregation, event.price, event.size, 1, event.isBidAggressor);
			// A NaN price leaves the last price and size from earlier trades in place.
			if (!Double.isNaN(event.price)) {
				aggregation.lastPrice = event.price;
				aggregation.lastSize = event.size;
			}
		}

		@Override
		public void mergeAll(TradeAggregationEvent aggregated, TradeAggregationEvent tradeAggregation) {
			// Counts from the other aggregation are added, not replaced. Merging {100.0:{5:2}}
			// into {100.0:{5:1}} on the same side gives {100.0:{5:3}}.
			mergeAggressors(aggregated, tradeAggregation.askAggressorMap, false);
			mergeAggressors(aggregated, tradeAggregation.bidAggressorMap, true);
			
			// The other aggregation counts as the later one, so its last price wins unless it saw
			// no priced trade.
			if (!Double.isNaN(tradeAggregation.lastPrice)) {
				aggregated.lastPrice = tradeAggregation.lastPrice;
				aggregated.lastSize = tradeAggregation.lastSize;
			}
		}

		private void mergeAggressors(TradeAggregationEvent aggregated, Map<Double, Map<Integer, Integer>> aggressorMap,
				boolean isBid) {
			for (Entry<Double, Map<Integer, Integer>> byPrice : aggressorMap.entrySet()) {
				for (Entry<Integer, Integer> bySize : byPrice.getValue().entrySet()) {
					addAggressor(aggregated, byPrice.getKey(), bySize.getKey(), bySize.getValue(), isBid);
				}
			}
		}

		/**
		 * The flag picks the side map: bidAggressorMap for true, askAggressorMap for false.
		 */
		private void addAggressor(TradeAggregationEvent aggregated, double price, int size, int count, boolean isBid) {
			Map<Double, Map<Integer, Integer>> aggressors = isBid ? aggregated.bidAggressorMap
					: aggregated.askAggressorMap;
			addToAggressorMap(aggressors, price, size, count);
		}

		/**
		 * Adds count to the tally for size under price, and creates the inner map the first time a
		 * price is seen. PriceLevelAggregator reuses this helper. Example: an empty map after
		 * adding (100.5, 3, 1) twice holds {100.5:{3:2}}.
		 */
		public static void addToAggressorMap(Map<Double, Map<Integer, Integer>> aggressors, double price, int size,
				int count) {
			Map<Integer, Integer> bySize = aggressors.get(price);
			if (bySize == null) {
				bySize = new HashMap<>();
				aggressors.put(price, bySize);
			}

			int mapPrice = bySize.getOrDefault(size, 0) + count;
			bySize.put(size, mapPrice);
		}

	}
	
	/**
	 * Counts feed executions in one price to size to count map, with no split by side.
	 */
	public static class PriceLevelAggregator implements Aggregator<FeedExecutionEvent, BestPriceEvent> {

		@Override
		public BestPriceEvent create(long timestamp) {
			return new BestPriceEvent(timestamp);
		}

		@Override
		public void mergeAll(BestPriceEvent aggregator, BestPriceEvent tradesEvent) {
			for (Entry<Double, Map<Integer, Integer>> byPrice : tradesEvent.levels.entrySet()) {
				for (Entry<Integer, Integer> bySize : byPrice.getValue().entrySet()) {
					TradeAggregator.addToAggressorMap(aggregator.levels, byPrice.getKey(), bySize.getKey(), bySize.getValue());
				}
			}
		}

		@Override
		public void add(BestPriceEvent aggregator, FeedExecutionEvent tradeEvent) {
			// Each execution counts once for its exact price and size.
			TradeAggregator.addToAggressorMap(aggregator.levels, tradeEvent.price, tradeEvent.size, 1);
		}
	}
	
	/**
	 * Keeps only the latest best bid and best ask as a point, with x for the bid and y for the
	 * ask.
	 */
	public static class LevelAggregator implements Aggregator<AdEvent, PositionEvent> {
		
		@Override
		public PositionEvent create(long timestamp) {
			return new PositionEvent(timestamp);
		}

		@Override
		public void add(PositionEvent aggregator, AdEvent positionEvent) {
			setPosition(aggregator, new IntPoint(positionEvent.bestBid, positionEvent.bestAsk));
		}

		@Override
		public void mergeAll(PositionEvent aggregator, PositionEvent positionEvent) {
			// A null position in the other aggregation leaves the current one unchanged.
			setPosition(aggregator, positionEvent.position);
		}
		
		private void setPosition(PositionEvent aggregator, IntPoint position) {
			if (position == null) {
				return;
			}
			
			// The first position is copied into a new point, so the aggregation does not share the
			// caller's object. Later positions overwrite its fields in place.
			if (aggregator.position == null) {
				aggregator.position = new IntPoint(position.x, position.y);
			} else {
				aggregator.position.x = position.x;
				aggregator.position.y = position.y;
			}
		}
	}

	/**
	 * Keeps one count per value. A repeated value replaces the earlier count instead of adding to
	 * it.
	 */
	public static class MapAggregator implements Aggregator<LevelStatisticEvent, LevelMapEvent> {

		@Override
		public LevelMapEvent create(long timestamp) {
			return new LevelMapEvent(timestamp);
		}

		@Override
		public void add(LevelMapEvent aggregation, LevelStatisticEvent event) {
			aggregation.levels.put(event.value, event.count);
		}

		@Override
		public void mergeAll(LevelMapEvent aggregation, LevelMapEvent mapEvent) {
			aggregation.levels.putAll(mapEvent.levels);
		}
	}
	
	/**
	 * Tallies trades per integer price into a VolumePair, with bid aggressors in first and ask
	 * aggressors in second.
	 */
	public static class VolumeAggregator implements Aggregator<TradeEvent, OrderBookEvent> {
		@Override
		public OrderBookEvent create(long timestamp) {
			return new OrderBookEvent(timestamp);
		}

		@Override
		public void mergeAll(OrderBookEvent aggregate, OrderBookEvent orderBookEvent) {
			for (Entry<Integer, VolumePair> entry : orderBookEvent.levels.entrySet()) {
				mergeVolumePair(aggregate.levels, entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void add(OrderBookEvent aggregate, TradeEvent tradeEvent) {
			// The price is rounded to the nearest integer key, so 100.4 and 99.6 both land on 100.
			// The aggressor flag picks the side.
			addVolume(aggregate.levels, (int) Math.round(tradeEvent.price), tradeEvent.size, tradeEvent.size > 0 ? 1 : 0, tradeEvent.isBidAggressor);
		}
		
		private void mergeVolumePair(Map<Integer, VolumePair> aggregateOrderBook, int price, VolumePair volumePair) {
			// Each side merges separately, and mergeVolume skips a side that is null in the other
			// pair.
			mergeVolume(aggregateOrderBook, price, volumePair.second, false);
			mergeVolume(aggregateOrderBook, price, volumePair.first, true);
		}
		
		private void mergeVolume(Map<Integer, VolumePair> aggregateOrderBook, int price, CountVolume volume, boolean isBid) {
			if (volume == null) {
				return;
			}
			addVolume(aggregateOrderBook, price, volume.count, volume.volume, isBid);
		}
		
		/**
		 * Creates the pair for a new price, and the side entry on first use, then adds count and
		 * volume to whatever is already there.
		 */
		private void addVolume(Map<Integer, VolumePair> aggregateOrderBook, int price, int count, int volume, boolean isBid) {
			VolumePair volumePair = aggregateOrderBook.get(price);
			if (volumePair == null) {
				volumePair = new VolumePair();
				aggregateOrderBook.put(price, volumePair);
			}
			
			// first is the bid side and second is the ask side, as marked in VolumePair.
			CountVolume countVolume = isBid ? volumePair.first : volumePair.second;
			if (countVolume == null) {
				CountVolume newCountVolume = new CountVolume(count, volume);
				if (isBid) {
					volumePair.first = newCountVolume;
				} else {
					volumePair.second = newCountVolume;
				}
			} else {
				countVolume.count += count;
				countVolume.volume += volume;
			}
		}
	}
	
	/**
	 * Counts trades per rounded price and side in a CounterPair, with first for the bid side and
	 * second for the ask side.
	 */
	public static class TradeCountAggregator implements Aggregator<TradeSideEvent, TradeCountsEvent> {
		@Override
		public TradeCountsEvent create(long timestamp) {
			return new TradeCountsEvent(timestamp);
		}

		@Override
		public void mergeAll(TradeCountsEvent aggregate, TradeCountsEvent other) {
			for (Entry<Integer, CounterPair> entry : other.counts.entrySet()) {
				mergeCounterPair(aggregate.counts, entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void add(TradeCountsEvent aggregate, TradeSideEvent newEvent) {
			// This Math.round overload returns an int. Each event adds exactly one to its side, so
			// two bid trades at 99.5 give price 100 a bid count of 2.
			addCount(aggregate.counts, Math.round(newEvent.price), 1, newEvent.isBid);
		}
		
		private void mergeCounterPair(Map<Integer, CounterPair> counts, int price, CounterPair counterPair) {
			// A side that is null in the other pair is skipped, so it never creates an empty
			// counter.
			mergeCount(counts, price, counterPair.second, false);
			mergeCount(counts, price, counterPair.first, true);
		}
		
		private void mergeCount(Map<Integer, CounterPair> counts, int price, IntCounter counter, boolean isBid) {
			if (counter == null) {
				return;
			}
			addCount(counts, price, counter.value, isBid);
		}
		
		/**
		 * Creates the pair and the side counter on first use; after that the count is added to the
		 * existing value.
		 */
		private void addCount(Map<Integer, CounterPair> counts, int price, int count, boolean isBid) {
			CounterPair counterPair = counts.get(price);
			if (counterPair == null) {
				counterPair = new CounterPair();
				counts.put(price, counterPair);
			}
			
			IntCounter counter = isBid ? counterPair.first : counterPair.second;
			if (counter == null) {
				IntCounter newCounter = new IntCounter(count);
				if (isBid) {
					counterPair.first = newCounter;
				} else {
					counterPair.second = newCounter;
				}
			} else {
				counter.value += count;
			}
		}
	}
	
	/**
	 * Keeps instrument info by alias. A later entry for the same alias replaces the earlier one.
	 */
	public static class EntryAggregator implements Aggregator<InstrumentAddedEvent, InstrumentInfoEvent> {
		@Override
		public InstrumentInfoEvent create(long timestamp) {
			return new InstrumentInfoEvent(timestamp);
		}
		
		@Override
		public void mergeAll(InstrumentInfoEvent aggregate, InstrumentInfoEvent bookEvent) {
			aggregate.instrumentInfos.putAll(bookEvent.instrumentInfos);
		}
		
		@Override
		public void add(InstrumentInfoEvent aggregate, InstrumentAddedEvent newEvent) {
			aggregate.instrumentInfos.put(newEvent.alias, newEvent.instrumentInfo);
		}
	};
	
	/**
	 * Keeps one LevelFlag per integer level. A flag marked real sets the size, and other flags add
	 * to it.
	 */
	public static class CounterAggregator implements Aggregator<QuotesDeltaEvent, LevelFlagsEvent> {
		@Override
		public LevelFlagsEvent create(long timestamp) {
			return new LevelFlagsEvent(timestamp);
		}
		
		@Override
		public void mergeAll(LevelFlagsEvent aggregate, LevelFlagsEvent bookEvent) {
			for (Entry<Integer, LevelFlag> entry : bookEvent.levels.entrySet()) {
				addCounter(aggregate, entry.getKey(), entry.getValue());
			}
		}
		
		@Override
		public void add(LevelFlagsEvent aggregate, QuotesDeltaEvent newEvent) {
			// The event's bidDelta is the level key and askDelta is the size. A zero askDelta
			// marks the flag real, so it overwrites the size instead of adding to it.
			addCounter(aggregate, newEvent.bidDelta, new LevelFlag(newEvent.askDelta, newEvent.askDelta == 0));
		}
		
		/**
		 * A new level stores a copy of the flag, so later changes do not reach the source.
		 * Example: level 10 holds size 3, a non-real flag of 2 makes it 5, and then a real flag of
		 * 0 sets it to 0 and marks it real.
		 */
		private void addCounter(LevelFlagsEvent aggregate, int price, LevelFlag newCounter) {
			LevelFlag currentCounter = aggregate.levels.get(price);
			if (currentCounter == null) {
				aggregate.levels.put(price, new LevelFlag(newCounter));
			} else if (newCounter.isReal) {
				currentCounter.size = newCounter.size;
				currentCounter.isReal = newCounter.isReal;
			} else {
				currentCounter.size += newCounter.size;
			}
		}
	};
	
	/**
	 * Stores notes first by type name and then by a long id.
	 */
	public static class NestedMapAggregator implements Aggregator<ValueEvent, NotesEvent> {
		@Override
		public NotesEvent create(long timestamp) {
			return new NotesEvent(timestamp);
		}
		
		@Override
		public void mergeAll(NotesEvent notesAggregate, NotesEvent mapEvent) {
			for (Map.Entry<String, Map<Long, StorageEntry>> entry : mapEvent.notesByType.entrySet()) {
				// A type the aggregate has no map for gives null here, and addAggregate then drops
				// those entries. Only types already present in the aggregate are merged.
				Map<Long, StorageEntry> aggregate = notesAggregate.notesByType.get(entry.getKey());
				
				for (Entry<Long, StorageEntry> child : entry.getValue().entrySet()) {
					addAggregate(aggregate, child.getValue(), child.getKey());
				}
			}
		}
		
		@Override
		public void add(NotesEvent notesEvent, ValueEvent object) {
			// Each added value gets its id from IdGenerator.nextId, and its name picks the type
			// map.
			addAggregate(notesEvent.notesByType.get(object.value.name), object.value, IdGenerator.nextId(object.value));
		}
		
		/**
		 * The first time an id appears, a copy is stored, so later aggregate calls do not change
		 * the source entry. A repeated id folds the value into the stored entry.
		 */
		private void addAggregate(Map<Long, StorageEntry> aggregate, StorageEntry value, long id) {
			if (aggregate == null) {
				return;
			}
			
			StorageEntry newEntry = aggregate.get(id);
			if (newEntry == null) {
				newEntry = value.copy();
				aggregate.put(id, newEntry);
			} else {
				newEntry.aggregate(value);
			}
		}
	};


	/**
	 * Collects order updates and executions into one list, in the order they arrive.
	 */
	public static class OrderUpdatesAggregator implements Aggregator<Event, OrderUpdatesExecutionsAggregationEvent> {
		@Override
		public OrderUpdatesExecutionsAggregationEvent create(long timestamp) {
			return new OrderUpdatesExecutionsAggregationEvent(timestamp);
		}

		@Override
		public void mergeAll(OrderUpdatesExecutionsAggregationEvent aggregate, OrderUpdatesExecutionsAggregationEvent aggregationEvent) {
			// Appends without removing duplicates, so merging the same aggregation twice lists its
			// events twice.
			aggregate.orderUpdates.addAll(aggregationEvent.orderUpdates);
		}

		@Override
		public void add(OrderUpdatesExecutionsAggregationEvent aggregate, Event newEvent) {
			// Only these two event classes, or their subclasses, are accepted. Anything else
			// throws IllegalArgumentException before the list is touched.
			if (!(newEvent instanceof OrderUpdatedEvent || newEvent instanceof OrderExecutedEvent)) {
				throw new IllegalArgumentException("Event " + newEvent + " is not OrderUpdatedEvent or OrderExecutedEvent!");
			}
			aggregate.orderUpdates.add(newEvent);
		}
	}

	/**
	 * Keeps one value per label, and a later value replaces the earlier one.
	 */
	public static class GroupedMapAggregator implements Aggregator<NamedIntEvent, CountersEvent> {
		@Override
		public CountersEvent create(long timestamp) {
			return new CountersEvent(timestamp);
		}

		@Override
		public void mergeAll(CountersEvent aggregate, CountersEvent other) {
			aggregate.counters.putAll(other.counters);
		}

		@Override
		public void add(CountersEvent aggregator, NamedIntEvent newEvent) {
			aggregator.counters.put(newEvent.label, newEvent.value);
		}
	}

	/**
	 * Keeps the latest pnl and position.
	 */
	public static class ResetAggregator implements Aggregator<PnlEvent, PositionPnlEvent> {
		@Override
		public PositionPnlEvent create(long timestamp) {
			return new PositionPnlEvent(timestamp);
		}

		@Override
		public void mergeAll(PositionPnlEvent aggregate, PositionPnlEvent other) {
			// A null in the other aggregation keeps the value already held, so each field merges
			// on its own.
			if (other.pnl != null) {
				aggregate.pnl = other.pnl;
			}
			
			if (other.position != null) {
				aggregate.position = other.position;
			}
		}

		@Override
		public void add(PositionPnlEvent aggregator, PnlEvent newEvent) {
			// Unlike mergeAll, add also copies nulls, so an event with a null pnl clears the
			// stored one.
			aggregator.pnl = newEvent.pnl; // replace
			aggregator.position = newEvent.position; // replace
		}

	}
	
	/**
	 * Appends price events in the order they arrive, with no merging by price.
	 */
	public static class ListAggregator implements Aggregator<PriceEvent, PricesEvent> {
		@Override
		public PricesEvent create(long timestamp) {
			return new PricesEvent(timestamp);
		}
		
		@Override
		public void mergeAll(PricesEvent aggregate, PricesEvent aggregated) {
			aggregate.prices.addAll(aggregated.prices);
		}
		
		@Override
		public void add(PricesEvent aggregate, PriceEvent event) {
			aggregate.prices.add(event);
		}
	}
	
	/**
	 * Each snapshot's candles overwrite any candle with the same interval. The Candle objects are
	 * shared, not copied.
	 */
	public static class PutAllAggregator implements Aggregator<LevelsSnapshotEvent, LevelsEvent> {
		@Override
		public LevelsEvent create(long timestamp) {
			return new LevelsEvent(timestamp);
		}
		
		@Override
		public void add(LevelsEvent aggregate, LevelsSnapshotEvent event) {
			aggregate.levels.putAll(event.levels);
		}
		
		@Override
		public void mergeAll(LevelsEvent aggregate, LevelsEvent aggregated) {
			aggregate.levels.putAll(aggregated.levels);
		}
	}

	/**
	 * Stores reset counters under two ResetInfo objects, one for aggregator-specific resets and
	 * one for global resets. Each is keyed by reset type and then by reset index.
	 */
	public static class ColumnConditionalAggregator implements Aggregator<ResetEvent, ColumnConditionalResetAggregationEvent> {
		@Override
		public ColumnConditionalResetAggregationEvent create(long timestamp) {
			return new ColumnConditionalResetAggregationEvent(timestamp);
		}

		@Override
		public void mergeAll(ColumnConditionalResetAggregationEvent aggregate, ColumnConditionalResetAggregationEvent other) {
			// Both ResetInfo groups merge the same way, and each map inside them is merged
			// separately.
			mergeResetInfo(aggregate.aggregatorSpecificResetInfo, other.aggregatorSpecificResetInfo);
			mergeResetInfo(aggregate.globalResetInfo, other.globalResetInfo);
		}
		
		private void mergeResetInfo(ResetInfo aggregate, ResetInfo other) {
			mergeMaps(aggregate.aggregatorMap, other.aggregatorMap);
			mergeMaps(aggregate.globalMap, other.globalMap);
		}

		private void mergeMaps(Map<Integer, Map<Integer, TradeCounters>> aggregate,
				Map<Integer, Map<Integer, TradeCounters>> other) {
			// Creates the per-type map on first use, then copies the other side's counters into it
			// index by index.
			other.forEach((resetType, counters) -> {
				Map<Integer, TradeCounters> aggregatePerType = aggregate.get(resetType);
				if (aggregatePerType == null) {
					aggregatePerType = new HashMap<>();
					aggregate.put(resetType, aggregatePerType);
				}
				
				// The lambda below needs an effectively final reference, so the variable is copied
				// here.
				Map<Integer, TradeCounters> aggregatePerTypeFinal = aggregatePerType;
				counters.forEach((price, priceCounters) -> addStats(aggregatePerTypeFinal, price, priceCounters));
			});
		}

		private Map<Integer, TradeCounters> getOrCreateMap(ColumnConditionalResetAggregationEvent aggregate, int resetType, boolean isBid, boolean specificReset) {
			ResetInfo resetInfo = specificReset ? aggregate.aggregatorSpecificResetInfo : aggregate.globalResetInfo;
			// Within a ResetInfo, bid counters go to aggregatorMap and ask counters go to
			// globalMap.
			Map<Integer, Map<Integer, TradeCounters>> map = isBid ? resetInfo.aggregatorMap : resetInfo.globalMap;
			Map<Integer, TradeCounters> resetMap = map.get(resetType);
			if (resetMap == null) {
				resetMap = new HashMap<>();
				map.put(resetType, resetMap);
			}
			return resetMap;
		}

		/**
		 * Copies the counters into an entry owned by the aggregate instead of storing the source
		 * object. An existing entry is overwritten, not summed. The side comes from the source
		 * because isBid is final and copyFrom does not set it.
		 */
		private void addStats(Map<Integer, TradeCounters> resetMap, int resetIndex, TradeCounters resetStats) {
			TradeCounters stats = resetMap.get(resetIndex);
			if (stats == null) {
				stats = new TradeCounters(resetStats.isBid);
				resetMap.put(resetIndex, stats);
			}
			stats.copyFrom(resetStats);
		}

		@Override
		public void add(ColumnConditionalResetAggregationEvent aggregate, ResetEvent newEvent) {
			// The side comes from the counters' isBid flag, and the ResetInfo group comes from
			// aggregatorSpecific. Example: a global ask reset of type 2 at index 7 lands in
			// globalResetInfo.globalMap[2][7].
			Map<Integer, TradeCounters> map = getOrCreateMap(aggregate, newEvent.resetType, newEvent.resetInfo.isBid,
					newEvent.aggregatorSpecific);
			addStats(map, newEvent.resetIndex, newEvent.resetInfo);
		}
	}

	/**
	 * Keeps the open, high, low and close values of the last non-empty event.
	 */
	public static class ResetStateAggregator implements Aggregator<OhlcEvent, OhlcAggregationEvent> {
		@Override
		public OhlcAggregationEvent create(long timestamp) {
			return new OhlcAggregationEvent(timestamp);
		}
	
		@Override
		public void mergeAll(OhlcAggregationEvent aggregate, OhlcAggregationEvent other) {
			// All four fields are copied together from one source, so the result never mixes
			// values from different events.
			if (!other.isEmpty()) {
				aggregate.high = other.high;
				aggregate.low = other.low;
				aggregate.open = other.open;
				aggregate.close = other.close;
			}
		}
		
		@Override
		public void add(OhlcAggregationEvent aggregator, OhlcEvent newEvent) {
			if (!newEvent.isEmpty()) {
				aggregator.high = newEvent.high;
				aggregator.low = newEvent.low;
				aggregator.open = newEvent.open;
				aggregator.close = newEvent.close;
			}
		}
	
	}

	/**
	 * Keeps the last non-null market mode, and a null mode never clears it.
	 */
	public static class NullableAggregator implements Aggregator<MarketModeEvent, MarketModeAggregationEvent> {

		@Override
		public MarketModeAggregationEvent create(long timestamp) {
			return new MarketModeAggregationEvent(timestamp);
		}

		@Override
		public void mergeAll(MarketModeAggregationEvent aggregate, MarketModeAggregationEvent other) {
			if (other.marketMode != null) {
				aggregate.marketMode = other.marketMode;
			}
		}

		@Override
		public void add(MarketModeAggregationEvent aggregate, MarketModeEvent newEvent) {
			if (newEvent.marketMode != null) {
				aggregate.marketMode = newEvent.marketMode;
			}
		}
	}
}
