/*
 * Relay that copies each market-data callback into a DataProvider as a timestamped event, then
 * forwards it to the superclass. User messages add orders, executions, custom values and history
 * batches to the same store. History batches are buffered per alias in HistoryBuffer and flushed
 * after 2 seconds without a new batch. The flushed records are loaded on a background thread while
 * the live event flow is paused. A history request first waits until no buffer or load is pending.
 * It then replays the stored events into a StrategyUpdateGenerator until it reaches live time, and
 * registers that generator with the provider. All pauses and resumes go through a counter guarded
 * by flowLock, so nested stops unblock the flow only once.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.mina.util.ConcurrentHashSet;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.messages.Layer1ApiHistoricalDataLoadedMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;
import velox.bookmap.DataProvider.EventTreeEntry;
import velox.bookmap.DataRequest.RequestType;
import velox.bookmap.HistoryBase.LoadProgress;
import velox.bookmap.HistoryRecords.HistoryRecord;
import velox.bookmap.IndicatorFactoryHolder.IndicatorFactory;
import velox.common.MutablePair;
import velox.common.Utils;

public class EventRecordingStrategy extends SynchronizedRelay {

	/**
	 * Minimum spacing between two progress reports, in the nanosecond units of getCurrentTime.
	 */
	private final static long REFRESH_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(500);
	/**
	 * During catch-up, once a replayed event is this close to the time captured at the start, the
	 * live flow is paused so the last events can be drained without new ones arriving.
	 */
	private final static long CATCHUP_LAG_NS = TimeUnit.MILLISECONDS.toNanos(250);

	private DataProvider eventStore;
	/**
	 * Order id to alias, filled only by persistent order updates. handleExecution looks up the
	 * alias here by the execution's order id.
	 */
	private Map<String, String> orderAliases = new HashMap<>();
	/**
	 * Last price per alias of a trade with positive size; a PriceEvent is recorded only when a new
	 * trade moves away from it.
	 */
	private Map<String, Double> lastTradePrices = new HashMap<>();

	/**
	 * Synchronized because the history loader thread reads it while callbacks add and remove
	 * entries.
	 */
	private Map<String, InstrumentInfo> instrumentInfos = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Aliases of added instruments. The history loader polls this set through isCancelled, so
	 * removing an alias stops its running load.
	 */
	private Set<String> activeAliases = new ConcurrentHashSet<>();

	/**
	 * Guarded by bufferLock. The same lock object is also handed to every HistoryBuffer, so the
	 * map and each buffer's contents share one monitor.
	 */
	private Map<String, HistoryBuffer> historyBuffers = new HashMap<>();
	private Object bufferLock = new Object();

	private Object flowLock = new Object();
	/**
	 * Nesting depth of pauseEventsFlow calls. The flow is stopped on the 0 to 1 step and resumed
	 * on the 1 to 0 step.
	 */
	private int eventsFlowPauses = 0;

	public EventRecordingStrategy(Layer1ApiProvider provider, DataProvider eventStore) {
		super(provider);
		this.eventStore = eventStore;
	}

	@Override
	public void onDepth(String alias, boolean isBid, int price, int size) {
		// Each market callback stores its event first and then forwards it. The event is stamped
		// with getCurrentTime, not with a time from the feed.
		eventStore.addEvent(alias, new DepthEvent(getCurrentTime(), isBid, price, size), true);
		super.onDepth(alias, isBid, price, size);
	}

	@Override
	public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
		eventStore.addEvent(alias, new MboSendEvent(getCurrentTime(), orderId, isBid, price, size), true);
		super.onMboSend(alias, orderId, isBid, price, size);
	}

	@Override
	public void onMboReplace(String alias, String orderId, int price, int size) {
		eventStore.addEvent(alias, new MboReplaceEvent(getCurrentTime(), orderId, price, size), true);
		super.onMboReplace(alias, orderId, price, size);
	}

	@Override
	public void onMboCancel(String alias, String orderId) {
		eventStore.addEvent(alias, new MboCancelEvent(getCurrentTime(), orderId), true);
		super.onMboCancel(alias, orderId);
	}

	@Override
	public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
		// tradeInfo is dereferenced here, so it must not be null.
		eventStore.addEvent(alias, new TradeEvent(getCurrentTime(), tradeInfo.isBidAggressor, price, size, tradeInfo.isExecutionStart, tradeInfo.isExecutionEnd, tradeInfo.aggressorOrderId, tradeInfo.passiveOrderId), true);
		// For example, if the last price is 100.25, a trade at 100.25 adds no PriceEvent. A trade
		// at 100.5 with size 0 adds none either and leaves the stored price at 100.25.
		Double lastPrice = lastTradePrices.getOrDefault(alias, null);
		if (lastPrice == null || Math.abs(lastPrice - price) > 1e-10) {
			if (size > 0) {
				lastTradePrices.put(alias, price);
				eventStore.addEvent(alias, new PriceEvent(getCurrentTime(), price), true);
			}
		}
		super.onTrade(alias, price, size, tradeInfo);
	}

	@Override
	public void onLevelSet(String alias, int price, int size) {
		eventStore.addEvent(alias, new AdEvent(getCurrentTime(), price, size), true);
		super.onLevelSet(alias, price, size);
	}

	@Override
	public void onLevelRemoved(String alias, int price, int size) {
		eventStore.addEvent(alias, new LevelStatisticEvent(getCurrentTime(), price, size), true);
		super.onLevelRemoved(alias, price, size);
	}

	@Override
	public void onLevelCleared(String alias, int price, int size) {
		eventStore.addEvent(alias, new QuotesDeltaEvent(getCurrentTime(), price, size), true);
		super.onLevelCleared(alias, price, size);
	}

	@Override
	public synchronized void onMarketMode(String alias, MarketMode marketMode) {
		eventStore.addEvent(alias, new MarketModeEvent(getCurrentTime(), marketMode), true);
		super.onMarketMode(alias, marketMode);
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		// Removing the alias from activeAliases makes isCancelled return true for any history load
		// still running for it.
		eventStore.removeInstrument(alias);
		lastTradePrices.remove(alias);
		instrumentInfos.remove(alias);
		activeAliases.remove(alias);
		super.onInstrumentRemoved(alias);
	}

	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo userData) {
		// With null userData the instrument is forwarded but neither recorded nor marked active.
		// Any later history load for it is therefore reported as cancelled.
		if(userData != null) {
			eventStore.markInstrumentAdded(alias, getCurrentTime());
			eventStore.addGlobalEvent(new InstrumentAddedEvent(getCurrentTime(), alias, userData));
			instrumentInfos.put(alias, userData);
			activeAliases.add(alias);
		}
		super.onInstrumentAdded(alias, userData);
	}

	@Override
	public void onTradeEvent(String alias, long time, double price, int size, boolean isAggSell) {
		// Only aggressive sells are stored, and they use the time passed in rather than
		// getCurrentTime.
		if(isAggSell) {
			eventStore.addEvent(alias, new StopLevelEvent(time, price, size), isAggSell);
		}
		super.onTradeEvent(alias, time, price, size, isAggSell);
	}

	@Override
	public void onBulkUpdate(String alias, Map<CandleInterval, Candle> bulkMap) {
		eventStore.addEvent(alias, new LevelsSnapshotEvent(getCurrentTime(), bulkMap), true);
		super.onBulkUpdate(alias, bulkMap);
	}

	@Override
	public void onTypedUpdate(String alias, int price, int size, TradeCounters typedSize, boolean isBuyTyped) {
		eventStore.addEvent(alias, new ResetEvent(getCurrentTime(), price, size, typedSize, isBuyTyped), true);
		super.onTypedUpdate(alias, price, size, typedSize, isBuyTyped);
	}

	@Override
	public void onOrderExecuted(ExecutionInfo executionInfo) {
		handleExecution(executionInfo);
		super.onOrderExecuted(executionInfo);
	}

	private void handleExecution(ExecutionInfo executionInfo) {
		// Only persistent ExecutionEvent instances are stored. Their alias must already be known
		// from a persistent order update; otherwise a warning is logged and the execution is
		// dropped.
		if (executionInfo instanceof ExecutionEvent) {
			if (((ExecutionEvent) executionInfo).persistent) {
				String alias = orderAliases.get(executionInfo.orderId);
				if (alias == null) {
					velox.api.layer1.common.Log.warn("Tree NotPersistent Order id " + executionInfo.orderId + " not recognized!");
					return;
				}
				eventStore.addEvent(alias, new OrderExecutedWrapperEvent(((ExecutionEvent) executionInfo).getTime(), executionInfo, alias), true);
			}
		}
	}

	@Override
	public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
		handleOrderUpdate(orderInfoUpdate);
		super.onOrderUpdated(orderInfoUpdate);
	}

	private void handleOrderUpdate(OrderInfoUpdate orderInfoUpdate) {
		// Persistent updates both record the order id to alias mapping and store the event.
		// Non-persistent ones do neither.
		if (orderInfoUpdate instanceof OrderUpdateEvent) {
			if (((OrderUpdateEvent) orderInfoUpdate).persistent) {
				orderAliases.put(orderInfoUpdate.orderId, orderInfoUpdate.instrumentAlias);
				String alias = orderInfoUpdate.instrumentAlias;
				Event event = new OrderUpdatedWrapperEvent(((OrderUpdateEvent) orderInfoUpdate).getTime(), orderInfoUpdate, orderInfoUpdate.instrumentAlias);
				eventStore.addEvent(alias, event, true);	
			}
		}
	}

	@Override
	public Object sendUserMessage(Object data) {
		// Generators are registered with the store both when sent outward here and when received
		// in onUserMessage.
		if(data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
			eventStore.addGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator)data);
		}

		return super.sendUserMessage(data);
	}

	@Override
	public void onUserMessage(Object data) {
		// Anything implementing CustomGeneratedEventAliased is cast to GeneratedEventMessage. When
		// VersionInfo.enabled is false, it is stored but not forwarded.
		if(data instanceof CustomGeneratedEventAliased) {
			GeneratedEventMessage msg = (GeneratedEventMessage)data;
			eventStore.addAliasedEvent(msg.instrument, msg.alias, msg.event);
			if(!VersionInfo.enabled) {
				return;
			}
		} else if(data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
			eventStore.addGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator)data);
		} else if(data.getClass() == HistoryRequestMessage.class) {
			startGeneration((HistoryRequestMessage)data);
			return;
		} else if(data.getClass() == HistoryRecords.class) {
			handleHistoricalBatch((HistoryRecords)data);
			return;
		} else if (data.getClass() == ReplayCustomEventWrapper.class) {
			ReplayCustomEventWrapper msg = (ReplayCustomEventWrapper)data;
			velox.api.layer1.common.Log.info("Yesterday bar: " + msg);
			eventStore.addEvent(msg.getAlias(), new OhlcEvent(getCurrentTime(), msg.getHigh(), msg.getLow(), msg.getOpen(), msg.getClose()), true);
			return;
		} else if(data.getClass() == ClearHistoryMessage.class) {
			eventStore.setPersistent(((ClearHistoryMessage) data).alias, true);
		} else if (data instanceof OrderInfoUpdate) {
			handleOrderUpdate((OrderInfoUpdate) data);
		} else if (data instanceof ExecutionInfo) {
			handleExecution((ExecutionInfo) data);
		} else if (data.getClass() == ExecutionEventMessage.class) {
			ExecutionEventMessage msg = (ExecutionEventMessage) data;
			String alias = msg.alias;
			eventStore.addEvent(alias, new FeedExecutionEvent(getCurrentTime(), msg.first, msg.third, msg.second), true);
		} else if ((data.getClass() == SerializedEventMessage.class) && ("DXFEED_BBO_EVENT.1".equals(((SerializedEventMessage)data).name))) {
			byte[] msgData = ((SerializedEventMessage) data).data;
			DxFeedBboEvent msg = (DxFeedBboEvent)SerializationUtils.deserialize(msgData);
			eventStore.addEvent(msg.alias, new ValueEvent(getCurrentTime(), "DXFEED_BBO_EVENT.1", new ByteArrayEntry("DXFEED_BBO_EVENT.1", msgData)), true);
		} else if (data.getClass() == IndicatorFactoryHolder.class) {
			this.generatorControl = ((IndicatorFactoryHolder) data).factory;
		} else if (data.getClass() == SerializedEventMessage.class) {
			// Other serialized messages are kept as global events, and only when CustomEvents
			// accepts their name.
			SerializedEventMessage msg = (SerializedEventMessage) data;
			if (CustomEvents.isSupported(msg.name)) {
				eventStore.addGlobalEvent(new ValueEvent(getCurrentTime(), msg.name, new ByteArrayEntry(msg.name, msg.data)));
			}
		} else if (data instanceof CustomDataMessage) {
			CustomDataMessage msg = (CustomDataMessage) data;
			// TextData is stored under the alias parsed from its own payload, with the message's
			// time and request type ORDER. skipRecording suppresses this.
			if ("TextData".equals(msg.type) && !msg.skipRecording) {
				long time = msg.getTime();
				String alias = EventsListFrame.EventRow.fromBytes(time, msg.data).alias;
				eventStore.addEventWithType(alias, new ValueEvent(time, "TextData", new ByteArrayEntry("TextData", msg.data)), true, RequestType.ORDER);
			}
		}

		// Every message not returned from above is passed on.
		super.onUserMessage(data);
	}

	private void handleHistoricalBatch(HistoryRecords data) {
		// Holds bufferLock for the whole lookup, add and reschedule, so a flush cannot run between
		// adding a batch and restarting its timer.
		synchronized (bufferLock) {
			HistoryBuffer buffer = historyBuffers.get(data.getAlias());
			if (buffer == null) {
				// The flush callback captures the batch that created the buffer. Every later batch
				// for this alias is therefore loaded with that first batch's request.
				buffer = new HistoryBuffer(bufferLock, l -> loadHistoricalData(data.getAlias(), l, data.getRequest()), this::getCurrentTime);
				historyBuffers.put(data.getAlias(), buffer);
			}
			buffer.addData(data);
			// Each batch restarts the 2 second countdown.
			buffer.scheduleFlush();
		}
	}

	/**
	 * pendingHistoricalLoads counts running loader threads, and generating marks a generation
	 * request already waiting. Both are changed under loadLock.
	 */
	private volatile int pendingHistoricalLoads = 0;
	private volatile boolean generating = false;
	private Object loadLock = new Object();

	/**
	 * buffersEmpty is true when at least one alias still has an unflushed buffer. The result is
	 * busy if that holds or any load is running.
	 */
	private boolean isBusy() {
		boolean buffersEmpty = false;
		synchronized (bufferLock) {
			buffersEmpty = historyBuffers.size() > 0;
		}

		boolean isPending = false;
		synchronized (loadLock) {
			isPending = pendingHistoricalLoads > 0;
		}
		return buffersEmpty || isPending;
	}

	/**
	 * Set from an IndicatorFactoryHolder message and passed to every history load.
	 */
	private IndicatorFactory generatorControl;

	private void loadHistoricalData(String alias, List<HistoryRecord> events, HistoryLoadControl loadControl) {
		Objects.requireNonNull(generatorControl, "Should never happen: generators control interface null");

		// The count is raised before the buffer leaves the map, so isBusy has no moment in which
		// both conditions read false between flush and load.
		synchronized (loadLock) {
			pendingHistoricalLoads++;
		}

		synchronized (bufferLock) {
			historyBuffers.remove(alias);
		}

		String reason = "historical data " + alias;
		// Called from the flush timer thread while it holds bufferLock. The loading runs on a new
		// thread so that lock is released quickly.
		new Thread(() -> {
			velox.api.layer1.common.Log.info("Adding historical data for " + alias + ": start (" + events.size() + ")");
			eventStore.loadHistory(alias, events, generatorControl, new LoadProgress() {
				private long lastReport = 0;

				@Override
				public void onProgress(int done, int total) {
					// Throttled to one report per REFRESH_INTERVAL_NS. Reports go through
					// runSerially into onUserMessage as a TradeRecord under HISTORY_LOAD_ID.
					long now = getTargetTime();
					if (now - lastReport > REFRESH_INTERVAL_NS) {
						lastReport = now;
						runSerially(() -> {
							onUserMessage(new TradeRecord(null, TradeRecord.HISTORY_LOAD_ID, Utils.formatHistoryProgress(alias, Long.valueOf(done), Long.valueOf(total)), true, 650, loadControl == null ? null : () -> loadControl.getProgress()));
						});
					}
				}

				@Override
				public boolean isCancelled() {
					// Cancelled when the load control reports an abort or the alias is no longer
					// active.
					return (loadControl != null && loadControl.isAborted())
							|| !activeAliases.contains(alias);
				}

				@Override
				public void onReady() {
					// The store signals readiness here, and the pause taken then is matched by the
					// resume after loadHistory returns, under the same reason string.
					pauseEventsFlow(reason);
				}

				@Override
				public long getTargetTime() {
					return getCurrentTime();
				}
			}, instrumentInfos.get(alias), eventStore);
			// Setting the loading flag and resuming happen together under flowLock, so no other
			// pause or resume can interleave between them.
			synchronized (flowLock) {
				eventStore.setHistoryLoading(true);
				resumeEventsFlow(reason);
			}
			velox.api.layer1.common.Log.info("Adding historical data for " + alias + ": finish");
			// Listeners are told the alias is loaded. The progress row is then cleared with an
			// empty, inactive TradeRecord, and the provider is notified.
			runSerially(() -> onUserMessage(new HistoryLoadedMessage(alias)));
			runSerially(() -> onUserMessage(new TradeRecord(null, TradeRecord.HISTORY_LOAD_ID, "", false, 650, null)));
			provider.sendUserMessage(new Layer1ApiHistoricalDataLoadedMessage(alias));

			// Decremented last, so isBusy stays true until every notification above has been
			// queued.
			synchronized (loadLock) {
				pendingHistoricalLoads--;
			}
		}).start();
	}

	/**
	 * The outer thread lets only one request wait at a time. A second request that arrives while
	 * one is waiting returns without doing anything.
	 */
	private void startGeneration(HistoryRequestMessage requestMsg) {
		new Thread(() -> {
			synchronized (loadLock) {
				if (generating) {
					return;
				}
				generating = true;
			}
			// waiting history load to finish buffers
			while(isBusy()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//do nothing
				}
			}
			synchronized (loadLock) {
				generating = false;
			}

			// Serves as the id of this catch-up's progress TradeRecord, so its updates and final
			// clearing target the same row.
			final long requestTime = TradeRecord.nowNanos();

			// The dialog is built on the Swing event thread, while the replay runs on a separate
			// thread so that event thread is not blocked.
			SwingUtilities.invokeLater(() -> {
				String reason = "generating for " + requestMsg.alias;
				ProgressDialog progressDialog = null;
				if(!VersionInfo.enabled) {
					progressDialog = new ProgressDialog(null, false, "<html>Loading events, please wait</html>");
					progressDialog.setTitle("Loading events...");
					progressDialog.setVisible(true);
				}
				final ProgressDialog progressDialogF = progressDialog;
				new Thread(() -> {
					replayCatchup(requestMsg.alias, requestMsg.generator, requestMsg.fromStart, reason, requestTime, progressDialogF);
					// Afterwards either the progress row is cleared or the dialog is closed. In
					// both cases a HistoryLoadedMessage with a null alias follows.
					if(VersionInfo.enabled) {
						runSerially(() -> onUserMessage(new TradeRecord(null, requestTime, "", false, 650, null)));
					} else {
						SwingUtilities.invokeLater(() -> {
							progressDialogF.setVisible(false);
							progressDialogF.dispose();
						});
					}
					runSerially(() -> onUserMessage(new HistoryLoadedMessage(null)));
				}).start();
			});
		}).start();
	}

	/**
	 * With VersionInfo.enabled, only a text row is updated, and only when both counts are given.
	 * Otherwise only the dialog's percentage is updated, and only when it is given.
	 */
	private void reportProgress(Long numDone, Long total, Integer percentProgress, long requestTime, ProgressDialog progressDialog) {
		if(VersionInfo.enabled) {
			if(numDone != null && total != null) {
				runSerially(() -> onUserMessage(new TradeRecord(null, requestTime, Utils.formatCatchupProgress(numDone.longValue(), total.longValue()), true, 650, null)));
			}
		} else {
			if(percentProgress != null) {
				SwingUtilities.invokeLater(() -> progressDialog.setProgress(percentProgress));
			}
		}
	}

	/**
	 * Cleared by close; the catch-up loop checks it before each poll.
	 */
	private volatile boolean running = true;

	@Override
	public void close() {
		running = false;
		super.close();
	}

	private void replayCatchup(String catchupAlias, StrategyUpdateGenerator generator, boolean forceFromStart, String reason, long requestTime, ProgressDialog progressDialog) {
		// Without VersionInfo.enabled the flow is paused for the whole replay. Otherwise the pause
		// is deferred until the replay nears live time.
		boolean paused = false;
		if (!VersionInfo.enabled) {
			pauseEventsFlow(reason);
			paused = true;
		}

		long timeStart = System.currentTimeMillis();

		// Polls every 100 ms. With forceFromStart it waits for the store to be ready from time 0;
		// otherwise it waits for general readiness.
		BooleanSupplier isReady = forceFromStart ? () -> eventStore.isReadyAt(0L) : () -> eventStore.isReady();

		while (!isReady.getAsBoolean()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				velox.api.layer1.common.Log.info(e.toString());
			}
		}

		velox.api.layer1.common.Log.info("Start reading catchup data for " + catchupAlias);
		// The previous consumer is restored after the loop. Meanwhile generated events go into the
		// store as catch-up events.
		Consumer<CustomGeneratedEventAliased> prevConsumer = generator.getGeneratedEventsConsumer();

		// Filled by addCatchupEvent, advanced to the live point after the loop, and then handed
		// back through storeCatchupState.
		Map<String, HistoryBase<QuotesDeltaEvent, ?>> deltaTypeBases = new HashMap<>();
		Map<String, HistoryBase<ResetEvent, ?>> depthTypeBases = new HashMap<>();
		Map<String, HistoryBase<?, ?>> otherTypeBases = new HashMap<>();

		generator.setGeneratedEventsConsumer(eventWrapper -> {
			eventStore.addCatchupEvent(catchupAlias, eventWrapper.alias, eventWrapper.event, deltaTypeBases, depthTypeBases, otherTypeBases);
		});

		// Limits which stored events pollNext returns. The alias filter and class filter are both
		// reset after the replay.
		applyGeneratorFilter(generator);

		// Captured once; lag and percentage are both measured against this fixed time.
		long currentTime = provider.getCurrentTime();

		Event event = null;
		Long eventTimeStart = null;

		int prevPercent = 0;
		int percentProgress;
		long processed = 0;
		long totalDataRead = eventStore.getLatestTime();
		long lastReportTime = 0;
		while (running) {
			EventTreeEntry eventTreeEntry = eventStore.pollNext(false);
			event = eventTreeEntry == null ? null : eventTreeEntry.event;
			String alias = eventTreeEntry == null ? null : eventTreeEntry.alias;
			// Counts every poll, including ones that return null.
			processed++;
			// The first null or near-live event pauses the flow and refreshes the total. After a
			// null it polls again, because events may have been stored before the pause; a null
			// after the pause ends the loop. For example, with currentTime at 10,000,000,000 ns,
			// an event at 9,800,000,000 ns is 200 ms behind, which is under 250 ms, so the flow
			// pauses.
			if (!paused && (event == null || currentTime - event.time < CATCHUP_LAG_NS)) {
				pauseEventsFlow(reason);
				paused = true;
				totalDataRead = eventStore.getLatestTime();
				if (event == null) {
					continue;
				}
			}
			if (event != null) {
				if (eventTimeStart == null) {
					eventTimeStart = event.time;
				}
				// The percentage is the share of the span from the first replayed event to
				// currentTime. With the first event at 0 and currentTime at 1000, an event at 250
				// gives 25. Events past currentTime are clamped to 100.
				percentProgress = TimerFactory.clamp((int) (Math.round(100.0 * (event.time - eventTimeStart) / (currentTime - eventTimeStart))), 0, 100);
				boolean shouldReport = getCurrentTime() - lastReportTime > REFRESH_INTERVAL_NS;
				if (shouldReport) {
					lastReportTime = getCurrentTime();
				}
				// Passing null suppresses a part. Counts are sent only on throttled reports, and
				// the percentage only when it changed.
				reportProgress(shouldReport ? processed : null, shouldReport ? totalDataRead : null, percentProgress == prevPercent ? null : percentProgress, requestTime, progressDialog);
				prevPercent = percentProgress;
			} else {
				velox.api.layer1.common.Log.info("Catching up finished");
				break;
			}
			// The generator's clock is moved to each event's time before that event is dispatched.
			generator.setTime(event.time);
			switch (event.eventType) {
				// Instrument events carry their own alias; the other cases use the alias from the
				// tree entry.
				case INSTRUMENT_ADDED_EVENT:
					InstrumentAddedEvent instrumentAddedEvent = ((InstrumentAddedEvent) event);
					generator.onInstrumentAdded(instrumentAddedEvent.alias, instrumentAddedEvent.instrumentInfo);
					break;
				case DEPTH:
					DepthEvent depthEvent = (DepthEvent) event;
					generator.onDepth(alias, depthEvent.isBid, depthEvent.price, depthEvent.size);
					break;
				case MBO_SEND:
					MboSendEvent sendEvent = (MboSendEvent) event;
					generator.onMboSend(alias, sendEvent.orderId, sendEvent.isBid, sendEvent.price, sendEvent.size);
					break;
				case MBO_REPLACE:
					MboReplaceEvent replaceEvent = (MboReplaceEvent) event;
					generator.onMboReplace(alias, replaceEvent.orderId, replaceEvent.price, replaceEvent.size);
					break;
				case MBO_CANCEL:
					MboCancelEvent cancelEvent = (MboCancelEvent) event;
					generator.onMboCancel(alias, cancelEvent.orderId);
					break;
				case TRADE:
					TradeEvent tradeEvent = (TradeEvent) event;
					// TradeInfo is rebuilt from the stored fields with false as its first
					// argument.
					generator.onTrade(alias, tradeEvent.price, tradeEvent.size, new TradeInfo(false, tradeEvent.isBidAggressor, tradeEvent.isExecutionStart, tradeEvent.isExecutionEnd, tradeEvent.aggressorOrderId, tradeEvent.passiveOrderId));
					break;
				case MARKET_MODE:
					MarketModeEvent marketModeEvent = (MarketModeEvent) event;
					generator.onMarketMode(alias, marketModeEvent.marketMode);
					break;
				case ORDER_EXECUTED:
					generator.onOrderExecuted(((OrderExecutedEvent) event).executionInfo);
					break;
				case ORDER_UPDATED:
					generator.onOrderUpdated(((OrderUpdatedEvent) event).orderInfoUpdate);
					break;
				case EXECUTION:
					FeedExecutionEvent executionEvent = (FeedExecutionEvent) event;
					generator.onUserMessage(new ExecutionEventMessage(alias, executionEvent.orderId, executionEvent.price, executionEvent.size));
					break;
				case VALUE:
					ValueEvent valueEvent = (ValueEvent) event;
					generator.onUserMessage(new SerializedEventMessage(valueEvent.value.name, valueEvent.value.getData()));
					break;
				// Any other stored event types are not replayed to the generator.
				default:
					//do nothing
			}
		}
		// The generator is registered with the provider only after its normal consumer is
		// restored, so live events reach it through that consumer.
		eventStore.setAliasFilter(null);
		generator.setGeneratedEventsConsumer(prevConsumer);
		provider.sendUserMessage(new RegisterGeneratorMessage(catchupAlias, generator));

		synchronized (flowLock) {
			eventStore.finishReplay();
		}

		// If an event follows the catch-up point, its time is the target up to which the delta
		// histories are advanced.
		EventTreeEntry eventAfterCatchup = eventStore.pollNext(true);
		if (eventAfterCatchup == null) {
			// do nothing
		} else {
			long targetTime = eventAfterCatchup.event.time;
			velox.api.layer1.common.Log.info("Skipping generated events to current point " + new Date(currentTime / 1000000));
			// The class filter rejects every class while the histories are skipped forward.
			eventStore.setClassFilter(c -> false);
			for(HistoryBase<QuotesDeltaEvent, ?> history : deltaTypeBases.values()) {
				// Discards generated delta events from each history until its time reaches the
				// target.
				while(history.getTime() < targetTime) {
					history.getNextEvent(false);
				}
			}
		}
		eventStore.setClassFilter(null);
		eventStore.storeCatchupState(deltaTypeBases, depthTypeBases, otherTypeBases);

		// Matches the pause taken either at the start or when the replay neared live time.
		synchronized (flowLock) {
			resumeEventsFlow(reason);
		}

		velox.api.layer1.common.Log.info("Finish reading catchup data in " + (System.currentTimeMillis() - timeStart) + "ms");
	}

	private void applyGeneratorFilter(StrategyUpdateGenerator generator) {
		// Generators that do not implement the filter interface leave both store filters untouched
		// here.
		if (generator instanceof StrategyUpdateGeneratorFilter) {
			StrategyUpdateGeneratorFilter filter = (StrategyUpdateGeneratorFilter) generator;
			List<Class<?>> classList = new ArrayList<>();
			Set<StrategyUpdateGeneratorFilter.StrategyUpdateGeneratorEventType> eventTypes = filter.getGeneratorUpdateTypes();
			// A null type set means no class filter, so every event class passes.
			if (eventTypes == null) {
				eventStore.setClassFilter(null);
			} else {
				for (StrategyUpdateGeneratorFilter.StrategyUpdateGeneratorEventType type : eventTypes) {
					switch (type) {
						case INSTRUMENTS:
							classList.add(InstrumentAddedEvent.class);
							break;
						case DEPTH_MBP:
							classList.add(DepthEvent.class);
							break;
						case DEPTH_MBO:
							classList.add(MboSendEvent.class);
							classList.add(MboReplaceEvent.class);
							classList.add(MboCancelEvent.class);
							break;
						case TRADES:
							classList.add(TradeEvent.class);
							break;
						case ORDERS:
							classList.add(OrderExecutedEvent.class);
							classList.add(OrderUpdatedEvent.class);
							break;
						case OTHER:
							classList.add(MarketModeEvent.class);
							classList.add(FeedExecutionEvent.class);
							classList.add(ValueEvent.class);
							break;
						default:
							throw new IllegalArgumentException("Unknown generator event type " + type);
					}
				}
				// isAssignableFrom also admits subclasses. For example, TRADES alone lets only
				// TradeEvent and its subclasses through, so depth events never reach the
				// generator.
				eventStore.setClassFilter(c -> classList.stream().anyMatch(filterClass -> filterClass.isAssignableFrom(c)));
			}
			// The alias filter is applied whether or not the type set was null.
			eventStore.setAliasFilter(filter.getGeneratorAliases());
		}
	}

	/**
	 * Only the first pause stops the flow. It sends BlockEventsMessage with a latch and blocks until
	 * the latch is counted down: once by the provider and, when VersionInfo.enabled is false, once
	 * more through this relay's own onUserMessage. It then waits another 300 ms. flowLock is held
	 * throughout, so other callers wait until the flow is fully stopped. An interrupted await
	 * throws without raising the count.
	 */
	private void pauseEventsFlow(String reason) {
		synchronized (flowLock) {
			if (eventsFlowPauses == 0) {
				int countDownValue = VersionInfo.enabled ? 1 : 2;
				velox.api.layer1.common.Log.info("Stop events flow. Creating CountDownLatch with " + countDownValue + ", reason = " + reason);
				CountDownLatch countDownLatch = new CountDownLatch(countDownValue);
				provider.sendUserMessage(new BlockEventsMessage(true, countDownLatch));
				if(!VersionInfo.enabled) {
					onUserMessage(new BlockEventsMessage(true, countDownLatch));
				}
				try {
					countDownLatch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				velox.api.layer1.common.Log.info("CountDownLatch await ended, reason = " + reason);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					velox.api.layer1.common.Log.warn("Waiting for reason = " + reason + ": " + e);
				}
			}
			eventsFlowPauses++;
		}
	}

	private void resumeEventsFlow(String reason) {
		synchronized (flowLock) {
			// With nested pauses, for example a history load and a catch-up both paused (count 2),
			// the first resume only drops the count to 1. The flow stays stopped until the second
			// resume.
			if (eventsFlowPauses == 1) {
				velox.api.layer1.common.Log.info("Resuming events flow, reason = " + reason);
				provider.sendUserMessage(new BlockEventsMessage(false, null));
				if(!VersionInfo.enabled) {
					onUserMessage(new BlockEventsMessage(false, null));
				}
			}
			eventsFlowPauses--;
		}
	}

	// Collects history batches and passes them on once no new batch arrived for 2 seconds
	static class HistoryBuffer {
		/**
		 * The owner's bufferLock, shared so the aliases map and these lists are guarded together.
		 */
		private final Object lock;
		private final Consumer<List<HistoryRecord>> consumer;
		private final Supplier<Long> timeSupplier;

		/**
		 * Time intervals whose first value is inclusive and second exclusive, accumulated across
		 * all batches that declared ranges.
		 */
		public List<MutablePair<Long, Long>> ranges = new ArrayList<>();
		public List<HistoryRecord> rangedEvents = new ArrayList<>();
		public List<HistoryRecord> unrangedEvents = new ArrayList<>();
		private Timer flushTimer;

		public HistoryBuffer(Object lock, Consumer<List<HistoryRecord>> consumer, Supplier<Long> timeSupplier) {
			this.lock = lock;
			this.consumer = consumer;
			this.timeSupplier = timeSupplier;
		}

		public void addData(HistoryRecords data) {
			synchronized (lock) {
				MutablePair<Long, Long>[] ranges = data.getRanges();
				// A batch without ranges adds all its records to the unranged list. A batch with
				// ranges adds all its records to the ranged list and appends its ranges.
				if (ranges.length == 0) {
					unrangedEvents.addAll(Arrays.asList(data.getLevelRecords()));
					unrangedEvents.addAll(Arrays.asList(data.getTradeRecords()));
					unrangedEvents.addAll(Arrays.asList(data.getOrderRecords()));
					unrangedEvents.addAll(Arrays.asList(data.getEventRecords()));
					unrangedEvents.addAll(Arrays.asList(data.getOtherRecords()));
				} else {
					rangedEvents.addAll(Arrays.asList(data.getLevelRecords()));
					rangedEvents.addAll(Arrays.asList(data.getTradeRecords()));
					rangedEvents.addAll(Arrays.asList(data.getOrderRecords()));
					rangedEvents.addAll(Arrays.asList(data.getEventRecords()));
					rangedEvents.addAll(Arrays.asList(data.getOtherRecords()));
					this.ranges.addAll(Arrays.asList(ranges));
				}
			}
		}

		/**
		 * Each call cancels the pending timer, so the flush runs 2000 ms after the last call. Each
		 * Timer has its own thread.
		 */
		public void scheduleFlush() {
			synchronized (lock) {
				if (flushTimer != null) {
					flushTimer.cancel();
				}
				final Timer timer = new Timer();
				flushTimer = timer;
				// The task runs the consumer under the shared lock and then cancels its own timer,
				// so that timer's thread can end.
				flushTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronized (lock) {
							List<HistoryRecord> list = collectEvents();
							consumer.accept(list);
							// collectEvents returns a new list, so clearing these after the
							// consumer runs does not empty what the consumer received.
							rangedEvents.clear();
							unrangedEvents.clear();
						}
						// Cancels only this task's own timer, leaving any newer timer untouched.
						timer.cancel();
					}
				}, 2000);
			}

		}

		/**
		 * Ranged records are kept only inside some range, and unranged records only outside every
		 * range, so ranged data replaces unranged data where it covers. With range [100, 200), an
		 * unranged record at 150 is dropped and one at 250 kept. A ranged record at 150 is kept
		 * and one at 200 dropped.
		 */
		private List<HistoryRecord> collectEvents() {
			ArrayList<HistoryRecord> list = new ArrayList<>(rangedEvents.size() + unrangedEvents.size());

			Predicate<HistoryRecord> rangePredicate = r -> ranges.stream().anyMatch(
					p -> p.first <= r.getTime() && r.getTime() < p.second
			);
			list.addAll(unrangedEvents.stream().filter(rangePredicate.negate()).collect(Collectors.toList()));
			list.addAll(rangedEvents.stream().filter(rangePredicate).collect(Collectors.toList()));

			// Records later than the current time are not passed on.
			long latestAllowedTime = this.timeSupplier.get();
			list.sort((r1,r2) -> Long.compare(r1.getTime(), r2.getTime()));
			// After the sort, every record later than the allowed time sits at the tail, so
			// trimming from the end removes exactly those.
			while(list.size() > 0
					&& list.get(list.size()-1).getTime() > latestAllowedTime) {
				list.remove(list.size()-1);
			}

			return list;
		}
	}
}
