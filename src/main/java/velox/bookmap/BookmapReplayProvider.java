/*
 * Plays back recorded feed files as a live chart. openFiles tears down any previous replay, builds
 * an orders loader and a stack of provider wrappers around it, loads the chosen files plus an
 * optional sibling .bmo file, and then starts playback through the load controller. Playback speed
 * is one value sent to the load controller, and a pause is sent as speed zero. Callbacks from the
 * loader and the provider chain (finish, rewind, reset, commands, user messages) update the
 * instrument trackers, the notes and the host panel. Requests raised while loading are answered
 * through dialogs, and each handler sets the result on its request.
 */
package velox.bookmap;

import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.common.Utils;
import velox.config.beans.LicensingSettings;

public class BookmapReplayProvider extends LiveChart implements ReplayProvider, CompositeListener {
	
	/**
	 * Upper bound for onSpeedUp. The constructor may raise it to Integer.MAX_VALUE, and the
	 * max_replay_speed setting is applied last, so it overrides both feature flags.
	 */
	private double maxReplaySpeed = 128;
	/**
	 * Lower bound for onSpeedDown. Starting from 1.0, three halvings reach 0.125, and further
	 * halvings stay there.
	 */
	private double minReplaySpeed = 0.125;
	
	/**
	 * While this is true, applySpeed sends 0.0, so replaySpeed keeps the user's chosen speed
	 * through a pause.
	 */
	private boolean paused = false;
	/**
	 * User-chosen multiplier. It is doubled, halved or reset to 1, and kept within minReplaySpeed
	 * and maxReplaySpeed.
	 */
	private double replaySpeed = 1.0;

	/**
	 * Created anew on every open. The first file's load fills its items, which are then scanned
	 * for instruments. dispose closes it and clears it.
	 */
	private ReplayFileOptions replayFileOptions;

	/**
	 * Returned by getStatusText. onMessage replaces it with the load controller's source.
	 */
	private String replayMode = "Replay";
	/**
	 * Counts open attempts, including failed ones, and is exposed as currentFeedId.
	 */
	private AtomicLong replayCounter = new AtomicLong();

	/**
	 * Working reference while openFiles wraps the lower chain: the source wrapper, then the
	 * filter, then the strategy relay that the recorder is built on.
	 */
	private Layer1ApiProvider layer1Provider;

	/**
	 * Shared with every new EventSource and reset on each open. onRewind moves its time to the
	 * rewind timestamp.
	 */
	private TimeTracker cacheSettings = new TimeTracker();

	public BookmapReplayProvider(String replayApproach) {
		if (FeatureFlags.fastReplay || BuildInfo.debugBuild) {
			maxReplaySpeed = Integer.MAX_VALUE;
		}
		
		if (FeatureFlags.fastReplay) {
			minReplaySpeed = 3.7252903001966375e-09;
		}
		
		// A malformed value makes Double.parseDouble throw NumberFormatException, so construction
		// fails.
		String maxReplaySpeedStr = SettingsStore.getSetting("max_replay_speed");
		
		if (maxReplaySpeedStr != null) {
			maxReplaySpeed = Double.parseDouble(maxReplaySpeedStr);
		}
		
		notesSource = ConnectionType.DEFAULT;
		
		// Only one replay approach string is accepted. Any other string throws before recordedBy
		// is set.
		switch (replayApproach) {
		case "Recorded by Bookmap":
			this.recordedBy = replayApproach;
			break;

		default:
			throw new IllegalArgumentException("Unknown replay mode: " + replayApproach);
		}
	}

	public void onInstrumentNotFound(String symbol, String type, String exchange) {
	}
	
	public void onInstrumentAlreadySubscribed(String symbol, String type, String exchange) {
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		removeInstrumentOnEdt(alias, true);
	}

	@Override
	public String getStatusText() {
		return replayMode;
	}

