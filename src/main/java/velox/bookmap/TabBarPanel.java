/*
 * Lays out a horizontal strip of instrument tabs: a previous arrow, a scroll pane holding the
 * tabs, a next arrow, a new-tab button, an empty stretch column and a panel with the upgrade and
 * more buttons. doLayout gives the scroll pane either the width the tabs need or whatever width is
 * left, and shows the arrows only when the tabs overflow. Scrolling is animated: scrollBy and
 * scrollTo record a remaining pixel offset, and a chain of one-shot timers moves the viewport step
 * by step on the event dispatch thread. Dragging a tab reorders the tab list that the tabs panel's
 * layout reads, and scrolls when the pointer reaches an arrow.
 */
package velox.bookmap;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import velox.api.layer1.common.Log;

public class TabBarPanel extends JPanel {
    /**
     * The same list object is handed to tabsPanel's InstrumentPanelLayout, here and again in
     * setTabs. Reordering it in place, as the drag handler does, changes the order the layout sees
     * without touching tabsPanel's children.
     */
    private ArrayList <InstrumentPanel> tabs = new ArrayList<>();
    /**
     * Null until the first selectTab call; after that only this tab is kept active.
     */
    private InstrumentPanel selectedTab = null;
    private JPanel tabsPanel = new JPanel();
    private JButton newTabButton;
    private JButton moreButton;
    private JPanel newTabContainer;
    private JScrollPane scrollPane;
    private JPanel upgradePanel;
    private JPanel prevContainer;
    private JPanel nextContainer;
    private JButton prevButton;
    private JButton nextButton;
    /**
     * Created with this panel as owner; its addItem and removeItem enable and disable moreButton.
     */
    private TabPopupMenu menu = new TabPopupMenu(this);

