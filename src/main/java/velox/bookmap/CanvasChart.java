/*
 * Base for a chart band drawn on a shared BookMapCanvas. It filters the canvas's mouse events to
 * the vertical band from topOffset to topOffset + bottomOffset. It then fans them out to its own
 * mouse and motion listeners and to the handler set through applyDragCursor. Press and hover state
 * let a drag begun inside keep getting events outside, and enter and exit events are made up when
 * the pointer crosses the band edges. Indicator add and remove requests wait in
 * pendingIndicatorActions until a frame applies them, and updateIndicatorValues hands each
 * indicator's new points to the subclass's paintIndicator.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.MutablePair;
import velox.common.Utils;
import velox.config.beans.ChartSettings;

public abstract class CanvasChart implements MouseListener, MouseMotionListener, MouseWheelListener, BookMapCanvas.LifecycleListener, CrosshairLink.PositionListener, EdgeDragHandler {

	protected final BookMapCanvas panel;
	protected final IndicatorModelManager xAxis;
	protected final OnlineCalculatorsManager yAxis;

	protected final ChartsHub intervals;
	protected final DrawingRegistry chartData;
	protected final InstrumentTracker chartContext;
	protected final String instrumentAlias;

	protected final BookmapApi dataProvider;

	protected final InfoPanel layout;
	protected final ChartSettings settings;

	protected PnlIndicatorManager indicatorStorage;
	protected CanvasRegistry dataBuffer;
	protected CrosshairLink plugins;

	/**
	 * Registers the chart with the canvas as a pending item and lifecycle listener, then installs
	 * adapters so canvas mouse events reach this chart's handlers only through isInsideArea and
	 * the press and hover bookkeeping; the instrument alias is taken from the context's account
	 * field.
	 */
	public CanvasChart(BookMapCanvas panel, InstrumentTracker chartContext, ChartsHub intervals, BookmapApi dataProvider,
					   CrosshairLink plugins, InfoPanel layout, ChartSettings settings) {
		this.panel = panel;
		this.xAxis = chartContext.getIndicatorManager();
		this.yAxis = chartContext.getPainterManager();
		panel.getPendingItems().add(this);
		this.intervals = intervals;
		this.chartData = chartContext.getExtraState();
		this.chartContext = chartContext;
		this.instrumentAlias = chartContext.account;
		this.dataProvider = dataProvider;
		this.plugins = plugins;
		this.layout = layout;
		this.settings = settings;
		panel.addLifecycleListener(this);
		panel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (isInsideArea(e)) {
					CanvasChart.this.mouseClicked(e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (isInsideArea(e)) {
					// Recording the press lets later drags and the release be forwarded even after
					// the pointer leaves the band.
					pressedEvent = e;
					CanvasChart.this.mousePressed(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// we need to pass inside events, but also outside ones if we pressed inside
				if (isInsideArea(e) || pressedEvent != null) {
					pressedEvent = null;
					CanvasChart.this.mouseReleased(e);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// An exit from the whole canvas is forwarded only if this band was hovered, so a
				// band the pointer never entered gets no exit.
				if (hoverEvent != null) {
					CanvasChart.this.mouseExited(e);
					hoverEvent = null;
				}

			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Entry from the canvas is forwarded only inside the band, and recorded as hover.
				if (isInsideArea(e) && hoverEvent == null) {
					CanvasChart.this.mouseEntered(e);
					hoverEvent = e;
				}

			}
		});
		// Band crossings are found here: moving into the band fires an entered event before the
		// move, and moving out fires a MouseExitEvent and clears the hover.
		panel.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				if (isInsideArea(e)) {
					if (hoverEvent == null) {
						CanvasChart.this.mouseEntered(e);
						hoverEvent = e;
					}
					CanvasChart.this.mouseMoved(e);
				} else {
					if (hoverEvent != null) {
						CanvasChart.this.mouseExited(new MouseExitEvent(e));
						hoverEvent = null;
					}
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// we need to pass inside events, but also outside ones if we pressed inside
				if (isInsideArea(e) || pressedEvent != null) {
					// During a drag held from inside, crossing a band edge still switches the
					// hover on or off, but the drag itself is forwarded on both sides.
					if (hoverEvent == null) {
						if (isInsideArea(e)) {
							CanvasChart.this.mouseEntered(e);
							hoverEvent = e;
						}
					}

					if (!isInsideArea(e)) {
						if (hoverEvent != null) {
							hoverEvent = null;
							CanvasChart.this.mouseExited(new MouseExitEvent(e));
						}
					}

					CanvasChart.this.mouseDragged(e);
				}
			}
		});
		// Clears the bottom info text when the pointer leaves the band; as an internal listener it
		// goes through the same isAttached check as the other listeners.
		addClickListener((MouseListener) new MouseAdapter() {

			@Override
			public void mouseExited(MouseEvent e) {
				layout.setInfo((BottomInfoText) null);
			}
		});

		// Wheel events skip the band check.
		panel.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				CanvasChart.this.mouseWheelMoved(e);
			}
		});

		// Image updates are stored under imageLock by handleImage.
		imageListener = (index, newImage, isVisible) -> handleImage(index, newImage, isVisible);

	}

	/**
	 * A visible update with a negative index is ignored and the earlier image kept; a hidden
	 * update keeps the image but marks it hidden and not ready.
	 */
	private void handleImage(int index, BufferedImage newImage, boolean isVisible) {
		synchronized (imageLock) {
			if (isVisible) {
				if (index >= 0) {
					this.imageReady = true;
					this.imageHidden = false;
					this.image = newImage;
					this.imageIndex = index;
				}
			} else {
				this.imageHidden = true;
				this.imageReady = false;
			}

		}
	}

	/**
	 * bottomOffset acts as the band height here: with topOffset 100 and bottomOffset 50, y from
	 * 100 to 149 is inside. A disabled chart takes no events.
	 */
	private boolean isInsideArea(MouseEvent e) {
		return enabled && e.getY() >= topOffset && e.getY() < topOffset + bottomOffset;
	}

	public void addItemAt(PositionedLayer item, int order) {
		this.panel.addLayer(item, order);
	}

	public void addItemWithOrder(PositionedLayer item, Layer1ApiUserMessageModifyIndicator.a indicatorInfo) {
		addItemAt(item, indicatorInfo.e);
	}

	public void addItem(PositionedLayer item) {
		addItemWithOrder(item, Layer1ApiUserMessageModifyIndicator.a.a);
	}

	public PainterApi getPanelModel() {
		return panel.getPainterApi();
	}

	protected boolean isAttached() {
		return panel.getState() == BookMapCanvas.CanvasState.ATTACHED;
	}

	@Override
	public void onPositionChanged(long time, int index) {
		this.lastTime = time;
		this.lastIndex = index;
	}

	/**
	 * The popup shows only while the chart is both active and enabled; applyVisibility keeps the
	 * same rule when enabling changes.
	 */
	@Override
	public void onActiveChanged(boolean isActive) {
		this.visible = isActive;
		if (popup != null) {
			popup.setVisible(isActive && enabled);
		}
	}

	public void setCursor(Cursor c) {
		panel.setCursor(c);
	}

	public void setBackground(Color c) {
		panel.setPainterBackground(c);
	}

	public BookMapCanvas getPanel() {
		return panel;
	}

	/* Disabling */

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enabling turns on synchronous painting, and disabling leaves that setting as it is; popup
	 * visibility is only changed while the canvas is attached.
	 */
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
		if (isEnabled) {
			panel.setSynchronousPaint(true);
		}
		if (isAttached()) {
			applyVisibility(isEnabled);
		}
	}

	protected void applyVisibility(boolean isEnabled) {
		setComponentVisible(popup, isEnabled && visible);
	}

	/* Offsets support */

	public void setOffsets(int top, int left, int bottom) {
		this.bottomOffset = bottom;
		this.leftOffset = left;
		this.topOffset = top;
		invalidateLayout();
	}

	public int getBottomOffset() {
		return bottomOffset;
	}

	public int getTopOffset() {
		return topOffset;
	}

	/**
	 * Ends an open press with a release and then an open hover with an exit, so listeners see
	 * complete cycles; both fields are cleared, so a second call does nothing.
	 */
	public void releaseMouse() {
		if (pressedEvent != null) {
			mouseReleased(new MouseReleaseEvent(pressedEvent));
			pressedEvent = null;
		}
		if (hoverEvent != null) {
			mouseExited(new MouseExitEvent(hoverEvent));
			hoverEvent = null;
		}
	}

	public void onReset() {
		//NOP
	}

	/**
	 * Called when the canvas is attached: the first frame after it lays the chart out and paints it
	 * in full.
	 */
	@Override
	public void initialize() {
		this.needsLayout = true;
		this.needsRedraw = true;
	}

	/**
	 * Called when the canvas is detached: a press or hover still held is ended first.
	 */
	@Override
	public void destroy() {
		releaseMouse();
	}

	@Override
	public void updateFrame(Semaphore drawSemaphore) throws InterruptedException {
		// Per frame, and only while attached and enabled: font check and queued indicator actions
		// first, then the indicator manager is moved to timestamp.
		if (isAttachedAndEnabled()) {
			checkFontSize(drawSemaphore);
			xAxis.updateCalculatorsTime(timestamp);
		}
	}



	protected boolean isAttachedAndEnabled() {
		return isAttached() && enabled;
	}

	public void checkFontSize(Semaphore canvasAccessSemaphore) throws InterruptedException {
		// fontSize starts at -1, so any other settings value makes the first check request layout
		// and redraw.
		if (fontSize != SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize()) {
			fontSize = SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize();
			Log.info("Changing font size " + fontSize + " " + getClass().getSimpleName());
			this.needsRedraw = true;
			this.needsLayout = true;

		}
		processPendingIndicators();

	}

	/**
	 * Font size plus 4 with a floor of 19: font 12 gives 19, font 18 gives 22.
	 */
	public static int getRowHeight() {
		return Math.max(19, SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize() + 4);
	}

	/**
	 * The queue is drained inside the task given to Utils.runNowOrWait, under the customIndicators
	 * lock. While detached or disabled, the queue stays as it is for a later frame. Commands other
	 * than "a." and "r." are dropped but still count as a change, and any drained entry calls
	 * invalidateLayout.
	 */
	protected void processPendingIndicators() {
		Utils.runNowOrWait(() -> {
			if (!isAttachedAndEnabled()) {
				return;
			}
			synchronized (customIndicators) {
				boolean invalidate = false;
				for (MutablePair<String, Layer1ApiUserMessageModifyIndicator> actionIndicatorPair : pendingIndicatorActions) {
					String command = actionIndicatorPair.first;
					if (command.equals("a.")) {
						addIndicator(actionIndicatorPair.second);
					} else if (command.equals("r.")) {
						removeIndicator(actionIndicatorPair.second);
					}
					invalidate = true;
				}
				pendingIndicatorActions.clear();
				if (invalidate) {
					invalidateLayout();
				}
			}
		});
	}

	protected abstract void addIndicator(Layer1ApiUserMessageModifyIndicator message);

	protected abstract void removeIndicator(Layer1ApiUserMessageModifyIndicator message);

	/**
	 * onIndicatorChanged runs only when the caller holds the read lock, but repaintLayers runs
	 * whenever changed is set; this method does not clear changed.
	 */
	protected void checkIndicators(boolean haveReadLock) {
		synchronized (customIndicators) {
			indicatorStorage.indicators.forEach((name, canvasData) -> {
				if (canvasData.isPendingReset(canvasData.display)) {
					changed = true;
					if (haveReadLock) {
						onIndicatorChanged(name, canvasData);
					}
				}
			});
		}
		if (changed) {
			repaintLayers();
		}
	}

	/**
	 * For each indicator, display counters are read and shifted under the indicator's lock,
	 * painting runs outside that lock, and then lastValid and validCount are written back so the
	 * next pass can measure how many points were dropped since this one. Names missing from
	 * customIndicators or indicatorCaches are skipped with a warning.
	 */
	protected void updateIndicatorValues(int timeIndex, boolean readLock) {
		synchronized (customIndicators) {
			for (Map.Entry<String, IndicatorData> indicator : indicatorStorage.indicators.entrySet()) {
				String indicatorName = indicator.getKey();
				IndicatorData dataSeries = indicator.getValue();
				int current = 0;
				int next = 0;
				int validCount = 0;
				int offset = 0;
				if (dataSeries == null || !customIndicators.containsKey(indicatorName) || !indicatorCaches.containsKey(indicatorName)) {
					Log.warn(this.toString() + ": unknown custom indicator " + indicator.getKey());
					continue;
				}
				synchronized (dataSeries.lock) {
					if (dataSeries.isPendingReset(dataSeries.display)) {
						changed = true;
						if (readLock) {
							onIndicatorChanged(indicator.getKey(), dataSeries);
						}
					}
					next = dataSeries.display.droppedCount;
					validCount = dataSeries.display.pointer;
					// The shift is the number of points dropped off the buffer start since the last
					// pass. E.g. lastValid 100 and droppedCount 105 give offset 5, so a start of 40
					// becomes 35. A reset gives offset 0.
					offset = dataSeries.display.hasData ? 0 : next - dataSeries.display.lastValid;
					// hasData is cleared here, so the next pass computes a shift unless hasData is
					// set again in the meantime.
					dataSeries.display.hasData = false;
					dataSeries.display.validCount -= offset;
					// The clamp covers a shift larger than the painted count: validCount 3 with
					// offset 5 gives 0.
					dataSeries.display.validCount = Math.max(0, dataSeries.display.validCount);
					current = dataSeries.display.validCount;
				}
				// Gets the shifted old count as current and the display pointer read above as
				// validCount.
				paintIndicator(indicatorName, dataSeries, timeIndex, current, validCount, offset);
				synchronized (dataSeries.lock) {
					dataSeries.display.lastValid = next;
					// validCount takes the pointer read before painting, not any later value, so
					// points added during painting are counted on the next pass.
					dataSeries.display.validCount = validCount;
				}
			}
		}
	}

	abstract void paintIndicator(String indicatorName, IndicatorData dataSeries, int timeIndex, int current,
								 int validCount, int offset);

	protected abstract void onIndicatorChanged(String indicatorName, IndicatorData dataSeries);

	protected abstract void repaintLayers();

	protected TimeZone getTimeZone() {
		return SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings().getDateTimeZone().toTimeZone();
	}

	protected void setComponentVisible(PositionedLayer component, boolean isVisible) {
		if (component != null) {
			component.setVisible(isVisible);
		}
	}

	protected int getAvailableHeight() {
		// For example 600 - 40 - 100 = 460.
		return panel.getHeight() - bottomOffset - topOffset;
	}

	public void invalidateLayout() {
		this.needsLayout = true;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		// Listeners run under listenersLock, so a listener added from another thread waits until
		// dispatch ends; the handler chosen by applyDragCursor gets the drag after all listeners.
		synchronized (listenersLock) {
			for (MouseMotionListener l : motionListeners) {
				l.mouseDragged(e);
			}
		}
		if (interactionHandler != null) {
			interactionHandler.onMouseDragged(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		synchronized (listenersLock) {
			for (MouseMotionListener l : motionListeners) {
				l.mouseMoved(e);
			}
		}

	}

	/**
	 * Wheel listeners added by addListener go straight to the canvas instead of through this
	 * method.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		synchronized (listenersLock) {
			for (MouseListener l : mouseListeners) {
				l.mouseClicked(e);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		synchronized (listenersLock) {
			for (MouseListener l : mouseListeners) {
				l.mousePressed(e);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		synchronized (listenersLock) {
			for (MouseListener l : mouseListeners) {
				l.mouseReleased(e);
			}
		}

		// The drag handler sees the release after every listener.
		if (interactionHandler != null) {
			interactionHandler.onMouseReleased(e);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		synchronized (listenersLock) {
			for (MouseListener l : mouseListeners) {
				l.mouseEntered(e);
			}
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (!isAttached()) {
			return;
		}
		synchronized (listenersLock) {
			for (MouseListener l : mouseListeners) {
				l.mouseExited(e);
			}
		}

		// Leaving the band ends the drag handler's work by handing it a release built from the
		// exit event.
		if (interactionHandler != null) {
			interactionHandler.onMouseReleased(new MouseExitEvent(e));
		}
	}

	public void pause() {
		this.paused = true;
	}

	public void resume() {
		this.paused = false;
	}

	/**
	 * An object implementing several of these interfaces is registered for each one; wheel
	 * listeners go straight to the canvas and so skip the band filter.
	 */
	protected void addListener(Object listener) {
		if (listener instanceof MouseListener) {
			addClickListener((MouseListener) listener);
		}
		if (listener instanceof MouseMotionListener) {
			addMotionListener((MouseMotionListener) listener);
		}
		if (listener instanceof MouseWheelListener) {
			panel.addMouseWheelListener((MouseWheelListener) listener);
		}
	}

	protected void addMotionListener(MouseMotionListener l) {
		synchronized (listenersLock) {
			motionListeners.add(l);
		}
	}

	protected void addClickListener(MouseListener l) {
		synchronized (listenersLock) {
			mouseListeners.add(l);
		}
	}

	/**
	 * Ids start at 1 and rise by one per call; the lock stops two callers from getting the same
	 * id.
	 */
	public int nextId() {
		synchronized (idLock) {
			idCounter++;
			return idCounter;
		}
	}

	protected Color darken(Color color) {
		// Each channel has its own factor: grey (204, 204, 204) becomes (55, 70, 78), and white
		// becomes (68, 87, 97).
		return new Color(color.getRed() * 55 / 204, color.getGreen() * 70 / 204, color.getBlue() * 78 / 204);
	}

	/**
	 * Gives tooltip text and times for one indicator, looked up by index into its display values.
	 */
	public class TooltipProvider implements IndicatorContextMenuListener.LevelLookup {

		private final String algoName;
		private final Layer1ApiUserMessageModifyIndicator message;
		private final double tickSize;
		private final Supplier<Integer> showDigitsEstimate;

		public TooltipProvider(String algoName, Layer1ApiUserMessageModifyIndicator message, double tickSize, Supplier<Integer> showDigitsEstimate) {
			this.algoName = algoName;
			this.message = message;
			this.tickSize = tickSize;
			this.showDigitsEstimate = showDigitsEstimate;
		}

		@Override
		public String getLabel(int key) {
			String result = null;
			IndicatorData dataSeries = indicatorStorage.indicators.get(algoName);
			if (dataSeries != null) {
				if (dataSeries.display.isReady()) {
					if (key < dataSeries.display.values.length) {
						IndicatorDisplayLogic indicatorDisplayLogic = message.indicatorDisplayLogic;
						if (indicatorDisplayLogic != null && indicatorDisplayLogic.valuesFormatter != null) {
							result = indicatorDisplayLogic.valuesFormatter.formatTooltip(instrumentAlias,
									dataSeries.display.values[key], dataSeries.display.valueRange.min,
									dataSeries.display.valueRange.max, showDigitsEstimate.get());
						}
						if (result == null) {
							result = "" + Utils.formatByTickSize(dataSeries.display.values[key], tickSize);
						}
					}
				} else {
					// retry once the data is available
					dataSeries.display.addListener(new Runnable() {

						@Override
						public void run() {
							painter.scheduleHoverUpdate();
							dataSeries.display.removeListener(this);
						}
					});
				}
			} else {
				Log.warn("Indicator " + algoName + " not found (tooltip)");
			}
			return result;
		}

		@Override
		public long getValue(int key) {
			return getTimeForIndex(key);
		}
	}

	protected abstract long getTimeForIndex(int position);

	public boolean isHovered() {
		return hoverEvent != null;
	}

	@Override
	public void applyDragCursor(MouseHandler mouseHandler, Cursor cursor, Edge edge, int priority) {
		// The stored handler receives later drag events, and release and exit events as releases.
		this.interactionHandler = mouseHandler;
		this.cursor = cursor;
		this.cursorSource = edge;
		this.cursorPriority = priority;
	}

	// common fields
	protected long lastTime = -1;
	protected int lastIndex = -1;
	protected CrosshairApi popup;
	protected boolean visible = false;
	protected boolean hovering = false;


	protected ChartDragger dragHandler;

	private boolean enabled = true;
	/**
	 * Set from a press inside the band until the release; while set, drags and releases outside
	 * the band are still forwarded.
	 */
	private MouseEvent pressedEvent;
	/**
	 * Set while the pointer counts as inside the band; isHovered reads it.
	 */
	private MouseEvent hoverEvent;
	protected boolean changed;

	protected int leftOffset, bottomOffset, topOffset;
	protected boolean needsLayout = true;
	protected boolean needsRedraw = true;
	protected boolean paused = false;

	// add/remove listeners
	private Object listenersLock = new Object();
	private List<MouseMotionListener> motionListeners = new ArrayList<>();
	private List<MouseListener> mouseListeners = new ArrayList<>();

	// common drawing
	protected MouseHandler interactionHandler;
	protected Cursor cursor;
	protected EdgeDragHandler.Edge cursorSource;
	protected int cursorPriority;

	/**
	 * Also the lock for the indicator queue and the per-frame indicator passes.
	 */
	protected Map<String, Layer1ApiUserMessageModifyIndicator> customIndicators = new HashMap<>();
	protected Map<String, DataSeries> indicatorCaches = new ConcurrentHashMap<>(); // name -> canvas data
	protected Map<String, Integer> indicatorIndices = new ConcurrentHashMap<>(); // name_item -> index

	protected MouseDispatcher painter;
	protected BaseOverlayWindow tooltipPainter;
	protected IconApi iconLayer;

	protected final LayerIconListener imageListener;

	protected final Map<String, IndicatorContextMenuListener> tooltipProviders = new HashMap<>();

	protected Object imageLock = new Object();
	protected int imageIndex;
	protected BufferedImage image;
	protected boolean imageHidden;
	protected boolean imageReady;
	/**
	 * Passed to the indicator manager each frame.
	 */
	protected long timestamp;
	protected int fontSize = -1;
	private final Object idLock = new Object();
	private Integer idCounter = 0;

	/**
	 * Command and message pairs: "a." adds, "r." removes; processPendingIndicators drains the
	 * list.
	 */
	protected ArrayList<MutablePair<String, Layer1ApiUserMessageModifyIndicator>> pendingIndicatorActions
			= new ArrayList<>();
}