	@Override
	public boolean isRunning() {
		// This is a global chart flag, not replay state. onCommand uses it to decide whether notes
		// data is passed on.
		return FeatureFlags.ChartOptionsFlags.chartEnabled;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public void setSoundEnabled(boolean soundEnabled) {
	}

	public void openFileDialog(final JFrame frame) {

		// With no feed directory configured, this logs and throws IllegalStateException before any
		// dialog appears.
		if (AppVersion.feedsDirectoryPath == null) {
			Log.error("Replay started with no feed directory provided");
			throw new IllegalStateException("Replay started with no feed directory provided");
		}
		
		FileDialog fd = new FileDialog(host.getFrame(), "Select feed file...", FileDialog.LOAD);

		// If the canonical path fails, the warning is only logged and the dialog opens at its
		// default directory.
		try {
			fd.setDirectory(AppVersion.feedsDirectoryPath.toFile().getCanonicalPath());
			Log.infoFree(new Object[] { "feed_dir", fd.getDirectory() });
		} catch (IOException e) {
			Log.warn("", e);
		}
		
		// The accepted patterns grow with the enabled provider options. With neither option
		// enabled, the filter is just the .bmf and .slice patterns.
		fd.setFile("*.bmf;*.slice; *.slice.gz;"
				+ (FeatureFlags.providerOptions.containsKey(ProviderType.NANOTICK) ? "*.log;*.log.gz;" : "")
				+ (FeatureFlags.providerOptions.containsKey(ProviderType.TPITCH) ? "*.csv;" : ""));

		// Selecting several files is allowed only when TPITCH is among the provider options.
		fd.setMultipleMode(FeatureFlags.providerOptions.containsKey(ProviderType.TPITCH));

		fd.setVisible(true);
		final File[] files = fd.getFiles();

		// A cancelled dialog returns an empty array, so nothing is opened and the current replay
		// keeps running.
		if (files.length > 0) {
			openFiles(files);
		}
	}

	/**
	 * Opening tears down the current replay first (dispose, fresh event sink, stopped event
	 * source), so a second call replaces the replay rather than adding to it. Failures are shown
	 * to the user and end in dispose. replayCounter is incremented either way, so currentFeedId
	 * changes after every attempt.
	 */
	public void openFiles(File[] files) {
		for (File f : files) {
			Log.info("filename: " + f.getPath());
		}

		File tmpInstrFile = null;

		// Only a single-file open looks for a companion .bmo file, and lastIndexOf cuts at the
		// last dot. For example, a.slice.gz becomes a.slice.bmo.
		if (files.length == 1) {
			String replayFileName = files[0].getPath();
			int extensionIndex = replayFileName.lastIndexOf('.');

			if (extensionIndex >= 0) {
				String instrFileName = replayFileName.substring(0, extensionIndex).concat(".bmo");
				tmpInstrFile = new File(instrFileName);
			}
		}

		dispose();

		// The sink is replaced under instrumentLock, the same lock that onUserMessage holds when
		// it installs a NanobarsInfo filter.
		synchronized (instrumentLock) {
			eventSink = new IntervalFilter();
		}

		if (feedTree != null) {
			feedTree.stop();
		}

		// The listener forwards end of data to onReplayFinished and removal-mode changes to the
		// current loader. It checks for null because closeFiles nulls the loader.
		feedTree = new EventSource(new EventSource.Listener() {

				@Override
				public void onFinished() {
					onReplayFinished();
				}

				@Override
				public void onRemovalsModeChanged(boolean noRemovals) {
					if (ordersLoader != null) {
						ordersLoader.setNoRemovals(noRemovals);
					}
				}
			}, cacheSettings, !isTradingEnabled());

		// The shared tracker is reset after the new EventSource has been given it, so the new
		// replay starts from a clean time.
		cacheSettings.reset();

		try {

			replayFileOptions = new ReplayFileOptions();

			ordersLoader = createOrdersLoader();

			ordersLoader.registerListener(this);

			ReplayLoader replayLoader = ordersLoader;

			layer1Provider = loadController;

			layer1Provider = new SourceWrapper(ordersLoader);

			layer1Provider = new ProviderFilter(layer1Provider);

			layer1Provider = new StrategyUpdateInjectorRelay(layer1Provider, false);

			// Feed and orders export write through a recorder; in replay it records nothing itself.
			// While it holds the data from below (a catch-up holds it), the loader holds as well.
			OrdersLoader loader = ordersLoader;
			// The recorder sits on the strategy relay; the loader is captured in a local so the
			// anonymous subclass can reach it.
			recorder = new FeedRecorder(layer1Provider, false, false) {
				@Override
				public Object sendUserMessage(Object data) {
					boolean block = data instanceof BlockEventsMessage && ((BlockEventsMessage) data).block;
					if (block) {
						loader.setHeld(true);
					}
					// What it held is passed on before the loader goes on.
					Object result = super.sendUserMessage(data);
					if (data instanceof BlockEventsMessage && !block) {
						loader.setHeld(false);
					}
					return result;
				}
			};

			Layer1ApiProvider recordingProvider = wrapProviderForRecording(recorder);

			// Lower chain: a generator over the recording provider, then an event-recording
			// strategy bound to the new feedTree. The outer one becomes the load controller's data
			// source below.
			GeneratingBookmapStrategy layer1Provider2 = new GeneratingBookmapStrategy(recordingProvider, GeneratingBookmapStrategy.GeneratorMode.GENERATE_STANDART_TREE, GeneratingBookmapStrategy.GeneratorMode.GENERATE_CUSTOM);

			EventRecordingStrategy layer1Provider3 = new EventRecordingStrategy(layer1Provider2, feedTree);

			if (files.length > 0) {
				File file = files[0];

				// Only the first file receives replayFileOptions, so only its items are scanned
				// below. Later files and the .bmo file load with null options.
				ordersLoader.loadReplayFile(file, replayFileOptions, true);
			}

			for (int i = 1; i < files.length; i++) {
				ordersLoader.loadReplayFile(files[i], null, true);
			}

			if (tmpInstrFile != null && tmpInstrFile.exists()) {
				ordersLoader.loadReplayFile(tmpInstrFile, null, true);
			}

			DiagnosticsLogs.recordKeyEvent(StatisticKey.FILE_OPEN, ordersLoader.getSource());

			// FeedItem entries are read through a raw cast. Instrument items go to the host, and
			// feed-version items are logged only on an exact class match, so subclasses are
			// skipped.
			for (FeedItem item : (List<FeedItem>) (List) replayFileOptions.getItems()) {
				if (item instanceof InstrumentItem) {
					host.addInstrument(((InstrumentItem) item).getPayload());
				} else if (item.getClass() == FeedVersionItem.class) {
					Log.info("FEED VERSION", ((FeedVersionItem) item).getPayload());
				}
			}

			// The handler is attached to the loader before startLoading.
			StrategyEventHandler handler = new StrategyEventHandler(ordersLoader, feedTree);

			ordersLoader.setHandler(handler);

			replayLoader.startLoading();

			// The load controller is replaced with one built on the new feedTree and the lower
			// chain. Both this class and the cross-trade manager are attached to the new
			// controller.
			loadController = new ReplayDataProvider(feedTree, this, layer1Provider3);

			CrossTradeManager.getInstance().setApiProvider(loadController);

			loadController.registerListener(this);

			// provider starts as the load controller and is then wrapped by a message
			// injector, a bookmap generator and a tree relay; listeners go on the outermost layer.
			provider = loadController;
			
			// Load settings act on loadController directly, so they are applied before any
			// wrapping.
			applyLoadSettings();
			
			provider = new UserMessageInjector(provider);

			initialize();
			provider = new GeneratingBookmapStrategy(provider, GeneratingBookmapStrategy.GeneratorMode.GENERATE_BOOKMAP);
			provider = new TreeEventRelay(provider, feedTree);
			
			ListenableHelper.addListeners(provider, this);

			// openFiles does not reset replaySpeed, so a newly opened replay resumes at the speed
			// the previous one used.
			resumeReplay();

			host.setActive(true);
			((ReplayPanel)host).setFollowTime(true);

			// The layers-chain-created context is set on a separate thread, not on the caller's
			// thread.
			new Thread(() -> {
				setContext(new UserMessageLayersChainCreatedTargeted(true));
			}).start();

			host.notifyConnected();

			// These remembered files are the ones addInstrument reopens later for the same
			// recordedBy.
			SettingsManager.getInstance().getGeneralSettings().getReplaySettings().setLastReplayedAndUsedFiles(recordedBy, files);
			
			// stop calls startPlayer on the controller that was just built.
			stop();

		} catch (Exception e) {

			// Any exception during building or loading reaches here, so a partly built chain is
			// also torn down.
			Log.error("Failed to open a file ", e);
			Utils.showInfo(host.getFrame(), "Failed to open a file.\nReason: " + e.getMessage());

			dispose();
		}

		replayCounter.incrementAndGet();
	}

	@Override
	public long currentFeedId() {
		return replayCounter.get();
	}

	@Override
	public void setTime(long timestamp) {
		// Before the first successful open this does nothing.
		if (loadController != null) {
			loadController.rewindTo(timestamp);
		}
	}

	@Override
	public void dispose() {
		
		Log.info("fini");
		
		// Detaches from the notes loader before the replay is torn down.
		finalize();

		// Trackers are stopped before the host is disposed and before the files are closed.
		instruments.values().forEach(InstrumentTracker::stop);
		
		host.dispose();
		
		// A non-null provider means a chain was built. pauseReplay sends speed 0 through
		// loadController before the files close.
		if (provider != null) {
			pauseReplay();
			
			Log.debug("replay fini");
			closeFiles();
			
			try {
				// A half-second wait follows closing; an interrupt here is only logged.
				Thread.sleep(500);	
			} catch (Exception e) {
				Log.warn("sleep error", e);
			}
		}

		// unsubscribeAll always runs on the EDT. invokeAndWait blocks until it finishes and
		// rethrows its failures as RuntimeException.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(() -> unsubscribeAll());
			} catch (InvocationTargetException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		} else {
			unsubscribeAll();
		}
		
		// closeFiles may already have stopped and nulled feedTree, hence the check.
		if (feedTree != null) {
			feedTree.stop();
			feedTree = null;
		}

		if (replayFileOptions != null) {
			replayFileOptions.close();
			replayFileOptions = null;
		}
		
		// Throttles are cleared last, after all instruments have been unsubscribed.
		throttles.clear();
	}

