/*
 * Draws one instrument tab: a symbol label, a close button and a thin selection line, with
 * drag-and-drop, a context menu and blinking. A mouse press records the grab point. Each drag
 * shows a half-transparent floating copy of the tab and reports the offset to drag listeners.
 * Release disposes that copy and notifies drop listeners. The active, live, attached and hasData
 * flags drive the colors: a live, attached, inactive tab blinks through a shared scheduler until
 * one of those conditions changes.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice.WindowTranslucency;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import velox.common.Utils;

public class InstrumentPanel extends JPanel {
	@FunctionalInterface
	public interface DropListener {
		void instrumentPanelDrop(InstrumentPanel source, MouseEvent event, int dx, int dy, int pressX, int pressY);
	}

	@FunctionalInterface
	public interface DragListener {
		void instrumentPanelDrag(InstrumentPanel source, MouseEvent event, int dx, int dy, int pressX, int pressY);
	}

	@FunctionalInterface
	public interface ClickListener {
		void onDoubleClick(InstrumentPanel textPanel);
	}

	public JButton closeButton = new JButton();

	protected JPopupMenu contextMenu = new JPopupMenu();
	/**
	 * Maps each name to its entry in contextMenu, so entries can be replaced or dropped by name.
	 * Both operations lock on this map.
	 */
	private Map<String, JMenuItem> menuItems = new HashMap<String, JMenuItem>();

	private final String symbol;
	private final JPanel lineLabel = new JPanel();
	private final JLabel label = new JLabel();

	/**
	 * The floating frame holding a picture of the tab while dragging. It is null between drags,
	 * which is how mouseReleased tells a drag from a plain click.
	 */
	private JFrame dragImage = null;
	/**
	 * pressX and pressY are the grab point in tab coordinates. deltaX and deltaY are subtracted
	 * from every reported offset and reset to zero on each press.
	 */
	private int pressX = 0, pressY = 0, deltaX = 0, deltaY = 0;

	private final List<DropListener> dropListeners = new ArrayList<DropListener>();
	private final List<DragListener> dragListeners = new ArrayList<DragListener>();
	private final List<ClickListener> clickListeners = new ArrayList<ClickListener>();
	private boolean hasData = false;
	private boolean active = false;
	private boolean live = false;

	/**
	 * attached tells whether the tab is in a displayable hierarchy, and lastVisible is the current
	 * blink phase. lastfuture is the running blink task, or null when none runs; it stops a second
	 * task from being scheduled.
	 */
	private boolean attached = false;
	private boolean lastVisible = false;
	private ScheduledFuture<?> lastfuture = null;

	public InstrumentPanel(InstrumentId id) {
		this.symbol = id.symbol;
		setName("instrument-panel-" + this.symbol);
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 1,
				ColorManager.getInstance().getColor("bookmap.instrument_tab_separator.color")));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 1 holds the label and takes all extra width, and column 2 holds the close button.
		// Row 1 is the selection line spanning all four columns.
		gridBagLayout.columnWidths = new int[] { 22, 0, 20, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 0 };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0 };
		setLayout(gridBagLayout);

		String fullName = id.symbol;
		// Symbols longer than 50 characters are cut to 50 plus an ellipsis, and the full text goes
		// to the tooltip. A 60-character symbol therefore shows 51 characters.
		if (fullName.length() > 50) {
			setToolTipText(fullName);
			fullName = fullName.substring(0, 50) + "\u2026";
		}

		label.setText(fullName);
		label.setEnabled(false);
		label.setForeground(ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"));
		label.setFont(BookmapUiDefaults.robotoBold);
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.insets = new Insets(8, 0, 5, 0);
		gbc_label.gridx = 1;
		gbc_label.gridy = 0;
		add(label, gbc_label);

		// The transparent background and setOpaque(false) let the tab color show around the icon.
		// The rollover icon uses the highlighted close color.
		closeButton.setBackground(new Color(0, 0, 0, 0));
		ImageIcon icon = IconLoader.loadIcon("resources/icons/buttons/close_instrument.png",
				ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"), IconLoader.IconStyle.DEFAULT,
				BuildFlags.iconColor);
		closeButton.setIcon(icon);
		closeButton.setRolloverIcon(IconLoader.loadIcon("resources/icons/buttons/close_instrument.png",
				ColorManager.getInstance().getColor("bookmap.CLOSE_INSTRUMENT_HIGHLIGHTED_COLOR"), IconLoader.IconStyle.DEFAULT,
				BuildFlags.iconColor));
		closeButton.setOpaque(false);
		Dimension closeButtonSize = new Dimension(icon.getIconWidth() + 2, icon.getIconHeight() + 2);
		closeButton.setPreferredSize(closeButtonSize);
		closeButton.setMaximumSize(closeButtonSize);
		GridBagConstraints gbc_closeButton = new GridBagConstraints();
		gbc_closeButton.insets = new Insets(2, 10, 0, 9);
		gbc_closeButton.gridx = 2;
		gbc_closeButton.gridy = 0;
		add(closeButton, gbc_closeButton);

		lineLabel.setMinimumSize(new Dimension(1, 1));
		lineLabel.setPreferredSize(new Dimension(1, 3));
		GridBagConstraints gbc_lineLabel = new GridBagConstraints();
		gbc_lineLabel.gridwidth = 4;
		gbc_lineLabel.fill = GridBagConstraints.BOTH;
		gbc_lineLabel.gridx = 0;
		gbc_lineLabel.gridy = 1;
		add(lineLabel, gbc_lineLabel);

		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (dragImage == null) {
					dragImage = createDragImageFrame();
				}
				// Screen position minus the grab point puts the ghost's top-left corner where the
				// tab would be if it followed the cursor. Grabbing at (10, 5) with the cursor at
				// screen (300, 200) places it at (290, 195).
				int dx = e.getXOnScreen() - pressX;
				int dy = e.getYOnScreen() - pressY;
				dragImage.setLocation(dx, dy);
				dragImage.setVisible(true);

				// Listeners get the offset from the press in tab coordinates. Pressing at x 10 and
				// dragging to x 70 reports dx 60.
				int dxx = e.getX() - pressX - deltaX;
				int dyy = e.getY() - pressY - deltaY;
				for (DragListener t : dragListeners) {
					t.instrumentPanelDrag(InstrumentPanel.this, e, dxx, dyy, pressX, pressY);
				}
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// Only a release that follows a drag reaches drop listeners. The ghost is disposed
				// and cleared first, so the next drag builds a fresh one.
				if (dragImage != null) {
					dragImage.setVisible(false);
					dragImage.dispose();
					dragImage = null;

					int dx = e.getX() - pressX - deltaX;
					int dy = e.getY() - pressY - deltaY;
					for (DropListener t : dropListeners) {
						t.instrumentPanelDrop(InstrumentPanel.this, e, dx, dy, pressX, pressY);
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressX = e.getX();
				pressY = e.getY();
				deltaX = 0;
				deltaY = 0;
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// A right click opens the context menu only when the tab has data. A left double
				// click goes to the click listeners instead.
				if (e.getButton() == MouseEvent.BUTTON3 && hasData) {
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
				} else if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					for (ClickListener t : clickListeners) {
						t.onDoubleClick(InstrumentPanel.this);
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Hover recoloring is skipped for the active tab, so its highlight stays, and for
				// tabs without data.
				if (hasData() && !active) {
					label.setForeground(ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"));
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (hasData() && !active) {
					label.setForeground(ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"));
				}
			}
		});
	}

	@Override
	public void addNotify() {
		super.addNotify();
		attached = true;
		startVisibilityBlinking();
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		attached = false;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Any entry already under this name is removed first, so each name maps to at most one menu
	 * entry. The new item goes to the end of the menu.
	 */
	public void putMenuItem(String name, JMenuItem item) {
		synchronized (menuItems) {
			removeMenuItem(name);
			menuItems.put(name, item);
			contextMenu.add(item);
		}
	}

	public void removeMenuItem(String name) {
		synchronized (menuItems) {
			JMenuItem item = menuItems.get(name);
			if (item != null) {
				menuItems.remove(name);
				contextMenu.remove(item);
			}
		}
	}

	/**
	 * Colors are applied at once. Blinking does not start for an active tab, and a running blink
	 * task sees the flag on its next tick and stops.
	 */
	public void setActive(boolean active) {
		this.active = active;
		applyColors(active);
		startVisibilityBlinking();
		closeButton.setToolTipText(active ? "Ctrl+W" : null);
		if (active) {
			CalloutManager.showCallout(3, this);
		}
	}

	/**
	 * true paints the label in the hover color and the line in the selected color. false restores
	 * the default label color and the background a fresh JPanel has.
	 */
	public void applyColors(boolean visisble) {
		label.setForeground(visisble ? ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color")
				: ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"));
		lineLabel.setBackground(visisble ? ColorManager.getInstance().getColor("bookmap.instrument_tab.selected.color")
				: (new JPanel()).getBackground());
	}

	private JFrame createDragImageFrame() {
		int width = this.getWidth();
		int height = this.getHeight();
		// Paints the tab at its current size into an ARGB image and shows it in an undecorated
		// frame at half opacity.
		BufferedImage dragImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		ImagePanel temp = new ImagePanel(dragImage);
		Graphics g = dragImage.getGraphics();
		this.paint(g);
		g.dispose();
		JFrame result = new JFrame();
		result.getContentPane().setLayout(new BorderLayout());
		result.getContentPane().add(temp, BorderLayout.CENTER);
		result.setUndecorated(true);
		result.pack();
		setOpacity(result, 0.5f);
		return result;
	}

	/**
	 * A screen without translucent windows (a plain X server) refuses any opacity, so there the
	 * ghost stays opaque and the drag goes on.
	 */
	private static void setOpacity(JFrame frame, float opacity) {
		if (frame.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(WindowTranslucency.TRANSLUCENT)) {
			frame.setOpacity(opacity);
		}
	}

	public void addDropListener(DropListener dropListener) {
		dropListeners.add(dropListener);
	}

	public void addDragListener(DragListener dragListener) {
		dragListeners.add(dragListener);
	}

	public void addClickListener(ClickListener clickListener) {
		clickListeners.add(clickListener);
	}

	public void setDragOpacity(boolean value) {
		setOpacity(dragImage, value ? 0.9f : 0.5f);
	}

	public void setHasData(boolean value) {
		this.hasData = value;
		label.setEnabled(hasData);
	}

	public boolean hasData() {
		return hasData;
	}

	public void setCloseVisible(boolean visible) {
		closeButton.setVisible(visible);
		revalidate();
	}

	public void setLive(boolean lastVisible) {
		this.live = lastVisible;
		startVisibilityBlinking();
	}

	private void startVisibilityBlinking() {
		Utils.checkEdt();
		// A task starts only when none is running and blinking applies. lastVisible starts at
		// false, so the first tick, which runs at once, switches to the highlighted colors.
		if (lastfuture == null && shouldBlink()) {
			lastVisible = false;
			// Every 500 ms the tick goes through Utils.runOnEdt. While blinking applies it flips
			// the phase. Otherwise it cancels itself, clears lastfuture so a later call can start
			// again, and repaints for the active state.
			lastfuture = SharedScheduledExecutor.getInstance().getScheduler().scheduleWithFixedDelay(() -> Utils.runOnEdt(() -> {
				if (shouldBlink()) {
					lastVisible = !lastVisible;
					applyColors(lastVisible);
				} else {
					if (lastfuture != null) {
						lastfuture.cancel(false);
						lastfuture = null;
					}
					applyColors(active);
				}
			}), 0, 500, TimeUnit.MILLISECONDS);
		}
	}
	
	public boolean shouldBlink() {
		return this.attached && !active && live;
	}

	@Override
	public String toString() {
		return "InstrumentPanel [symbol=" + symbol + ", hasData=" + hasData + ", active=" + active + ", attached="
				+ attached + "]";
	}

}
