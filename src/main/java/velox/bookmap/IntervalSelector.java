/*
 * Lets the user drag across the chart to pick a time range and then opens an event list for it.
 * Mouse handlers set the start and end times from the cursor. While the mouse is dragged, a
 * one-thread executor counts the events in the range, and getOverlays reads that count to draw two
 * time markers and a label. Releasing the mouse deactivates the tool, clamps the range to the
 * current time and opens the list. The list's loader merges events from one or more sources,
 * sorted by time.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import velox.api.layer1.datastructure.events.Event;

public class IntervalSelector {

	/**
	 * There is only one worker thread, so counting tasks run one at a time, and a queued task can
	 * be removed before it starts.
	 */
	private final ThreadPoolExecutor executor;
	private final BookMapChart chartContext;

	private final DrawingStyle settings;
	private JToggleButton toggleButton;
	boolean active = false;
	private boolean selecting = false;
	private boolean dragging = false;
	private long startTime;
	private long endTime;

	private double priceLevel;
	/**
	 * -1 means no count yet and -2 means the range is too wide to count. The field is volatile
	 * because the worker writes it while overlay drawing reads it.
	 */
	private volatile long eventCount = -1;
	private Runnable countTask;

	boolean pausedByTool = false;

	public IntervalSelector(BookMapChart chartContext) {
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		this.chartContext = chartContext;

		settings = new DrawingStyle();
		settings.lineColor = Color.RED;
		settings.lineStyle = DrawingStyle.LineStyle.DOT;
		settings.width = 3;
	}

	public void setActive(boolean active) {
		// Only a real change updates the toggle button, later on the Swing thread, so
		// setToggleButton must have been called by then. Turning the tool off also detaches the
		// chart, but only if this tool attached it.
		boolean fire = active != this.active;
		this.active = active;
		if (fire) {
			SwingUtilities.invokeLater(() -> toggleButton.setSelected(active));
			if (!active) {
				if (pausedByTool) {
					chartContext.setChartAttached(false);
					pausedByTool = false;
				}
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	public void enableSelection() {
		selecting = true;
	}

	public void disableSelection() {
		selecting = false;
		dragging = false;
	}

	public void onMousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			// Start and end begin at the same time, so a click without a drag yields an empty
			// range.
			endTime = chartContext.getTimeAtX(e.getX(), false);
			startTime = endTime;
			dragging = true;
			eventCount = -1;
			// In fixed mode the chart's drag handler is held off while the interval is dragged,
			// unless it already is. pausedByTool records this so setActive(false) can release it.
			if (chartContext.isTimeFixed()) {
				if (!chartContext.isChartAttached()) {
					chartContext.setChartAttached(true);
					pausedByTool = true;
				}
			}
		} else {
			// Any other mouse button cancels the tool.
			setActive(false);
		}
	}

	public void onMouseReleased(MouseEvent e) {
		if (dragging) {
			dragging = false;
			setActive(false);
			// The drag may run right to left, so the two times are put in order before the dialog
			// opens.
			long startTime = Math.min(this.startTime, this.endTime);
			long endTime = Math.max(this.startTime, this.endTime);
			showIntervalDialog(startTime, endTime);
		}
	}

	private void showIntervalDialog(long startTime, long endTime) {
		if (startTime > endTime) {
			throw new IllegalArgumentException("t0 > t1");
		}

		JFrame frame = chartContext.getFrame();
		long currentTime = chartContext.getCurrentTime();
		// With current time 100, a range of 50..150 becomes 50..100 and opens the list. A range of
		// 120..150 becomes 100..100 and shows the message. A click at 70 gives 70..70 and does
		// nothing.
		startTime = Math.min(startTime, currentTime);
		endTime = Math.min(endTime, currentTime);

		if (startTime == endTime && endTime == currentTime) {
			JOptionPane.showMessageDialog(frame, "Selected interval is ahead of current time.\nNo events to display.", "Invalid interval", JOptionPane.INFORMATION_MESSAGE);
		} else if (startTime != endTime) {
			new EventsListFrame(frame, startTime, endTime, chartContext.getSymbol(), (from, to, all) -> loadEvents(from, to, currentTime, all), this::getParameter).setVisible(true);
		}
	}

	private double getParameter(String alias) {
		return chartContext.getProvider().getInstrument(alias).tickSize;
	}

	private List<AliasedEvent> loadEvents(long startTime, long endTime, long currentTime, boolean loadAll) {
		List<String> sources = new ArrayList<>();
		// The null source is always queried, and loadAll adds every instrument the provider lists.
		// The results are gathered in parallel, then sorted by event time into one list.
		sources.add(null);
		if (loadAll) {
			sources.addAll(chartContext.getProvider().getInstruments());
		}
		BookMapRecorder tableSettings = chartContext.getTimeSource();
		return sources.stream().parallel().flatMap(source -> streamEvents(startTime, endTime, currentTime, tableSettings, source))
				.sorted((first, second) -> Long.compare(first.event.time, second.event.time))
				.collect(Collectors.toList());
	}

	private Stream<AliasedEvent> streamEvents(long startTime, long endTime, long currentTime, BookMapRecorder tableSettings, String source) {
		List<Event> trade = tableSettings.getEvents(source, startTime, endTime, currentTime, new DataRequest(source, true, DataRequest.RequestType.DATA));
		List<Event> bid = Collections.emptyList();
		List<Event> aomSell = Collections.emptyList();
		List<Event> aomBuy = Collections.emptyList();
		// A non-null source gets four requests: DATA and ORDER, each with true and with false. The
		// null source gets only the first.
		if (source != null) {
			bid = tableSettings.getEvents(source, startTime, endTime, currentTime, new DataRequest(source, false, DataRequest.RequestType.DATA));
			aomSell = tableSettings.getEvents(source, startTime, endTime, currentTime, new DataRequest(source, true, DataRequest.RequestType.ORDER));
			aomBuy = tableSettings.getEvents(source, startTime, endTime, currentTime, new DataRequest(source, false, DataRequest.RequestType.ORDER));
		}

		return Stream.of(trade.stream(), bid.stream(), aomSell.stream(), aomBuy.stream())
				.reduce(Stream::concat)
				.orElseThrow(() -> new RuntimeException("failed to concatenate streams"))
				.map(event -> new AliasedEvent(source, event));
	}

	public void onMouseMoved(MouseEvent e) {
		endTime = chartContext.getTimeAtX(e.getX(), false);
	}

	public void onMouseDragged(MouseEvent e) {
		if (dragging) {
			endTime = chartContext.getTimeAtX(e.getX(), false);
			// The label's price sits 5 pixels above the cursor.
			priceLevel = chartContext.getPriceAtY(e.getY() - 5);
			long startTime = Math.min(this.startTime, this.endTime);
			long endTime = Math.max(this.startTime, this.endTime);
			// Drops the previous count task if it is still queued; a task that is already running
			// is not stopped.
			if (countTask != null) {
				executor.remove(countTask);
			}
			eventCount = -1;
			// The task uses the ordered local times. A range wider than
			// EventsListFrame.CHUNK_NANOS gets -2 without counting; any other range is counted up
			// to the current time.
			countTask = () -> {
				eventCount = -1;
				if (endTime - startTime > EventsListFrame.CHUNK_NANOS) {
					eventCount = -2;
				} else {
					eventCount = EventsListFrame.eventsStream((from, to, all) -> loadEvents(from, to, chartContext.getCurrentTime(), all), event -> true, time -> 1.0, startTime, Math.min(endTime, chartContext.getCurrentTime())).count();
				}
			};
			executor.execute(countTask);
		}
	}

	public void setToggleButton(JToggleButton toggleButton) {
		this.toggleButton = toggleButton;
	}

	public Collection<? extends ItemSource> getOverlays() {
		if (selecting) {
			List<ItemSource> overlays = new ArrayList<>(2);
			// The end marker follows the cursor whenever selecting is on. While dragging, a start
			// marker is added too, plus a label unless the count is still -1.
			overlays.add(new LinearItem(endTime, settings));
			if (dragging) {
				overlays.add(new LinearItem(startTime, settings));
				String timeDelta = "(" + EventsListFrame.formatDuration(startTime, endTime) + ")";
				if (eventCount == -2) {
					overlays.add(new TextAnnotation(endTime, priceLevel, "Interval too large, events will be shown when mouse is released " + timeDelta, -1, settings));
				} else if (eventCount != -1) {
					overlays.add(new TextAnnotation(endTime, priceLevel, eventCount + " events selected " + timeDelta, -1, settings));
				}
			}
			return overlays;
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Stops the worker thread when this object is finalized.
		executor.shutdown();
	}

}