	private void unsubscribeAll() {
		for (String alias : instruments.keySet()) {
			host.unsubscribeInstrument(alias, false);
		}
	}

	@Override
	public boolean isStarted() {
		// Both are nulled by closeFiles or dispose, so this turns false after a teardown.
		return loadController != null && feedTree != null;
	}

	/**
	 * Restarts at feedTree.getTimestamp(0) + 1 and leaves the replay paused at speed 0; resume
	 * sets the speed again.
	 */
	@Override
	public void start() {
		if (loadController != null) {
			paused = true;

			applySpeed();

			if (feedTree != null) {
				loadController.rewindTo(feedTree.getTimestamp(0) + 1, true);

				loadController.startPlayer();
			}
		}
	}

	@Override
	public void stop() {
		if (loadController != null) {
			loadController.startPlayer();
		}
	}

	public void pauseReplay() {
		paused = true;
		applySpeed();
	}

	public void resumeReplay() {
		paused = false;
		applySpeed();
	}

	public boolean isPaused() {
		return paused;
	}

	public void onSpeedUp() {
		// For example, from 64 with a maximum of 128, one call reaches 128 and later calls stay
		// there. The host is shown the clamped value before it is applied.
		replaySpeed = Math.min(replaySpeed * 2, getMaxReplaySpeed());

		host.onValue(replaySpeed);

		applySpeed();
	}
	