    public TabBarPanel(WindowContentPanel contentPanel) {
        setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ColorManager.getInstance().getColor("bookmap.instrument_tab_separator.color")));

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {0, 0, 0, 0, 0, 0};
        // Columns 0 to 3 hold the previous arrow, the scroll pane, the next arrow and the new-tab
        // container. Column 4 holds no component but takes all the spare width, which keeps the
        // upgrade panel in column 5 at the right edge.
        gridBagLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0, 0.0};
        gridBagLayout.rowWeights = new double[] {0.0};
        setLayout(gridBagLayout);

        prevContainer = new JPanel();
        prevContainer.setBorder(new MatteBorder(1, 0, 0, 1, ColorManager.getInstance().getColor("bookmap.instrument_tab_separator.color")));

        GridBagConstraints gbcPrevContainer = new GridBagConstraints();
        gbcPrevContainer.fill = GridBagConstraints.BOTH;
        gbcPrevContainer.gridx = 0;
        gbcPrevContainer.gridy = 0;
        add(prevContainer, gbcPrevContainer);
        GridBagLayout gblPrev = new GridBagLayout();
        gblPrev.columnWidths = new int[] {0, 0};
        gblPrev.rowHeights = new int[] {0, 0};
        gblPrev.columnWeights = new double[] {1.0, Double.MIN_VALUE};
        gblPrev.rowWeights = new double[] {1.0, Double.MIN_VALUE};
        prevContainer.setLayout(gblPrev);

        prevButton = new JButton(
            IconLoader.loadIcon(
                "resources/icons/buttons/previous_tabs.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        prevButton.setRolloverIcon(
            IconLoader.loadIcon(
                "resources/icons/buttons/previous_tabs.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        prevButton.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
        prevButton.setOpaque(false);
        prevButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Moves left by half the visible width and keeps any unfinished offset, so
                    // quick repeated clicks add up; with a 400-pixel viewport each click adds
                    // -200.
                    scrollBy(- scrollPane.getViewport().getWidth() / 2, true);
                }
            }
        );

        GridBagConstraints gbcPrev = new GridBagConstraints();
        gbcPrev.fill = GridBagConstraints.BOTH;
        gbcPrev.gridx = 0;
        gbcPrev.gridy = 0;
        prevContainer.add(prevButton, gbcPrev);

        scrollPane = new FittedScrollPane();
        // Scroll bars are never shown; the view moves only through scrollBy and scrollTo.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        GridBagConstraints gbcScrollPane = new GridBagConstraints();
        gbcScrollPane.fill = GridBagConstraints.BOTH;
        gbcScrollPane.gridx = 1;
        gbcScrollPane.gridy = 0;
        add(scrollPane, gbcScrollPane);

        scrollPane.setViewportView(tabsPanel);
        // tabsPanel is the scrolled view, and its width bounds how far the animation may scroll.
        tabsPanel.setLayout(new InstrumentPanelLayout(tabs));

        nextContainer = new JPanel();
        nextContainer.setBorder(new MatteBorder(1, 1, 0, 1, ColorManager.getInstance().getColor("bookmap.instrument_tab_separator.color")));
        GridBagConstraints gbcNextContainer = new GridBagConstraints();
        gbcNextContainer.fill = GridBagConstraints.BOTH;
        gbcNextContainer.gridx = 2;
        gbcNextContainer.gridy = 0;
        add(nextContainer, gbcNextContainer);
        GridBagLayout gblNext = new GridBagLayout();
        gblNext.columnWidths = new int[] {0, 0};
        gblNext.rowHeights = new int[] {0, 0};
        gblNext.columnWeights = new double[] {1.0, Double.MIN_VALUE};
        gblNext.rowWeights = new double[] {1.0, Double.MIN_VALUE};
        nextContainer.setLayout(gblNext);

        nextButton = new JButton(
            IconLoader.loadIcon(
                "resources/icons/buttons/next_tabs.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        nextButton.setRolloverIcon(
            IconLoader.loadIcon(
                "resources/icons/buttons/next_tabs.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        nextButton.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
        nextButton.setOpaque(false);
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollBy(scrollPane.getViewport().getWidth() / 2, true);
            }
        });

        GridBagConstraints gbcNext = new GridBagConstraints();
        gbcNext.fill = GridBagConstraints.BOTH;
        gbcNext.gridx = 0;
        gbcNext.gridy = 0;
        nextContainer.add(nextButton, gbcNext);

        newTabContainer = new JPanel();
        newTabContainer.setBorder(new MatteBorder(1, 0, 0, 1, ColorManager.getInstance().getColor("bookmap.instrument_tab_separator.color")));
        GridBagConstraints gbcNewTabContainer = new GridBagConstraints();
        gbcNewTabContainer.insets = new Insets(0, 0, 0, 5);
        gbcNewTabContainer.fill = GridBagConstraints.BOTH;
        gbcNewTabContainer.gridx = 3;
        gbcNewTabContainer.gridy = 0;
        add(newTabContainer, gbcNewTabContainer);
        GridBagLayout gblNewTab = new GridBagLayout();
        gblNewTab.columnWidths = new int[] {0, 0};
        gblNewTab.rowHeights = new int[] {0, 0};
        gblNewTab.columnWeights = new double[] {0.0, Double.MIN_VALUE};
        gblNewTab.rowWeights = new double[] {1.0, Double.MIN_VALUE};
        newTabContainer.setLayout(gblNewTab);

        newTabButton = new JButton();
        newTabButton.setName("subscribe-button");
        newTabButton.setIcon(
            IconLoader.loadIcon(
                "resources/icons/buttons/new_tab.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        newTabButton.setRolloverIcon(
            IconLoader.loadIcon(
                "resources/icons/buttons/new_tab.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        newTabButton.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
        newTabButton.setOpaque(false);
        // Ctrl+T clicks the new-tab button so that its own listeners do the work; the binding is
        // skipped when the build label is "replay".
        if (!"replay".equals(VersionInfo.buildLabel)) {
            HotkeyManager.register("INSTRUMENTS_NEW", contentPanel, new KeyBinding(HotkeyManager.keyCtrlT, (o, ks) -> {
                newTabButton.doClick(0);
            }));
        }
        newTabButton.setToolTipText("Ctrl+T");

        GridBagConstraints gbcButton = new GridBagConstraints();
        gbcButton.fill = GridBagConstraints.BOTH;
        gbcButton.gridx = 0;
        gbcButton.gridy = 0;
        newTabContainer.add(newTabButton, gbcButton);
        // Hidden until setNewTabVisible(true); getButtonsWidth counts it only while it is visible.
        newTabContainer.setVisible(false);

        upgradePanel = new JPanel();

        GridBagConstraints gbcPanel = new GridBagConstraints();
        gbcPanel.fill = GridBagConstraints.BOTH;
        gbcPanel.gridx = 5;
        gbcPanel.gridy = 0;
        add(upgradePanel, gbcPanel);
        GridBagLayout gblPanel = new GridBagLayout();
        gblPanel.columnWidths = new int[] {0, 0};
        gblPanel.rowHeights = new int[] {0, 0};
        gblPanel.columnWeights = new double[] {0.0, Double.MIN_VALUE};
        gblPanel.rowWeights = new double[] {0.0, Double.MIN_VALUE};
        upgradePanel.setLayout(gblPanel);

        JButton buttonUpgrade = new JButton("UPGRADE");
        buttonUpgrade.setBorderPainted(false);
        buttonUpgrade.setBackground(BookmapUiDefaults.brandBlueColor);
        buttonUpgrade.putClientProperty(ButtonKind.class, ButtonKind.PRIMARY);
        buttonUpgrade.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens a fixed web address in the desktop browser; I/O and URI errors are logged
                // and otherwise ignored.
                try {
                   Desktop.getDesktop().browse(new URI("https://www.tradingapp.example/api/v1/redirect/toolsbar/upgrade"));
                } catch (IOException | URISyntaxException ex) {
                    Log.error("buttonUpgrade click", ex);
                }
            }
        });
        buttonUpgrade.setVisible(FeatureFlags.upgradeButton);

        GridBagConstraints gbcUpgradeButton = new GridBagConstraints();
        gbcUpgradeButton.fill = GridBagConstraints.BOTH;
        gbcUpgradeButton.gridx = 0;
        gbcUpgradeButton.gridy = 0;
        // The right inset leaves a 30-pixel gap between the upgrade button and the more button.
        gbcUpgradeButton.insets = new Insets(2, 2, 2, 30);
        upgradePanel.add(buttonUpgrade, gbcUpgradeButton);

        moreButton = new JButton();
        // Disabled until the popup menu gets its first item; TabPopupMenu enables it then and
        // disables it again when the last item is removed.
        moreButton.setEnabled(false);
        moreButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the menu just below the button, with its top-left corner at the button's
                // bottom-left.
                menu.showAt(moreButton, 0, moreButton.getHeight());
            }
        });

        GridBagConstraints gbcMoreButton = new GridBagConstraints();
        gbcMoreButton.fill = GridBagConstraints.BOTH;
        gbcMoreButton.gridx = 1;
        gbcMoreButton.gridy = 0;
        upgradePanel.add(moreButton, gbcMoreButton);
        moreButton.setIcon(
            IconLoader.loadIcon(
                "resources/icons/buttons/more_tabs.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        moreButton.setRolloverIcon(
            IconLoader.loadIcon(
                "resources/icons/buttons/more_tabs.png",
                ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"),
                IconLoader.IconStyle.DEFAULT,
                BuildFlags.iconColor
            )
        );
        moreButton.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
        moreButton.setOpaque(false);

        // A fixed 40x36 size is used as both minimum and preferred, so the grid bag layout does
        // not shrink the button.
        moreButton.setMinimumSize(new Dimension(40, 36));
        moreButton.setPreferredSize(moreButton.getMinimumSize());
        moreButton.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, ColorManager.getInstance().getColor("bookmap.instrument_tab_separator.color")));
    }

    /**
     * Computes a target from the current view position plus howMuch, plus the still-pending offset
     * when keepOldOffset is true. Example: with the view at 100, 50 pixels still to go and howMuch
     * 200, the target is 350; it is 300 when the pending offset is dropped.
     */
    public void scrollBy(int howMuch, boolean keepOldOffset) {
        Point viewPosition = scrollPane.getViewport().getViewPosition();
        if (!keepOldOffset) {
            scrollOffset = 0;
        }
        scrollTo(viewPosition.x + howMuch + scrollOffset);
    }

    /**
     * Pixels the animation still has to move the view; positive means to the right.
     */
    private int scrollOffset = 0;
    /**
     * Non-null while a scroll step is scheduled; at most one step is pending at a time.
     */
    private Timer scrollTimer = null;
    /**
     * When a step is already pending, only the remaining offset is updated, since that step reads
     * scrollOffset when it runs. position is not clamped here; each step clamps the view instead.
     */
    public void scrollTo(int position) {
        scrollOffset = position - scrollPane.getViewport().getViewPosition().x;
        if (scrollTimer == null) {
            scheduleScroll();
        }
    }

    private void scheduleScroll() {
        // Each step uses a new timer, because the step itself cancels the timer it ran on.
        scrollTimer = TimerFactory.createTimer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // invokeAndWait runs the step on the event dispatch thread, where the viewport
                    // and the scroll fields are used, and blocks the timer thread until the step
                    // finishes.
                    SwingUtilities.invokeAndWait(() -> {
                        // The timer may be cancelled after this task was queued on the EDT. A
                        // null field means the step is skipped.
                        if (scrollTimer == null) {
                            return;
                        }
                        JViewport viewport = scrollPane.getViewport();
                        Point viewPosition = viewport.getViewPosition();
                        // Step size eases out with distance. Under 2 pixels the rest is taken at
                        // once, under 5 the step is 2, beyond 200 it is 50, and in between it
                        // grows linearly: 100 pixels left gives 2 + 48*95/195 = 25.
                        int i = Math.abs(scrollOffset);
                        int x;
                        if (i < 2) {
                            x = i;
                        } else if (i < 5) {
                            x = 2;
                        } else if (i > 200) {
                            x = 50;
                        } else {
                            // map [5..200] to [2..50]
                            x = 2 + 48 * (i - 5) / (200 - 5);
                        }
                        int delta = x * (int) Math.signum(scrollOffset);
                        // The offset shrinks by the full step even when the clamp below stops the
                        // view, so a target past either end still counts down to zero and ends the
                        // chain.
                        scrollOffset -= delta;
                        viewPosition.x += delta;
                        viewPosition.x = Math.max(0, viewPosition.x);
                        // The upper bound is the tabs panel width minus the visible width: the
                        // largest position that still fills the viewport.
                        viewPosition.x = Math.min(tabsPanel.getWidth() - viewport.getWidth(), viewPosition.x);
                        viewport.setViewPosition(viewPosition);
                        updateArrowButtons();
                        scrollPane.revalidate();
                        scrollPane.repaint();
                        // The timer is cancelled and cleared before deciding on another step, so
                        // after the last step scrollTo sees null and starts a new chain.
                        scrollTimer.cancel();
                        scrollTimer = null;
                        if (scrollOffset != 0) {
                            scheduleScroll();
                        }
                    });
                } catch (InvocationTargetException | InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 15);
    }

    private void updateArrowButtons() {
        JViewport viewport = scrollPane.getViewport();
        // Previous is enabled whenever the view is not at the left end; next is enabled whenever
        // tab content remains past the right edge.
        prevButton.setEnabled(viewport.getViewPosition().x > 0);
        nextButton.setEnabled(viewport.getViewPosition().x < tabsPanel.getWidth() - viewport.getWidth());
    }

    @Override
    public void removeNotify() {
        // Cancels both animations when the panel leaves its hierarchy; clearing the fields also
        // makes any step already queued on the event dispatch thread return early.
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        if (edgeScrollTimer != null) {
            edgeScrollTimer.cancel();
            edgeScrollTimer = null;
        }
        super.removeNotify();
    }

    @Override
    public void doLayout() {
        // The free width is the panel width minus the upgrade panel, and minus the new-tab
        // container when it is shown.
        int buttonsWidth = getButtonsWidth();
        Dimension available = new Dimension(getWidth() - buttonsWidth, tabsPanel.getPreferredSize().height);
        // Example: with 1000 pixels, buttons taking 150 and tabs wanting 600, the scroll pane gets
        // exactly 600 and both arrows hide. If the tabs want 1200, the arrows show and their
        // widths come out of the 850.
        if (tabsPanel.getPreferredSize().width <= available.width) {
            available.width = tabsPanel.getPreferredSize().width;
            nextContainer.setVisible(false);
            prevContainer.setVisible(false);
        } else {
            nextContainer.setVisible(true);
            prevContainer.setVisible(true);
            available.width -= getOuterWidth(nextContainer);
            available.width -= getOuterWidth(prevContainer);
            // Once the arrows are shown, no width may be left for the tabs; that case is treated
            // as a hard error.
            if (available.width <= 0) {
                throw new RuntimeException("Too small width");
            }
        }
        // Preferred and minimum are both set to the computed size so the grid bag layout keeps it;
        // super.doLayout then places every column using it.
        this.scrollPane.setPreferredSize(available);
        this.scrollPane.setMinimumSize(available);
        this.revalidate();
        updateArrowButtons();
        super.doLayout();
    }

    private int getButtonsWidth() {
        int res = getOuterWidth(upgradePanel);
        if (newTabContainer.isVisible()) {
            res += getOuterWidth(newTabContainer);
        }
        return res;
    }

    private int getOuterWidth(JComponent c) {
        // Adds the component's own left and right insets to its preferred width.
        return c.getPreferredSize().width + c.getInsets().right + c.getInsets().left;
    }

    public void selectTab(InstrumentPanel tab) {
        // The tab must have been registered through addTab; otherwise the call logs and throws.
        if (!tabs.contains(tab)) {
            Log.error("No such tab was registered: " + tab + " | " + tabs);
            throw new RuntimeException("No such tab was registered");
        }
        if (selectedTab != null) {
            selectedTab.setActive(false);
        }
        selectedTab = tab;
        selectedTab.setActive(true);

        // Scrolls just enough to bring the tab fully into view, dropping any pending offset.
        // Example: with the view at 0 to 400 and the tab at 380 to 480, it scrolls by 80. A tab
        // wider than the view is aligned on its right edge.
        Rectangle tabBounds = tab.getBounds();
        JViewport viewport = scrollPane.getViewport();
        Rectangle viewRect = viewport.getViewRect();
        if (tabBounds.getMaxX() > viewRect.getMaxX()) {
            scrollBy((int) (tabBounds.getMaxX() - viewRect.getMaxX()), false);
        } else if (tabBounds.getMinX() < viewRect.getMinX()) {
            scrollBy((int) (tabBounds.getMinX() - viewRect.getMinX()), false);
        }
    }

    public void addTab(InstrumentPanel tab) {
        tabs.add(tab);
        tabsPanel.add(tab);
        tab.addDragListener(new InstrumentPanel.DragListener() {
            @Override
            public void instrumentPanelDrag(
                InstrumentPanel instrumentPanel,
                MouseEvent mouseEvent,
                int dx,
                int dy,
                int dAngle,
                int dZoom
            ) {
                // In screen coordinates: a pointer past the next arrow's left edge scrolls right,
                // a pointer left of the previous arrow's right edge scrolls left, and anywhere
                // else edge scrolling stops.
                if (
                    nextContainer.isVisible() && mouseEvent.getLocationOnScreen().x > nextContainer.getLocationOnScreen().x
                ) {
                    startEdgeScroll(1);
                } else if (
                    nextContainer.isVisible() && mouseEvent.getLocationOnScreen().x < prevContainer.getLocationOnScreen().x + prevContainer.getWidth()
                ) {
                    startEdgeScroll(-1);
                } else {
                    startEdgeScroll(0);
                }
                int index = tabs.indexOf(tab);
                // Swap with the next one
                if (dx > 0) {
                    if (index < tabs.size() - 1) {
                        // The dragged tab moves one place right once dx exceeds its own preferred
                        // width: with width 120 and dx 130, index 2 becomes 3. Only the list
                        // changes; revalidating tabsPanel lets its layout show the new order.
                        if (dx > tab.getPreferredSize().getWidth()) {
                            tabs.remove(tab);
                            tabs.add(index + 1, tab);
                            tabsPanel.revalidate();
                        }
                    }
                }
                // Swap with the previous one
                if (dx < 0) {
                    if (index > 0) {
                        // Moving left compares against the width of the previous tab, the one it
                        // would swap with; at most one swap happens per event.
                        if (- dx > tabs.get(index - 1).getPreferredSize().getWidth()) {
                            tabs.remove(tab);
                            tabs.add(index - 1, tab);
                            tabsPanel.revalidate();
                        }
                    }
                }
            }
        });
        tab.addDropListener(new InstrumentPanel.DropListener() {
            @Override
            public void instrumentPanelDrop(InstrumentPanel instrument, MouseEvent mouseEvent, int dx, int dy, int dAngle, int dZoom) {
                // Dropping the tab stops any edge scrolling.
                startEdgeScroll(0);
            }
        });
        // Revalidating lets doLayout recompute whether the tabs now overflow and whether the
        // arrows show.
        scrollPane.revalidate();
        revalidate();
        repaint();
    }

    /**
     * Direction of the running edge scroll: -1 for left, 1 for right, 0 for none.
     */
    private int edgeDirection = 0;
    private Timer edgeScrollTimer = null;
    private void startEdgeScroll(int direction) {
        // Repeated drag events with the same direction leave the running timer alone.
        if (edgeDirection == direction) {
            return; // nothing to do
        }
        if (edgeScrollTimer != null) {
            edgeScrollTimer.cancel();
            edgeScrollTimer = null;
        }
        if (direction != 0) {
            // Each tick scrolls 10 pixels in the given direction, keeping the pending offset, and
            // then schedules the next tick. The loop runs until a call with another direction,
            // including 0 from a drop, cancels it.
            edgeScrollTimer = TimerFactory.createTimer();
            edgeScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        SwingUtilities.invokeAndWait(() -> {
                            if (edgeScrollTimer == null) {
                                return;
                            }
                            scrollBy(direction * 10, true);
                            // Cleared so that the following call skips the same-direction early
                            // return and schedules the next tick.
                            edgeDirection = 0;
                            startEdgeScroll(direction);
                        });
                    } catch (InvocationTargetException | InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }, 15);
        }
        edgeDirection = direction;
    }

    public void removeTab(InstrumentPanel tab) {
        // The removal doubles as the registration check; an unknown tab is logged and throws.
        if (!tabs.remove(tab)) {
            Log.error("No such tab was registered (removeTab): " + tab + " | " + tabs);
            throw new RuntimeException("No such tab was registered");
        }
        tabsPanel.remove(tab);
        tabsPanel.revalidate();
        revalidate();
        repaint();
    }

    public boolean hasTabs() {
        return !tabs.isEmpty();
    }

    public boolean hasNamedTab() {
        // nearestTabName(0) is non-null only when some tab reports hasData and has a non-null
        // symbol.
        return hasTabs() && nearestTabName(0) != null;
    }

    public boolean containsTab(InstrumentPanel tab) {
        return tabs.contains(tab);
    }

    public int indexOfTab(InstrumentPanel tab) {
        return tabs.indexOf(tab);
    }

    public String nearestTabName(int index) {
        String name = null;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < tabs.size(); i++) {
            InstrumentPanel tab = tabs.get(i);
            int distance = Math.abs(i - index);
            // Among tabs with data, the closest index wins, and <= lets a later tab win a tie: for
            // index 2 with data at 1 and 3, tab 3's symbol is returned. The result is null when no
            // tab has data.
            if (tab.hasData() && (distance <= minDistance)) {
                minDistance = distance;
                name = tab.getSymbol();
            }
        }
        return name;
    }

    public void setNewTabVisible(boolean newTabVisible) {
        // Revalidates only on a real change, so that doLayout recounts the buttons width.
        if (newTabContainer.isVisible() != newTabVisible) {
            newTabContainer.setVisible(newTabVisible);
            this.revalidate();
        }
    }

    public JButton getNewTabButton() {
        return newTabButton;
    }

    public int getFreeWidth() {
        // The same width doLayout starts from, before any arrow widths are taken off.
        return getWidth() - getButtonsWidth();
    }

    public TabPopupMenu getMenu() {
        return menu;
    }

    public void setMoreEnabled(boolean b) {
        moreButton.setEnabled(b);
    }

    public ArrayList<InstrumentPanel> getTabs() {
        // Returns the live list shared with the layout, so changes made through it affect the tab
        // order.
        return tabs;
    }

    public InstrumentPanel getSelectedTab() {
        return selectedTab;
    }

    /**
     * The new list replaces the field and is handed to the layout, keeping both on the same
     * object; tabsPanel's children are not changed here.
     */
    public void setTabs(ArrayList<InstrumentPanel> tabs) {
        this.tabs = tabs;
        ((InstrumentPanelLayout) tabsPanel.getLayout()).setPanels(this.tabs);
        tabsPanel.invalidate();
    }
}
