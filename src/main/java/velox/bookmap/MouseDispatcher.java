/*
 * Fans chart mouse events out to modules and optional plain listeners. On each move, release,
 * enter and exit, primary modules compete: the one with the highest positive hit index becomes the
 * single active handler and gets activation callbacks. Secondary adapters see every move and only
 * add tooltips. Each handled event goes to the active handler and the matching wrapped listener.
 * Every move also schedules a background task that gathers tooltip lines and shows them through
 * the host on the Swing thread.
 */
package velox.bookmap;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

public class MouseDispatcher extends MouseAdapter {

	private final DispatchHost host;
	private final Supplier<Boolean> enabledSupplier;
	private MouseListener mouseListener;
	private MouseMotionListener motionListener;
	private MouseWheelListener wheelListener;
	/**
	 * Guards both handler lists, lastMouseEvent and the choice of activeHandler; handler calls
	 * made inside it run while holding it.
	 */
	private Object lock = new Object();
	private List<ChartMouseModule> primaryHandlers = new ArrayList<>();
	private List<TooltipMouseAdapter> secondaryHandlers = new ArrayList<>();
	private MouseEvent lastMouseEvent;
	private ChartMouseModule activeHandler = null;
	/**
	 * A single worker thread, so tooltip tasks run one at a time in the order they were scheduled.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Abstraction for source determination, menu display and menu item handling.
	 */
	public interface DispatchHost {

		boolean accepts(MouseEvent e);

		void showMenu(Point p, List<String> tooltip, Consumer<BottomInfoText> menuActionHandler);

		void handleMenuChoice(BottomInfoText tooltip);

	}

	/**
	 * listener may implement any mix of the three listener interfaces; each one it lacks stays
	 * null and is skipped.
	 */
	public MouseDispatcher(DispatchHost host, Object listener, Supplier<Boolean> processEvents) {
		this.host = host;
		this.enabledSupplier = processEvents;
		if (listener instanceof MouseListener) mouseListener = (MouseListener)listener;
		if (listener instanceof MouseMotionListener) motionListener = (MouseMotionListener)listener;
		if (listener instanceof MouseWheelListener) wheelListener = (MouseWheelListener)listener;

		Log.info("Mouse listeners for drag and click handler init: " + (mouseListener != null) + ", " + (motionListener != null) + ", " + (wheelListener != null));
	}

	public void addHandlers(List<? extends TooltipMouseAdapter> handlers) {
		handlers.forEach(this::addToList);
	}

	public void addHandler(TooltipMouseAdapter handler) {
		addToList(handler);
	}

	public void removeHandler(TooltipMouseAdapter handler) {
		if (handler != null) {
			removeFromList(handler);
		}
	}

	private void addToList(TooltipMouseAdapter handler) {
		synchronized (lock) {
			listFor(handler).add(handler);
		}
	}

	private void removeFromList(TooltipMouseAdapter handler) {
		synchronized (lock) {
			listFor(handler).remove(handler);

			// Removing the active handler deactivates it at once, so it gets no further events.
			if (activeHandler != null && handler.equals(activeHandler)) {
				activeHandler.onDeactivated();
				activeHandler = null;
			}
		}
	}