	public double getMaxReplaySpeed() {
		return maxReplaySpeed;
	}

	public void onSpeedDown() {
		// For example, from 0.25 one call gives 0.125, and further calls stay at the minimum.
		replaySpeed = Math.max(replaySpeed * .5d, minReplaySpeed);

		host.onValue(replaySpeed);

		applySpeed();
	}

	public void resetSpeed() {
		replaySpeed = 1;

		host.onValue(replaySpeed);

		applySpeed();
	}

	/**
	 * The skip button: the player's next wait ends at once, at the next event's time.
	 */
	public void skipToNextEvent() {
		if (loadController != null) {
			loadController.requestTimeUpdate();
		}
	}

	/**
	 * Requires a load controller. Pause, resume, start and the speed buttons all pass through
	 * here.
	 */
	private void applySpeed() {
		loadController.setPlaybackSpeed(paused ? 0.0 : replaySpeed);
	}

	public void closeFiles() {

		// The loader is nulled first, so the removal-mode listener stops reaching it.
		if (ordersLoader != null) {
			ordersLoader.close();
			ordersLoader = null;
		}

		if (provider != null) {
			// closing is true only while provider.close runs, and the finally block clears it even
			// if close throws.
			closing = true;

			try {
				provider.close();
			} finally {
				closing = false;
			}
		}

		if (feedTree != null) {
			feedTree.stop();
			feedTree = null;
		}
	}

	public void applyLoadSettings() {
		if (loadController != null) {
			// LoadSettings.current is read on every call, so calling this again picks up changed
			// settings.
			loadController.setOrdersEnabled(LoadSettings.current.ordersEnabled);
		}
	}

