/*
 * A dialog with a column of item rows on the left, a scrollable content section in the center and
 * an optional footer below it. refresh rebuilds the left column and the center grid on the Swing
 * event thread, keeping the list's scroll position. Subclasses fill items, content and pending
 * texts. Width is held at getDialogWidth: a resize to any other width is undone once resizing goes
 * idle.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import velox.common.Utils;
import velox.gui.StrategyPanel;

public class ItemListDialog extends BaseDialog {
	protected final Frame owner;

	protected Map<String, String> pendingTexts = new HashMap<String, String>();

	/**
	 * contentScroll is created around whichever section this field holds when the constructor
	 * runs.
	 */
	protected AbstractSectionPanel content = new EmptySectionPanel();

	private JScrollPane contentScroll;
	private JPanel itemsPanel = new JPanel();
	protected JPanel footer;

	private JPanel mainPanel;
	private JScrollPane itemsScroll;
	private JButton closeButton = new JButton("CLOSE");

	protected ArrayList<ItemPanel> items = new ArrayList<ItemPanel>();

	public ItemListDialog(Frame owner, boolean modal, boolean undecorated) {
		super(owner, modal, undecorated);
		setLayout(new BorderLayout());

		buildLayout();
		setMinimumSize(new Dimension(750, 400));
		setResizable(true);
		this.owner = owner;

		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentScroll = new JScrollPane(content);
		contentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		closeButton.addActionListener((e) -> {
			setVisible(false);
		});

		this.addComponentListener(new ComponentAdapter() {
			boolean adjusting = false;
			long lastResize = 0;

			public void componentShown(ComponentEvent e) {
				closeButton.requestFocus();
			}

			// Each resize event stamps lastResize. When the width differs from getDialogWidth,
			// adjusting blocks further corrections until applyBounds succeeds. Dragging to 900 px
			// wide keeps retrying until 250 ms pass with no new resize, then restores the 750 px
			// width with the new height and position.
			public void componentResized(ComponentEvent evt) {
				lastResize = System.currentTimeMillis();
				if (!adjusting) {
					Rectangle r = getBounds();
					if (r.width != getDialogWidth()) {
						r.width = getDialogWidth();
						adjusting = true;
						applyBounds(r);
					}
				}
			}

			// waits until resizing has been idle for 250 ms before forcing the width back
			private void applyBounds(Rectangle r) {
				if (System.currentTimeMillis() - lastResize > 250) {
					ItemListDialog.this.setBounds(r);
					adjusting = false;
				} else {
					Utils.runOnEdtSoon(()->applyBounds(r));
				}
			}

		});

	}

	protected void setDialogHeight(int height) {
		setSize(new Dimension(getDialogWidth(), height));
	}

	private void buildLayout() {
		mainPanel = new JPanel(new GridBagLayout());
		add(mainPanel, BorderLayout.CENTER);
	}

	protected int getDialogWidth() {
		return 750;
	}

	protected void refresh() {
		// rebuild changes Swing components, so off the event thread it is queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			rebuild();
		} else {
			SwingUtilities.invokeLater(() -> {
				rebuild();
			});
		}
	}

	/**
	 * Before the first build itemsScroll is null, so the position defaults to the origin. The
	 * saved point is applied to the new scroll pane that buildItemsPanel creates.
	 */
	private void rebuild() {
		// keep the scroll position
		Point scrollPosition = itemsScroll == null ? new Point() : itemsScroll.getViewport().getViewPosition();
		mainPanel.removeAll();
		// The old left column is taken out of the dialog before the new one fills the WEST slot.
		remove(itemsPanel);
		
		itemsPanel = buildItemsPanel();

		itemsScroll.getViewport().setViewPosition(scrollPosition);

		add(itemsPanel, BorderLayout.WEST);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		// Stops the scroll pane from shrinking below what the section needs.
		contentScroll.setMinimumSize(content.getMinimumSize());
		mainPanel.add(contentScroll, gbc);

		if (footer != null) {
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.gridx = 0;
			gbc2.gridy = 1;
			gbc2.fill = GridBagConstraints.HORIZONTAL;
			gbc2.weighty = 0;
			gbc2.weightx = 1;
			gbc2.insets = new Insets(0, 10, 10, 10);
			mainPanel.add(footer, gbc2);
		}

		revalidate();
		repaint();
	}

	/**
	 * Removes and returns the text for id under the map's lock, so each pending text is handed out
	 * once. Returns null when none is stored.
	 */
	protected String takePending(String id) {
		String t;
		synchronized (pendingTexts) {
			t = pendingTexts.remove(id);
		}
		return t;
	}

	public void setFooter(JPanel footer) {
		this.footer = footer;
		refresh();
	}

	private JPanel buildItemsPanel() {

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		result.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		JPanel items = new JPanel();
		items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
		itemsScroll = new JScrollPane(items);
		itemsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Each row is capped at its preferred size so the vertical BoxLayout does not stretch it.
		// Adding a row moves it out of the previous column.
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); ++i) {
				this.items.get(i).setMaximumSize(this.items.get(i).getPreferredSize());
				items.add(this.items.get(i));
			}
		}

		result.add(itemsScroll);
		// The glue pushes the separator and the close button to the bottom of the column.
		result.add(Box.createVerticalGlue());

		JSeparator sep = new JSeparator();
		sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
		sep.setPreferredSize(new Dimension(sep.getPreferredSize().width, 5));
		result.add(sep);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 25, 10, 0));

		buttonPanel.add(closeButton);
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, buttonPanel.getPreferredSize().height));
		buttonPanel.add(Box.createHorizontalGlue());

		result.add(buttonPanel);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(result);
		panel.add(new JSeparator(JSeparator.VERTICAL));

		return panel;
	}

	protected JPanel buildPanelsPanel(StrategyPanel[] strategyPanels) {
		JPanel result = new JPanel();
		result.setLayout(new GridBagLayout());

		// A null array yields an empty panel. Otherwise each panel gets its own row, with a titled
		// border only when it has a title. With three panels the filler takes row 3 with weighty 1
		// and absorbs spare height, so the panels stay at the top.
		if (strategyPanels != null) {
			int maxY = 0;
			Insets ins = new Insets(5, 3, 5, 3);
			GridBagConstraints gbc = new GridBagConstraints();

			for (StrategyPanel sPanel : strategyPanels) {
				sPanel.setBorder(sPanel.getTitle() == null ? new EmptyBorder(0, 0, 0, 0)
						: new TitledLineBorder(sPanel.getTitle(), TitledLineBorder.TITLE_POSITION));
				gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = ins;
				gbc.gridx = 0;
				gbc.weightx = 1;
				gbc.gridy = maxY++;

				result.add(sPanel, gbc);
			}

			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = ins;
			gbc.gridx = 0;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.gridy = maxY++;

			result.add(Box.createVerticalBox(), gbc);
		}

		return result;
	}
}