	/**
	 * ChartMouseModule instances compete for activation; any other adapter only supplies tooltips.
	 */
	private List listFor(TooltipMouseAdapter handler) {
		return handler instanceof ChartMouseModule ? primaryHandlers : secondaryHandlers;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// When disabled, events reach neither the modules nor the wrapped listener.
		if (!enabledSupplier.get()) {
			return;
		}
		if (activeHandler != null) {
			activeHandler.mouseClicked(e);
		}

		if (mouseListener != null) {
			mouseListener.mouseClicked(e);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}
		if (activeHandler != null) {
			activeHandler.mousePressed(e);
		}

		if (mouseListener != null) {
			mouseListener.mousePressed(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}

		if (activeHandler != null) {
			activeHandler.mouseReleased(e);
		}

		if (mouseListener != null) {
			mouseListener.mouseReleased(e);
		}

		// Drags never reselect, so the handler chosen before the press keeps the whole gesture;
		// selection resumes only after the release.
		updateActiveHandler(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}
		// Selected before forwarding, so the handler for the entry or exit point is the one that
		// gets the event.
		updateActiveHandler(e);
		if (activeHandler != null) {
			activeHandler.mouseEntered(e);
		}

		if (mouseListener != null) {
			mouseListener.mouseEntered(e);
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}
		updateActiveHandler(e);
		if (activeHandler != null) {
			activeHandler.mouseExited(e);
		}

		if (mouseListener != null) {
			mouseListener.mouseExited(e);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}
		if (activeHandler != null) {
			activeHandler.mouseWheelMoved(e);
		}

		if (wheelListener != null) {
			wheelListener.mouseWheelMoved(e);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}
		synchronized (lock) {
			lastMouseEvent = e;
		}

		if (activeHandler != null) {
			activeHandler.mouseDragged(e);
		}

		if (motionListener != null) {
			motionListener.mouseDragged(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (!enabledSupplier.get()) {
			return;
		}
		if (motionListener != null) {
			motionListener.mouseMoved(e);
		}

		synchronized (lock) {
			lastMouseEvent = e;

			for (TooltipMouseAdapter handler : secondaryHandlers) {
				handler.mouseMoved(e);
			}

			// the primary handler with the highest hit index becomes active
			updateActiveHandler(e);
		}

		if (activeHandler != null) {
			activeHandler.mouseMoved(e);
		}

		// Every processed move schedules a tooltip refresh for the new position.
		scheduleHoverUpdate();

		super.mouseMoved(e);
	}

	/**
	 * Starts from 0, so a module needs a positive hit index, and on a tie the earlier added one
	 * wins; e.g. hits 2 and 101 select the 101 module. Outside the host's scope every module is
	 * asked, inside it only tooltip-enabled ones are. Callbacks fire only on a change,
	 * deactivating the old handler before activating the new.
	 */
	private void updateActiveHandler(MouseEvent e) {
		synchronized (lock) {

			ChartMouseModule selected = null;
			boolean inScope = host.accepts(e);

			int selectedHitIndex = 0;

			for (ChartMouseModule module : primaryHandlers) {
				if (!inScope || module.isTooltipEnabled()) {
					int hitIndex = module.getHitIndex(e);
					if (hitIndex > selectedHitIndex) {
						selectedHitIndex = hitIndex;
						selected = module;
					}
				}
			}

			if (activeHandler != selected) {
				if (activeHandler != null) {
					activeHandler.onDeactivated();
				}
				if (selected != null) {
					selected.onActivated();
				}
			}

			activeHandler = selected;

		}

	}

	/**
	 * Snapshots the active handler, secondary handlers and last event on the caller's thread. On
	 * the worker it gathers each non-null tooltip, sorts them and flattens their lines, then calls
	 * showMenu on the Swing thread, passing null when there are no lines.
	 */
	public void scheduleHoverUpdate() {
		// only do this if a mouse event was received before
		if (lastMouseEvent == null) {
			return;
		}

		if (!enabledSupplier.get()) {
			return;
		}

		List<TooltipMouseAdapter> shared = new ArrayList<>();
		// Read outside the lock, so the task uses whichever handler was active when it was
		// scheduled.
		ChartMouseModule active = activeHandler;
		MouseEvent event;

		synchronized (lock) {
			shared.addAll(secondaryHandlers);
			event = lastMouseEvent;
		}

		executor.execute(() -> {
			List<TooltipData> data = new ArrayList<>();

			for (TooltipMouseAdapter h : shared) {
				// The event captured when the task was scheduled is used throughout, so the
				// tooltips match the point where they are shown.
				synchronized (lock) {
					h.mouseMoved(event);
				}
				TooltipData d = h.getTooltip(event);
				if (d != null) {
					data.add(d);
				}
			}

			if (active != null) {
				TooltipData d = active.getTooltip(event);
				if (d != null) {
					data.add(d);
				}
			}

			List<String> out = new ArrayList<>();
			if (!data.isEmpty()) {
				// Ascending priority, so lower values come first; e.g. priorities 3 and 1 put the
				// lines of the priority 1 tooltip on top.
				data.sort(new Comparator<TooltipData>() {

					@Override
					public int compare(TooltipData c1, TooltipData c2) {
						return comparePriority(c1, c2);
					}

					public int comparePriority(TooltipData c1, TooltipData c2) {
						return new Integer(c1.getPriority()).compareTo(new Integer(c2.getPriority()));
					}
				});

				for (TooltipData tooltip : data) {
					out.addAll(tooltip.getLines());
				}
			}

			SwingUtilities.invokeLater(() -> {
				host.showMenu(new Point(event.getPoint()), out.isEmpty() ? null : out, host::handleMenuChoice);
			});

		});

	}

	/**
	 * Modifier key changes go only to the active handler, which can then refresh its cursor
	 * without a mouse move.
	 */
	public void applyKeyModifiers(KeyEvent e) {
		if (activeHandler != null) {
			boolean alt = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0;
			boolean shift = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
			boolean ctrl = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;

			activeHandler.onModifiersChanged(alt, shift, ctrl);
		}
	}

}