	// listener interface

	@Override
	public void onReplayFinished() {
		((ReplayPanel)host).setFollowTime(false);
		
		// When the nonstop setting is "1", playback loops: start rewinds and leaves it paused, and
		// resumeReplay restores the chosen speed.
		if ("1".equals(SettingsStore.getSetting("nonstop"))) {
			start();
			resumeReplay();
		}
	}

	@Override
	public void onCounterUpdate(String symbol, int size) {
		// The symbol maps to one order number. Only the first tracker holding that id gets the
		// queue override; later trackers are not checked.
		int instrumentId = dataHolder.orderNumberFor(symbol);

		for (InstrumentTracker instrumentInfo : instruments.values()) {
			Order order = instrumentInfo.ordersById.get(instrumentId);
			if (order != null) {
				order.setOrderQueueOverride(size);
				
				instrumentInfo.onOrderQueueUpdate(order);
				
				break;
			}
		}
	}

	@Override
	public void onCommand(String name, byte[] data) {
		// Notes tags are passed on only when a notes loader exists and the chart is enabled. The
		// listed indicator and text tags are ignored silently, and any other tag logs a warning.
		switch (name) {
		case "JSNotesData":
			if (notesLoader != null && isRunning()) {
				notesLoader.handleSnapshot(data);
			}
			break;
		case "JSNotesMapping":
			if (notesLoader != null && isRunning()) {
				notesLoader.handleUpdate(data);
			}
			break;
		case "JSNotesDates":
			if (notesLoader != null && isRunning()) {
				notesLoader.handleDelete(data);
			}
			break;
		case "velox.api.level1.RAW_PLATFORM_DATA":
			// Raw platform data is logged only when both the l1_api_play_raw_data setting is "1"
			// and the feature flag is set.
			if ("1".equals(SettingsStore.getSetting("l1_api_play_raw_data")) && FeatureFlags.rawDataReplay) {
				String rawData = new String(data, StandardCharsets.UTF_8);
				AppLogger.logInfo("Raw platform data: " + rawData);
			}
			break;
		case "UserIndicatorDefinition":
		case "UserIndicatorDefinition.1":
		case "UserIndicatorDefinition.2":
		case "UserIndicatorDefinition.3":
		case "UserIndicatorPoint":
		case "UserIndicatorPoint.1":
		case "UserIndicatorPoint.2":
		case "UserIndicatorPoint.3":
		case "TextData":
		case "DXFEED_BBO_EVENT.1":
			break;

		default:
			Log.warn("Unknown user data tag " + name);
			break;
		}
	}

	public void onReset() {
		// Order state is reset first, then the notes loader, if one exists.
		resetOrderState();

		if (notesLoader != null) {
			notesLoader.resetJs();
		}
	}

	public void onRewind(AggregationRewindMessage time) {
		// Trackers are rewound under lock. After that the shared time moves to the rewind
		// timestamp, the charts are refreshed and following time is turned back on.
		synchronized (lock) {
			for (InstrumentTracker instrInfo : instruments.values()) {
				instrInfo.onRewind(time);
			}
		}

		cacheSettings.setTime(time.timestamp);

		refreshAllCharts();
		((ReplayPanel)host).setFollowTime(true);
		host.repaint();
	}

	@Override
	public void onMessage(String source) {
		// The previous notes loader is detached before initNotes replaces it.
		finalize();

		// The mode text comes from the load controller, not from the argument.
		replayMode = loadController.getSource();

		initNotes(replayMode);
	}

	private void initNotes(String source) {

		// The host's notes are cleared before a new registry with one JS session is created; its
		// callback calls notifyNotesUpdated.
		host.clearNotesUpdated();

		notesLoader = new NotesSessionRegistry(() -> notifyNotesUpdated());

		notesLoader.addSession(NotesSessionRegistry.NoteSource.JS, new NoteRequest(source, null, notesSource, null,
				"https://notes.example/api/v1/jsnotes/download.php?type=%s&lkey=%s&time=%d&signature=%s",
				"https://notes.example/api/v1/jsnotes/symbol-mapping.csv.gz", getJsNotesLoadIntervalMs()));
	}

	public TimeTracker getCacheSettings() {
		return cacheSettings;
	}
	
	public void showMessage(String messageKey) { }
	
