/*
 * Keeps the instrument tab bar and each instrument's chart window in step, deciding whether a
 * chart is shown in the shared main window or in its own detached frame. The shared state is
 * tabPanels (every known tab, in insertion order), currentTab (the chart in the main window),
 * detachedTabs (charts in their own frames), openedTabs (charts to restore when data returns) and
 * per-symbol notification counts. addInstrumentTab creates and wires a tab; setTabOpen, openTab,
 * hideTab and removeTab then move charts between places. Each placement change goes through
 * updateTabPlacement, which keeps currentTab, detachedTabs and tab bar membership consistent, and
 * openFallbackTab then picks a replacement chart for an empty main window. The extraActions and
 * indicators maps are guarded by their own locks; the other fields are not locked.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.Layer1ApiStrategyMessageSymboled;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyActionToAllInstruments;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.Location;
import velox.config.beans.Size;
import velox.config.beans.Subscription;
import velox.config.beans.WindowPosition;

/**
 * Controls the state of instrument tabs and their chart windows.
 * It adds and removes tabs and updates notification flags.
 */
public class InstrumentTabManager implements TabPopupMenu.MenuActionListener, InstrumentPanel.ClickListener,
		InstrumentPanel.DragListener, InstrumentPanel.DropListener {
	
	/**
	 * Callbacks to the owner: closing from the close button or Ctrl+W, and showing every tab, are
	 * requested through setTabOpen here rather than changed directly, so the owner decides the
	 * final state.
	 */
	public interface TabEventHandler {

		public void setTabOpen(String tabName, boolean isOpen);

		public void openNewTab();

		public void sendStrategyMessage(Layer1ApiStrategyMessageSymboled message);
	}

	/**
	 * Tabs being monitored by system and visible in main window
	 */
	private final Map<String, InstrumentPanel> tabPanels = new LinkedHashMap<>(); 

	/**
	 * Data notification counters per instrument.
	 */
	private final ReferenceCounter<String> activeNotifications = new ReferenceCounter<String>();

	/**
	 * Market data for those instruments is being displayed in dedicated window
	 */
	private final Set<String> detachedTabs = new HashSet<String>();

	/**
	 * Name of the currently selected tab with market data (which is in main window). Null if none.
	 */
	private String currentTab = null;

	/**
	 * Symbols whose charts were opened through openTab. unregisterTab removes them, but
	 * setTabOpen(false) and removeTab add a detached symbol back, so that setTabOpen(true) later
	 * reopens its chart instead of falling back.
	 */
	private final HashSet<String> openedTabs = new HashSet<String>();
	
	/**
	 * Position in the tab bar of the chart that last left the main window; openFallbackTab opens
	 * the tab nearest this index.
	 */
	private int lastMainWindowIndex = 0;
	
	private final TabBarPanel tabBar;
	
	private final WindowContentPanel mainWindow;
	private final BookmapApi platformRegistry;

	private final TabEventHandler eventHandler;

	/**
	 * Together with BuildFlags.noAutoOpen, decides whether openFallbackTab may open a chart on its
	 * own.
	 */
	private boolean autoOpenEnabled = true;
	
	/**
	 * Controls whether the close buttons on the tabs are shown.
	 */
	private boolean panelsEnabled = true;
	
	private boolean connected = false;
	private boolean replaying = false;
	private final MainPanel settingsStore;
	private final AlertModule chartContext;
	/**
	 * Wanted tab order; applySubscriptions uses it each time a tab is added.
	 */
	private List<Subscription> subscriptions;
	
	public InstrumentTabManager(MainPanel settingsStore, TabBarPanel tabBar, WindowContentPanel mainWindow,
			BookmapApi platformRegistry, TabEventHandler eventHandler, AlertModule chartContext) {
		
		this.settingsStore = settingsStore;
		this.tabBar = tabBar;
		this.mainWindow = mainWindow;
		this.platformRegistry = platformRegistry;
		this.eventHandler = eventHandler;
		this.chartContext = chartContext;
		
		
		registerHotkeys();
		
		updateStatusMessage();
	}

	/**
	 * The branches are tested in order and the first match wins, so "no connections" takes
	 * priority over "connecting", and so on; the tooltip is built only when the registry is a
	 * MultiplatformLiveChart.
	 */
	public void updateStatusMessage() {
		Utils.checkEdt();
		
		String connectionsTooltip;
		if (platformRegistry instanceof MultiplatformLiveChart) {
			java.util.SortedMap<velox.api.layer1.data.ProviderType, MultiplatformLiveChart.ProviderStatus> connectionStatuses = ((MultiplatformLiveChart) platformRegistry).getConnectionStatuses();
			connectionsTooltip = MultiplatformLiveChart.ConnectionTooltips.buildTooltip(connectionStatuses, false);
		} else {
			connectionsTooltip = null;
		}
		
		if ((platformRegistry instanceof MultiplatformLiveChart) && (((MultiplatformLiveChart)platformRegistry).hasNoConnections())) {

			mainWindow.setInstrumentText("<html>Not connected to any platform.<br/>"
					+ "Please configure and select a platform you want to connect to from \"Connections\" menu.<br/><html>",
					false, platformRegistry.getAccountName(), null);

		} else if (VersionInfo.enabled && !connected) {
			mainWindow.setInstrumentText("Connecting to platform...", true, platformRegistry.getAccountName(),
					connectionsTooltip);

		} else if (!tabBar.hasTabs() && !detachedTabs.isEmpty()) {
			mainWindow.setInstrumentText(
					"All instruments are detached from the main window. You can close an instrument window and it will be reattached.",
					false, platformRegistry.getAccountName(), connectionsTooltip);
			
		} else if (VersionInfo.enabled && tabBar.hasTabs() && !tabBar.hasNamedTab()) {
			mainWindow.setInstrumentText("Waiting for data to arrive...", true, platformRegistry.getAccountName(),
					connectionsTooltip);
			
		} else if (!VersionInfo.enabled && replaying) {
			mainWindow.setInstrumentText("<html>Replaying file - no active instruments yet.<br/>You might want to use fast-forward.</html>",
					false, platformRegistry.getAccountName(), connectionsTooltip);
		
		} else if (!VersionInfo.enabled && !replaying) {
			mainWindow.setInstrumentText("Please select a file to replay.", false, platformRegistry.getAccountName(),
					connectionsTooltip);
			
		} else {
			mainWindow.setInstrumentText("No instrument is selected. Please subscribe to one", false, platformRegistry.getAccountName(),
					connectionsTooltip);
		}
	}

	private void registerHotkeys() {
		Utils.checkEdt();
		tabBar.getNewTabButton().addActionListener(l -> eventHandler.openNewTab());
		tabBar.getMenu().addListener(this);
		
		// Cycles to the next tab. When the selected tab's index equals the bar's tab count - 1,
		// iToSelect stays 0, so the selection wraps to the first tab.
		HotkeyManager.register("INSTRUMENTS_NEXT", mainWindow, new KeyBinding(HotkeyManager.keyTab, (c, key) -> {
			// With zero or one tab, the hotkey does nothing.
			if (tabBar.getTabs().size() > 1) {
				int i = 0, iToSelect = 0;
				for (InstrumentPanel p : tabBar.getTabs()) {
					if (p == tabBar.getSelectedTab()) {
						if (i != tabBar.getTabs().size() - 1) {
							// For any tab other than the last, the next index is chosen: if B is
							// selected at index 1 of [A, B, C], iToSelect becomes 2 and C opens.
							iToSelect = ++i;
						}
						openTab(tabBar.getTabs().get(iToSelect).getSymbol(), true, null);
						break;
					}
					i++;
				}	
			}	
		}));
		
		// Closes the selected tab only if it has data and the build label is not "replay"; the
		// close request goes to the event handler.
		HotkeyManager.register("INSTRUMENTS_CLOSE", mainWindow, new KeyBinding(HotkeyManager.keyCtrlW, (c, key) -> {
			InstrumentPanel toRemove = tabBar.getSelectedTab();
			if (toRemove != null && getTabCount() > 0 && !VersionInfo.buildLabel.equals("replay") && toRemove.hasData()) {
					eventHandler.setTabOpen(toRemove.getSymbol(), false);
			}
		}));
	}
	
	/**
	 * Acts only on an actual change, so repeated calls with the same value do not refresh the
	 * status text.
	 */
	public void setReplaying(boolean replaying) {
		if (this.replaying != replaying) {
			Utils.checkEdt();
			this.replaying = replaying;
			updateStatusMessage();
		}
	}
	
	/**
	 * Unlike setReplaying, this always refreshes, and it shows the new-tab button only while
	 * connected.
	 */
	public void setConnected(boolean connected) {

		Utils.checkEdt();

		tabBar.setNewTabVisible(connected);
		this.connected = connected;
		updateStatusMessage();
	}
	
	/**
	 * Strategy actions keyed by name, and indicators keyed by full name; they are applied to tabs
	 * and chart windows created later.
	 */
	private Map<String, Layer1ApiUserMessageModifyActionToAllInstruments> extraActions = new HashMap<>();
	private Map<String, Layer1ApiUserMessageModifyIndicator> indicators = new HashMap<>();

	/**
	 * Adds a menu item for each registered action to a new tab; addActionMenuItem also adds one to
	 * the tab's chart window, if it has one.
	 */
	public void addExtraActions(InstrumentPanel tab) {

		synchronized (extraActions) {
			for (Map.Entry<String, Layer1ApiUserMessageModifyActionToAllInstruments> en : extraActions.entrySet()) {
				addActionMenuItem(en.getValue(), tab);
			}
		}

	}
	
	/**
	 * Adds only the chart window items; openTab uses this once a window exists for a tab whose tab
	 * menu already has its items.
	 */
	public void addExtraActionsToWindow(InstrumentPanel tab) {
		synchronized (extraActions) {
			for (Map.Entry<String, Layer1ApiUserMessageModifyActionToAllInstruments> en : extraActions.entrySet()) {
				addActionMenuItemToWindow(en.getValue(), tab);
			}
		}
	}

	public void applyActionChange(Layer1ApiUserMessageModifyActionToAllInstruments message) {
		if (message.isAdd) {
			addExtraAction(message);
		} else {
			removeExtraAction(message);
		}
	}

	/**
	 * A name that is already registered is ignored, with a log entry; otherwise every existing tab
	 * gets the item before the name is recorded.
	 */
	private void addExtraAction(Layer1ApiUserMessageModifyActionToAllInstruments newAction) {

		
		synchronized (extraActions) {
			if (extraActions.containsKey(newAction.name)) {
				Log.info("Strategy action " + newAction.name + " is already in extra actions list");
				return;
			}
		}
		
		for (Map.Entry<String, InstrumentPanel> e : tabPanels.entrySet()) {
			addActionMenuItem(newAction, e.getValue());
		}

		synchronized (extraActions) {
			extraActions.put(newAction.name, newAction);
		}
	}
	
	/**
	 * An unknown name is ignored, with a log entry; otherwise the item is taken off every tab and
	 * window before the name is dropped.
	 */
	private void removeExtraAction(Layer1ApiUserMessageModifyActionToAllInstruments newAction) {

		synchronized (extraActions) {
			if (!extraActions.containsKey(newAction.name)) {
				Log.info("Strategy action " + newAction.name + " was not in extra actions list");
				return;
			}
		}

		for (Map.Entry<String, InstrumentPanel> e : tabPanels.entrySet()) {
			removeActionMenuItem(newAction, e.getValue());
		}

		synchronized (extraActions) {
			extraActions.remove(newAction.name);
		}
	}

	/**
	 * Each click sends the action's message for the tab's symbol. The tab menu and the window menu
	 * get separate JMenuItem instances, since a Swing component can have only one parent.
	 */
	private void addActionMenuItem(Layer1ApiUserMessageModifyActionToAllInstruments action, InstrumentPanel tab) {
		JMenuItem item = new JMenuItem(action.name);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				eventHandler.sendStrategyMessage(action.getActionPerformedMessage(tab.getSymbol()));
			}
		});
		tab.putMenuItem(action.name, item);
		
		addActionMenuItemToWindow(action, tab);
	}

	private void addActionMenuItemToWindow(Layer1ApiUserMessageModifyActionToAllInstruments action, InstrumentPanel tab) {
		JMenuItem item = new JMenuItem(action.name);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				eventHandler.sendStrategyMessage(action.getActionPerformedMessage(tab.getSymbol()));
			}
		});
		
		// If the tab has no chart window yet, only the tab menu gets the item.
		ChartPanel dd = getWindowFor(tab);
		if (dd != null) {
			dd.getTradePanel().addMenuItem(action.name, item);
		}
	}
	
	private void removeActionMenuItem(Layer1ApiUserMessageModifyActionToAllInstruments newAction, InstrumentPanel tab) {
		tab.removeMenuItem(newAction.name);
		
		ChartPanel dd = getWindowFor(tab);
		if (dd != null) {
			dd.getTradePanel().removeMenuItem(newAction.name);
		}
	}

	/**
	 * Returns null when the registry has no tracker for the symbol, or when the tracker has no
	 * chart attached.
	 */
	public ChartPanel getWindowFor(InstrumentPanel panel) {
		InstrumentTracker l = platformRegistry.getInstrument(panel.getSymbol());
		return l == null ? null : l.getListener();
	}
	
	public JFrame getFrameFor(InstrumentPanel panel) {
		ChartPanel c = getWindowFor(panel);
		return c == null ? null : c.getFrame();
	}

	/**
	 * Adds a tab for a newly added instrument.
	 * @param instrumentId - instrument of the new tab
	 * 
	 */
	public void addInstrumentTab(InstrumentId instrumentId) {
			
		Utils.checkEdt();
		
		// The panel is registered under its symbol before the extra actions are added, so actions
		// registered later through addExtraAction also reach it.
		InstrumentPanel panel = new InstrumentPanel(instrumentId);
		panel.addDropListener(this);
		panel.addDragListener(this);
		panel.addClickListener(this);
		String symbol = instrumentId.symbol;
		tabPanels.put(symbol, panel);
		
		addExtraActions(panel);
		
		JMenuItem openInNewWindowMenuItem = new JMenuItem("Open in a new window");
		openInNewWindowMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closePanel(panel);
			}
		});
		panel.putMenuItem("Open in a new window", openInNewWindowMenuItem);
		
		// The panel starts disabled.
		panel.setEnabled(false);
		
		panel.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				// Only a left click on a tab that has data opens its chart, in the main window.
				if (e.getButton() == MouseEvent.BUTTON1 && panel.hasData()) {
					PerformanceTimer.start(PerformanceTimer.timer);
					openTab(symbol, true, null);
				}
			}
		});

		panel.closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				eventHandler.setTabOpen(symbol, false);
			}
		});
		panel.setCloseVisible(panelsEnabled);
		
		tabBar.addTab(panel);
		
		tabBar.getMenu().addItem(symbol);
		
		// Notification counts must start at zero for a new tab; removeTab resets them, so a count
		// left over for this symbol is treated as an error.
		if (activeNotifications.isActive(symbol)) {
			throw new RuntimeException("Notification already marked as active by the time tab is opened");
		}
		
		// The range listener counts overlapping notifications. onLower increments the count and
		// onUpper decrements it, and only the 0→1 and 1→0 changes alter the UI: for counts 1, 2,
		// 1, 0, the panel goes live at the first and idle at the last. A chart in the main window,
		// or with no frame, updates main window flashing; a detached frame flashes by itself.
		platformRegistry.setContext(new SubscriptionRequest(symbol, true, new IntRangeListener() {
			@Override
			public void onLower(int sign) {
				Utils.runNowOrWait(() -> {
					Log.debug("Note notification for " + symbol + " started");
					if (activeNotifications.increment(symbol) == 1) {
						panel.setLive(true);

						JFrame frame = getFrameFor(panel);
						if (frame == mainWindow.getFrame() || frame == null) {
							updateMainWindowVisibility();
						} else {
							WindowFlasher.startFlashingWindow(frame);
						}
					}
				});
				
			}

			@Override
			public void onUpper(int sign) {
				Log.debug("Note notification for " + symbol + " finished");
				Utils.runNowOrWait(() -> {
					if (activeNotifications.decrement(symbol) == 0) {
						panel.setLive(false);

						JFrame frame = getFrameFor(panel);
						if (frame == mainWindow.getFrame() || frame == null) {
							updateMainWindowVisibility();
						} else {
							WindowFlasher.stopFlashingWindow(frame);
						}
					}
				});
				
			}
		}));
		
		updateStatusMessage();
		
		// Opens a chart for the new tab if the main window has none with data, and then reorders
		// the tabs to match the saved subscriptions.
		openFallbackTab();
		
		applySubscriptions();
	}
	
	/**
	 * Finds a tab to open in the main window when the current tab is missing or has no data.
	 * Clears the main window if the tab bar has no tabs; otherwise opens the tab nearest to the
	 * last main window index if auto-open is enabled.
	 */
	private void openFallbackTab() {

		Utils.checkEdt();

		InstrumentPanel panel = currentTab == null ? null : tabPanels.get(currentTab);

		// We don't open a new tab if one is already selected and it has data
		if (panel == null || !panel.hasData()) {
			
			// Tab name otherwise (null if tabs container has none)
			String nearestTab = tabBar.nearestTabName(lastMainWindowIndex);
			
			// With no tabs left, the main window's chart and title are cleared.
			if (nearestTab == null) {
				mainWindow.setCenterPanel(null);
				mainWindow.setTitle((String)null);
			} else if (autoOpenEnabled && !BuildFlags.noAutoOpen) {
				openTab(nearestTab, true, null);
				
			} 
		}
	}

	public void removeTab(String symbol, boolean isPlatformOpen) {
		
		Utils.checkEdt();

		// The detached state is read first, because unregisterTab clears it; a detached tab that
		// the platform still has open is kept in openedTabs.
		boolean wasOpen = detachedTabs.contains(symbol);
		unregisterTab(symbol, false);
		if (wasOpen && isPlatformOpen) {
			openedTabs.add(symbol);
		}
		
		InstrumentPanel panel = tabPanels.remove(symbol);
		if (panel != null) {
			tabBar.removeTab(panel);
			// The notification count is reset so that a later addInstrumentTab for the same symbol
			// passes its zero-count check.
			activeNotifications.reset(symbol);
			tabBar.getMenu().removeItem(symbol);
			
			platformRegistry.setContext(new SubscriptionRequest(symbol, true));
			
			updateStatusMessage();
			
			openFallbackTab();
		}

	}

	@Override
	public void instrumentPanelDrag(InstrumentPanel panel, MouseEvent e, int lastX, int lastY, int deltaX, int deltaY) {
		Utils.checkEdt();
		
		// The tab turns translucent while the pointer is far enough from the tab bar to count as
		// detaching.
		panel.setDragOpacity(isOutsideBounds(panel, e, deltaX, deltaY));
		
	}

	@Override
	public void instrumentPanelDrop(InstrumentPanel panel, MouseEvent e, int lastX, int lastY, int deltaX, int deltaY) {
		
		Utils.checkEdt();
		
		boolean isOutsideBounds = isOutsideBounds(panel, e, deltaX, deltaY);
		
		// A drop outside the bar detaches a tab that has data into a new frame at the drop point,
		// using the main window's size and maximized state.
		if (isOutsideBounds && panel.hasData()) {
			Point screenPoint = e.getLocationOnScreen();
			Insets insets = mainWindow.getInsets();
			// Offsets the frame from the pointer: with insets top 30 and left 8, the point moves
			// up 15 and left 58.
			screenPoint.y -= insets.top / 2;
			screenPoint.x -= insets.left + 50;
			
			openTab(panel.getSymbol(), false, screenPoint, new Size(mainWindow.getSize()), mainWindow.isMaximized(), null);
		}

	}

	@Override
	public void onDoubleClick(InstrumentPanel panel) {
		closePanel(panel);
	}

	private void closePanel(InstrumentPanel panel) {
		if (panel != null && panel.hasData()) {
			openTab(panel.getSymbol(), false, null);
		}
	}
	
	/**
	 * Converts the pointer to tab bar coordinates and subtracts the drag offset to get the panel's
	 * origin. The panel counts as outside when it is more than one panel height above or below, or
	 * past the bar's free width horizontally: with a height of 24, y = 30 is outside.
	 */
	private boolean isOutsideBounds(InstrumentPanel panel, MouseEvent e, int deltaX, int deltaY) {
		Point screenPoint = e.getLocationOnScreen();
		SwingUtilities.convertPointFromScreen(screenPoint, tabBar);
		screenPoint.x -= deltaX;
		screenPoint.y -= deltaY;
		
		int panelHeight = panel.getHeight();

		boolean isOutsideHeight = screenPoint.y < -panelHeight || screenPoint.y > panelHeight;
		
		int panelWidth = panel.getWidth();
		int freeWidth = tabBar.getFreeWidth();

		boolean isOutsideWidth = screenPoint.x < -panelWidth || screenPoint.x > freeWidth;
		return isOutsideHeight || isOutsideWidth;
	}

	public void showAllTabs() {
		Utils.checkEdt();
		
		getTabNames().forEach(t -> eventHandler.setTabOpen(t, true));
	}
	
	public void closeAllTabs() {

		Utils.checkEdt();
		// hideTab does not change tabPanels, so iterating over its key set here is valid.
		tabPanels.keySet().forEach(this::hideTab);
	}

	public List<String> getTabNames() {
		return new ArrayList<>(tabPanels.keySet());
	}
	
	public int getTabCount() {
		return tabPanels.size();
	}

	public boolean hasTab(String instrument) {
		return tabPanels.containsKey(instrument);
	}
	
	/**
	 * True only for tabs currently in the tab bar, that is, not detached.
	 */
	private boolean isTabVisible(String instrumentsName) {
		InstrumentPanel tab = tabPanels.get(instrumentsName);
		return tab != null && tabBar.containsTab(tab);
	}

	public void setPanelsEnabled(boolean isEnabled) {
		if (panelsEnabled != isEnabled) {
			panelsEnabled = isEnabled;
			tabPanels.values().forEach(t -> t.setCloseVisible(isEnabled));
		}
	}
	
	/**
	 * Marks whether the instrument has data. Losing data hides the chart but remembers a detached
	 * one; gaining data reopens the chart if its saved settings are visible or it was opened
	 * before, and otherwise picks a fallback.
	 */
	public void setTabOpen(String tab, boolean isOpen) {
		Utils.checkEdt();
		InstrumentPanel panel = tabPanels.get(tab);
		
		if (panel == null) {
			Log.warn("No corresponding tab found - ignoring");
			return;
		}
		
		panel.setHasData(isOpen);
		
		if (!isOpen) {
			boolean isDetached = detachedTabs.contains(tab);
			hideTab(tab);
			if (isDetached) {
				openedTabs.add(tab);
			}
		} else {
			ChartSettings settings = SettingsManager.getInstance().copyChartSettings(tab, true);
			// This is evaluated as (settings != null && settings.isVisible()) ||
			// openedTabs.contains(tab).
			if (settings != null && settings.isVisible() ||	openedTabs.contains(tab)) {
				openTab(tab, null, null);
			} else {
				openFallbackTab();
			}
		}
		
		tabBar.getMenu().setItemEnabled(tab, isOpen);
	}
	
	public void openTab(String tab, Boolean mainTab, Point windowLocationOnScreen) {
		openTab(tab, mainTab, windowLocationOnScreen, null, null, null);
	}
	
	public void openTab(String tab, Boolean mainTab, Point windowLocationOnScreen, Size size, Boolean isMaximized,
			ChartSettings chartSettings) {
		openTab(tab, mainTab, windowLocationOnScreen, size, isMaximized, chartSettings, null);
	}
	
	/**
	 * A null mainTab means the saved settings decide the placement; a null size or maximized flag
	 * means the saved window position supplies it.
	 */
	public void openTab(String tab, Boolean mainTab, Point windowLocationOnScreen, 
			Size size, Boolean isMaximized, ChartSettings chartSettings, WindowContentPanel intractionPanel) {
		
		// Don't open the tab in a main window if it's already open
		if (mainTab == null || !mainTab || currentTab == null || !currentTab.equals(tab)) {
	
			Utils.checkEdt();
			
			// The symbol is recorded as opened before it is checked that the instrument still
			// exists.
			openedTabs.add(tab);

			ChartSettings settings = (chartSettings == null) ? SettingsManager.getInstance().getChartSettings(tab)
					: chartSettings;
			platformRegistry.setChartSettings(tab, settings);
			platformRegistry.putChartSettings(tab, settings);
			
			if (mainTab == null) {
				mainTab = settings.isInMainWindow();
			}
	
			// The chart currently in the main window is closed and detached from its tracker
			// before another tab is selected there.
			if (mainTab) {
				if (currentTab != null) {
					InstrumentTracker oldTabLocalCopy = platformRegistry.getInstrument(currentTab);
					if (oldTabLocalCopy != null && oldTabLocalCopy.getListener() != null) {
						if (oldTabLocalCopy.getListener().isDisplayable()) {
							oldTabLocalCopy.getListener().closeWindow();
							oldTabLocalCopy.setListener(null);
						}
					}
				}
				tabBar.selectTab(tabPanels.get(tab));
			}
	
			// If the registry no longer knows the instrument, this returns after openedTabs and,
			// for a main-window request, the tab selection have already changed.
			InstrumentTracker entryLocalCoppy = platformRegistry.getInstrument(tab);
			if (entryLocalCoppy == null) {
				Log.info("Such instrument does not exist anymore " + tab);
				return;
			}
			// A chart already shown in the requested place is only brought to the front and
			// restored; a chart shown in the other place is closed so that it can be rebuilt.
			if (entryLocalCoppy.getListener() != null && entryLocalCoppy.getListener().isDisplayable()) {
				if (entryLocalCoppy.getListener().isInMainWindow() == mainTab) {
					entryLocalCoppy.getListener().getFrame().toFront();
					entryLocalCoppy.getListener().getFrame().setState(Frame.NORMAL);
					Log.infoFree("symbol", tab, " already opened");
					return;
				} else {
					entryLocalCoppy.getListener().closeWindow();
					entryLocalCoppy.setListener(null);
				}
			}
			
			updateTabPlacement(tab, true, mainTab);
	
			WindowPosition position = settings.getWindowPosition();
	
			Location location = position.getLocation();
			if (size == null) {
				size = position.getSize();
			}
	
			if (isMaximized == null) {
				isMaximized = position.isMaximized();
			}
	
			// The location is checked against the chosen size, and if it is invalid, both are
			// reset to defaults.
			if (!location.isValid(size)) {
				location.loadDefaultSettings();
				size.loadDefaultSettings();
			}
	
			// An explicit interaction panel takes precedence; otherwise a main-window chart reuses
			// the main window and a detached one gets a new WindowContentPanel.
			WindowContentPanel iPanel = intractionPanel != null ? intractionPanel
					: mainTab ? mainWindow : new WindowContentPanel(false);
	
			if (!mainTab && intractionPanel == null) {
				iPanel.setSuffix(mainWindow.getSuffix());
			}
	
			SettingsNavigator chartMenuManager = new SettingsNavigator(chartContext, tab, settings, entryLocalCoppy);
			ChartPanel histogramPanel = new ChartPanel(this, iPanel, platformRegistry, tab, entryLocalCoppy, mainWindow,
					settings, chartMenuManager);
			iPanel.setCenterPanel(histogramPanel);
	
			if (!mainTab && intractionPanel == null) {
				// A drop point, when given, takes precedence over the saved location.
				Point pointToUse = ObjectUtils.firstNonNull(windowLocationOnScreen, location.toPoint());
				// Maximizing is turned off first so that the explicit size and location are
				// applied, and only then is the requested maximized state restored.
				iPanel.setMaximized(false);
				iPanel.getFrame().setSize(size.getWidth(), size.getHeight());
				iPanel.getFrame().setLocation(pointToUse);
				iPanel.setMaximized(isMaximized);
			}
			synchronized (indicators) {
				for (Layer1ApiUserMessageModifyIndicator indicator : indicators.values()) {
					// Only registered indicators whose alias filter accepts this tracker's account
					// are added to the new chart.
					if (indicator.aliasFilter.isDisplayedForAlias(entryLocalCoppy.account)) {
						histogramPanel.modifyIndicator(true, indicator);
					}
				}
			}
	
			// The detached frame is shown only after its chart, indicators and placement are in
			// place.
			if (!mainTab && intractionPanel == null) {
				iPanel.getFrame().setVisible(true);
			}
			
			addExtraActionsToWindow(tabPanels.get(tab));
	
			// If this chart left the main window, a replacement is chosen for it there.
			openFallbackTab();
	
			updateMainWindowVisibility();
			
			// A newly detached frame starts flashing at once if its instrument already has an
			// active notification.
			if (!mainTab && intractionPanel == null && activeNotifications.isActive(tab)) {
				WindowFlasher.startFlashingWindow(iPanel.getFrame());
			}
		}
	}

	/**
	 * Flashes the main frame while any symbol with an active notification still has its tab in the
	 * tab bar, and stops flashing otherwise.
	 */
	private void updateMainWindowVisibility() {
		Optional<String> anyHiddenActiveTab = activeNotifications.activeKeys().stream()
				.filter(this::isTabVisible)
				.findAny();
		if (anyHiddenActiveTab.isPresent()) {
			WindowFlasher.startFlashingWindow(mainWindow.getFrame());
		} else {
			WindowFlasher.stopFlashingWindow(mainWindow.getFrame());
		}
	}
	
	/**
	 * Clears the opened mark and placement, which puts the panel back in the tab bar, closes any
	 * chart window and detaches it from the tracker; a fallback is opened only on request.
	 */
	private void unregisterTab(String tab, boolean openFallback) {

		Utils.checkEdt();
		
		openedTabs.remove(tab);

		updateTabPlacement(tab, false, null);

		InstrumentTracker entry = platformRegistry.getInstrument(tab);
		if (entry != null) {
			ChartPanel listener = entry.getListener();
			if (listener != null) {
				listener.closeWindow();
			}
			entry.setListener((ChartPanel) null);
		}
		
		if (openFallback) {
			openFallbackTab();
		}
		
		updateMainWindowVisibility();
	}
	
	public void hideTab(String tab) {
		unregisterTab(tab, true);
	}

	/**
	 * Each displayed chart is closed and opened again with its saved settings, which decide where
	 * it goes; tabs without a displayed chart are skipped.
	 */
	public void reopenDisplayedTabs() {

		Utils.checkEdt();

		for (InstrumentPanel panel: tabPanels.values()) {
			InstrumentTracker entry = platformRegistry.getInstrument(panel.getSymbol());
			if (entry.getListener() != null && entry.getListener().isDisplayable()) {
				hideTab(entry.account);
				openTab(entry.account, null, null);
			}
		}
	}
	
	/**
	 * After this runs, the panel is in the tab bar unless it was opened detached. Opening in the
	 * main window makes the tab current; opening detached or closing clears it if it was current,
	 * saving its index first. When opened is true, mainTab must be non-null, because it is
	 * unboxed.
	 */
	private void updateTabPlacement(String tab, boolean opened, Boolean mainTab) {
		Utils.checkEdt();
		
		if (opened) {
			if (mainTab) {
				this.currentTab = tab;
				detachedTabs.remove(tab);
			} else {
				if (StringUtils.equals(currentTab, tab)) {
					saveLastTabIndex();
					currentTab = null;
				}
				detachedTabs.add(tab);
			}
		} else {
			if (StringUtils.equals(currentTab, tab)) {
				saveLastTabIndex();
				currentTab = null;
			}
			detachedTabs.remove(tab);
		}
		Log.info("Current tab: " + currentTab + ", other windows: " + detachedTabs.size());

		// Despite the name, this is true when the panel must be taken out of the tab bar, which
		// happens for a detached opening.
		boolean shouldAddTab = opened && !mainTab;
		InstrumentPanel panel = tabPanels.get(tab);

		if (panel == null) {
			Log.warn("panel is null. This is ok if it happens during shutdown (it's worth improving but not fatal), but bad if it happens at other moments");
		} else {
			if (tabBar.containsTab(panel) && shouldAddTab) {
				tabBar.removeTab(panel);
			} else if (!tabBar.containsTab(panel) && !shouldAddTab) {
				tabBar.addTab(panel);
			}
		}
		
		updateStatusMessage();
	}

	/**
	 * Saves nothing when there is no current tab, or when its panel is unknown.
	 */
	public void saveLastTabIndex() {
		if (currentTab != null) {
			InstrumentPanel panel = tabPanels.get(currentTab);
			if (panel != null) {
				this.lastMainWindowIndex = tabBar.indexOfTab(panel);
				Log.info("Last tab opened in main window index: " + lastMainWindowIndex);
			}
		}
	}

	/**
	 * Only charts created later by openTab get the indicator; existing windows are left as they
	 * are.
	 */
	public void addIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
		synchronized(indicators) {
			indicators.put(indicator.fullName, indicator);
		}
	}

	public void removeIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
		synchronized(indicators) {
			indicators.remove(indicator.fullName);
		}
	}

	/**
	 * Rebuilds the chart with the given settings, which also decide whether it goes to the main
	 * window.
	 */
	public void reopenTab(String tab, ChartSettings settings) {

		Utils.checkEdt();
		
		if (tabPanels.containsKey(tab)) {
			unregisterTab(tab, false);
			openTab(tab, null, null, null, null, settings);
			
		} else {
			Log.warn("Tabs " + tab + " won't reopen: no such tab");
		}
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpenEnabled = autoOpen;
	}

	/**
	 * Besides setting the flag, this immediately tries to fill an empty main window.
	 */
	public void enableAutoOpen() {
		setAutoOpen(true);
		openFallbackTab();
	}

	/**
	 * A tab in the bar opens in the main window; a detached one is reopened by its settings, which
	 * normally brings its frame to the front.
	 */
	@Override
	public void onItemSelected(String item) {
		InstrumentPanel panel = tabPanels.get(item);
		if (tabBar.containsTab(panel)) {
			openTab(item, true, null);
		} else {
			openTab(item, null , null);
		}
	}

	public String getCurrentTab() {
		return currentTab;
	}

	public void setSubscriptions(List<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}
	
	/**
	 * Reorders the tab bar only when it holds exactly as many tabs as there are subscriptions and
	 * every subscribed alias has a tab: tabs [B, A] with subscriptions [A, B] become [A, B]. The
	 * order is then saved to the workspace.
	 */
	private void applySubscriptions() {
		if ((subscriptions != null) && (!subscriptions.isEmpty())) {
			ArrayList<InstrumentPanel> tabs = tabBar.getTabs();
			ArrayList<InstrumentPanel> listCopy = new ArrayList<>();

			if (tabs.size() == subscriptions.size()) {
				if (subscriptionsMatch(tabs)) {
					for (Subscription subscription : subscriptions) {
						InstrumentPanel panel = findPanelByAlias(tabs, subscription.getAlias());
						listCopy.add(panel);
					}
					tabBar.setTabs(listCopy);
					saveSubscriptions();
				}
			}
		}
	}
	
	/**
	 * Replaces the workspace subscription list while holding that list's lock.
	 */
	private void saveSubscriptions() {
		List<Subscription> targetSubscription = SettingsManager.getInstance().getWorkspaceSettings().getSubscriptions();
		
		synchronized (targetSubscription) {
			targetSubscription.clear();
			targetSubscription.addAll(subscriptions);
		}
	}

	/**
	 * Stops at the first alias that has no tab; with no subscriptions it would return false, but
	 * applySubscriptions never calls it then.
	 */
	private boolean subscriptionsMatch(ArrayList<InstrumentPanel> tabs) {
		boolean contains = false;
		Set<String> aliases = new TreeSet<>();
		
		for (InstrumentPanel p : tabs) {
			aliases.add(p.getSymbol());
		}
		
		for (Subscription subscription : subscriptions) {
			contains = aliases.contains(subscription.getAlias());
			if (!contains) {
				break;
			}
		}
		
		return contains;
	}
	
	/**
	 * Returns null when no tab has the alias.
	 */
	private InstrumentPanel findPanelByAlias(ArrayList<InstrumentPanel> tabs, String alias) {
		for (InstrumentPanel p : tabs) {
			if (p.getSymbol().equals(alias)) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Tabs in the bar come first, in bar order, followed by the detached symbols in HashSet order,
	 * which is unspecified.
	 */
	public List<String> getOpenedTabNames() {
		List<String> list = new ArrayList<>();
		for (InstrumentPanel panel : tabBar.getTabs()) {
			list.add(panel.getSymbol());
		}
		list.addAll(detachedTabs);
		return list;
	}
}
