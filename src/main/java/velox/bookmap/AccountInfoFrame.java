/*
 * Shows account data in a Swing window whose content is a vertical split of two tab strips. The
 * upper strip holds three fixed panels. The lower strip holds a fourth fixed panel followed by one
 * summary panel per provider type. refresh asks the four fixed panels to reload, while
 * updateProviders rebuilds the provider tabs from a set of types. Closing only hides the window,
 * so one instance is reused by repeated show calls, and the frame acts as its own key dispatcher
 * so Escape hides it while it is shown.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.data.ProviderType;

public class AccountInfoFrame implements KeyEventDispatcher {

	/**
	 * Set as the preferred size just before pack, so pack sizes the frame to 1100 by 600 pixels.
	 */
	static final private Dimension defaultSize = new Dimension(1100, 600);
	private JFrame frame;

	private TabPanel ordersPanel;
	private TabPanel infoPanel;
	private TabPanel tradesPanel;
	private TabPanel positionsPanel;
	/**
	 * Sorted by the key type's natural order, so updateProviders re-adds provider tabs in a stable
	 * order whatever the order of the set it receives; every value put here is an
	 * AccountSummaryPanel.
	 */
	private final SortedMap<ProviderType, TabPanel> providerPanels = new TreeMap<>();

	private final WorkingOrdersHub apiHolder;

	private Frame owner;
	private JTabbedPane providerTabs;

	public AccountInfoFrame(Frame owner, WorkingOrdersHub apiHolder) {
		this.owner = owner;
		this.apiHolder = apiHolder;
		this.frame = new JFrame("Account info");
		this.infoPanel = new OrdersPanel(apiHolder);
		this.ordersPanel = new ExecutionsPanel(apiHolder);
		this.positionsPanel = new CancelledOrdersTab(apiHolder);
		this.tradesPanel = new OpenPositionsPanel(apiHolder);
		configureWindow();
		buildLayout();
		// A null reference centres the window on the screen; show re-centres it on the owner each
		// time it is opened.
		frame.setLocationRelativeTo(null);
	}

	public void refresh() {
		infoPanel.refresh();
		positionsPanel.refresh();
		ordersPanel.refresh();
		tradesPanel.refresh();
	}

	private void configureWindow() {
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	private void buildLayout() {
		Container content = frame.getContentPane();
		content.setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
		infoPanel.addTab(tabs);
		ordersPanel.addTab(tabs);
		positionsPanel.addTab(tabs);

		providerTabs = new JTabbedPane(JTabbedPane.TOP);

		// The lower strip starts with this single tab, and updateProviders appends the provider
		// summary tabs after it.
		tradesPanel.addTab(providerTabs);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setTopComponent(tabs);
		splitPane.setBottomComponent(providerTabs);
		// A proportional divider location only takes effect once the split pane has a real size,
		// so the half-and-half split is applied when the window first opens rather than during
		// construction.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				splitPane.setDividerLocation(0.5);
			}
		});

		// the Escape handler is registered only while the window is shown
		frame.addComponentListener(new ComponentAdapter() {
			// Looked up once when the listener is built, so the same manager receives both the add
			// and the remove and registrations stay paired across show and hide.
			KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

			@Override
			public void componentShown(ComponentEvent e) {
				manager.addKeyEventDispatcher(AccountInfoFrame.this);
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				manager.removeKeyEventDispatcher(AccountInfoFrame.this);
			}
		});

		content.add(splitPane, BorderLayout.CENTER);

		frame.setPreferredSize(defaultSize);
		frame.pack();
	}

	public void show() {
		frame.setLocationRelativeTo(owner);
		frame.setVisible(true);
		frame.toFront();
		// State 0 is Frame.NORMAL, which de-iconifies the window if it was minimized when show was
		// called again.
		frame.setState(0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// While registered, the dispatcher sees key events for the whole application, so events
		// whose source component lies in another window are ignored.
		if (!frame.equals(SwingUtilities.getWindowAncestor((Component) e.getSource()))) {
			return false;
		}
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				frame.setVisible(false);
			}
		}

		// Returning false in every case lets the event continue to normal dispatch, including the
		// Escape press that hid the frame.
		return false;
	}

	/**
	 * Rebuilds the provider tabs in four steps: detach every existing summary tab, drop panels
	 * whose type is not in the set, create panels for new types, then re-add all in sorted order.
	 * With panels for A and B and a set {B, C}, A's panel is discarded, B's is kept and C's is
	 * created, so the lower strip ends as the fixed tab, then B, then C. An empty set leaves only
	 * the fixed tab.
	 */
	public void updateProviders(Set<ProviderType> supportedFeatures) {
		for (TabPanel panel : providerPanels.values()) {
			AccountSummaryPanel accountSummaryPanel = (AccountSummaryPanel) panel;
			accountSummaryPanel.removeTab(providerTabs);
		}
		providerPanels.keySet().removeIf(t -> !supportedFeatures.contains(t));
		for (ProviderType providerType : supportedFeatures) {
			if (!providerPanels.containsKey(providerType)) {
				providerPanels.put(providerType, new AccountSummaryPanel(apiHolder, providerType));
			}
		}
		for (TabPanel panel : providerPanels.values()) {
			panel.addTab(providerTabs);
		}
	}
}