	@Override
	protected void onProviderChainBuilt() {	
	}

	@Override
	public void addInstrument(MainPanel panel) {
		super.addInstrument(panel);
		
		// Called once super has added the panel. Remembered files that no longer exist are
		// dropped, and if none remain nothing is opened.
		ArrayList<String> filesToLoad = SettingsManager.getInstance().getGeneralSettings().getReplaySettings().getFilesToLoad(this.recordedBy);
		ArrayList<File> files = new ArrayList<>();
		
		for (String fileName: filesToLoad) {
			File f  = new File(fileName);
			
			if (f.exists()) {
				files.add(f);
			}
		}
		
		if (!files.isEmpty()) {
			openFiles(files.toArray(new File[] {}));
		}
	}

	@Override
	protected void onExportStarted() {
		super.onExportStarted();
		// The controller stays blocked from the start of an export until it finishes.
		loadController.setBlocked(true);
	}

	@Override
	protected void onExportFinished() {
		super.onExportFinished();
		loadController.setBlocked(false);
	}
	
	@Override
	public boolean hasOrder(Order order) {
		// Every order is accepted in replay.
		return true;
	}

	@Override
	public void onUserMessage(Object data) {

		// The request types are matched with instanceof, while NanobarsInfo and
		// CalculatorResetMessage need an exact class match. Anything unmatched goes to the
		// superclass.
		if (data instanceof ReplayRequests.LicenseRequest) {
			handleLicenseRequest((ReplayRequests.LicenseRequest) data);
		} else if (data instanceof ReplayRequests.FileRequest) {
			handleFileRequest((ReplayRequests.FileRequest) data);
		} else if (data instanceof InstrumentSelectRequest) {
			handleInstrumentSelect((InstrumentSelectRequest) data);
		} else if (data instanceof ReplayRequests.UnpackRequest) {
			handleUnpackRequest((ReplayRequests.UnpackRequest) data);
		} else if (data.getClass() == NanobarsInfo.class) {
			NanobarsInfo info = (NanobarsInfo) data;

			// The locks are taken as instrumentLock, then lock. The new filter becomes both the
			// sink and each tracker's position record.
			synchronized (instrumentLock) {
				eventSink = info.getFilter();

				Log.info("Set nanobars file info: " + info.getFilter());

				synchronized (lock) {
					for (InstrumentTracker instrument : instruments.values()) {
						instrument.setPositionRecord(eventSink);
					}
				}
			}
		} else if (data.getClass() == CalculatorResetMessage.class) {
			synchronized (lock) {
				for (InstrumentTracker instr : instruments.values()) {
					AggregationCalculator calc = instr.getCalculator();

					if (calc != null) {
						calc.clear();
					}
				}
			}
		} else if (data instanceof TimestampHolder) {
			// A timestamp message resets widget start values and rewinds each tracker's calculator
			// without taking lock.
			for (WidgetsManager valuesCalculator : valueCalculators.values()) {
				valuesCalculator.resetStartValues();
			}

			instruments.values().forEach(calculator -> {
				AggregationCalculator calc = calculator.getCalculator();

				if (calc != null) {
					calc.rewind();
				}
			});
		} else {
			super.onUserMessage(data);
		}
	}

	private void handleInstrumentSelect(InstrumentSelectRequest request) {

		Runnable task = () -> {
			InstrumentDialog dialog = new InstrumentDialog(host.getFrame(), request.items, request.initialSelection, SettingsManager.getInstance().getGeneralSettings().getNanoInstrumentDialogSettings());

			dialog.setVisible(true);

			request.setResult(dialog.getSelectedSymbols());

			dialog.dispose();
		};

		// Off the EDT the dialog is queued, so this returns before request.setResult has been
		// called.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	private void handleFileRequest(ReplayRequests.FileRequest fr) {
		FileDialog fd = new FileDialog(host.getFrame(), fr.title);

		fd.setFile(fr.fileName);
		fd.setVisible(true);
		File[] files = fd.getFiles();
		// The result is the first selected file, or null when the dialog is cancelled.
		fr.setResult(files.length == 0 ? null : files[0]);
	}

	private void handleUnpackRequest(ReplayRequests.UnpackRequest ur) {

		// Must be called on the EDT. The extraction itself runs on a worker thread while the
		// progress dialog is shown.
		Utils.checkEdt();

		Object d = Utils.showOptionDialog(host.getFrame(), "Packed file",
				"File " + ur.source.getName() + " appears to be packed using GZIP.\n" + "File has to be extracted before it can be played.\n"
						+ "Do you want Orderview to extract file to\n" + "\"" + ur.target.getAbsolutePath() + "\"?",
				3, 0, new velox.common.DialogChoice[] { velox.common.DialogChoice.YES, velox.common.DialogChoice.CANCEL }, velox.common.DialogChoice.YES);
		if (d == velox.common.DialogChoice.YES) {
			final ProgressDialog pd = new ProgressDialog(host.getFrame(), true, "Extracting feed file...");

			pd.updateProgress(0.0, "0%");

			new Thread(() -> {
				int bufSize = 1024 * 1024;
				final byte[] buffer = new byte[bufSize];

				try (RandomAccessFile raf = new RandomAccessFile(ur.source, "r")) {

					// The random-access handle is used only to get the compressed file size for
					// progress.
					final long fileSize = raf.length();
					
					try (GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(ur.source), bufSize), bufSize) {
						@Override
						public int read(byte[] bufOut, int ofs, int len) throws IOException {
							int n = super.read(buffer, ofs, len);	
							
							// Progress is compressed bytes consumed divided by the compressed
							// size. For example, 25 of 100 MB shows 0.25 and "25%".
							double d = ((double) inf.getBytesRead()) / fileSize;
							
							pd.updateProgress(d, (int)(d * 100) + "%");

							return n;
						}
					}) {
						try (FileOutputStream fos = new FileOutputStream(ur.target)) {
							int len;
							
							while ((len = gzipInputStream.read(buffer)) != -1) {
								fos.write(buffer, 0, len);
							}
						} 
					}
					// The result is true only after the whole stream has been copied. Any
					// IOException sets false instead.
					ur.setResult(true);
				} catch (IOException e) {
					Log.warn("failed to extract file", e);
					ur.setResult(false);
				}

				// The progress dialog is hidden on the EDT whether extraction succeeded or failed.
				SwingUtilities.invokeLater(() -> {
					pd.setVisible(false);
				});
			}).start();

			pd.setVisible(true);

		} else {
			// Declining the dialog answers false and leaves the packed file as it is.
			ur.setResult(false);
		}
	}

	private void handleLicenseRequest(ReplayRequests.LicenseRequest lr) {

		Utils.checkEdt();

		boolean selectLicenseFile = true;

		LicensingSettings settings = SettingsManager.getInstance().getGeneralSettings().getLicensingSettings();

		String licensePath = settings.getNanotickLicenseFolderPath();
		
		// A stored folder is used without asking unless the request marks the license as invalid.
		// Cancelling the prompt answers null.
		if (!lr.invalidLicense && licensePath != null) {
			lr.setResult(new File(licensePath));
			selectLicenseFile = false;
		} else {
			String message = lr.invalidLicense ? "Selected Nanotick license folder does not contain non-expired valid license."
					: "Please, select nanotick license to to open the file";

			int messageType = lr.invalidLicense ? 2 : 3;

			velox.common.DialogChoice c = Utils.showOptionDialog(host.getFrame(), "Nanotick license", message, messageType,
					0, new velox.common.DialogChoice[] { velox.common.DialogChoice.OK, velox.common.DialogChoice.CANCEL }, velox.common.DialogChoice.OK);
			
			if (c != velox.common.DialogChoice.OK) {
				selectLicenseFile = false;
				lr.setResult(null);
			}
		}
		
		if (selectLicenseFile) {
			FileDialog dialog = new FileDialog(host.getFrame());

			dialog.setDirectory(licensePath);
			dialog.setFile("OnixS.lic");
			dialog.setVisible(true);
			File[] files = dialog.getFiles();

			// A selected license file is replaced by its parent folder. The folder is saved to
			// settings only when something was chosen, and a cancel answers null.
			File folder = files.length == 0 ? null : files[0];
			
			if (folder != null && folder.isFile()) {
				folder = folder.getParentFile(); // drop license file name
			}
			
			File absoluteFile = folder == null ? null : folder.getAbsoluteFile();
			if (absoluteFile != null) {
				settings.setNanotickLicenseFolderPath(absoluteFile.getPath());
			}

			lr.setResult(absoluteFile);
		}
	}

	@Override
	public long getSessionStart() {
		return 0;
	}
	
}
