package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Contains one of available panels and provides some constant information used
 * to work with panels in ItemRegistry
 */
public class PanelWrapper {
    /**
     * The wrapped component; every geometry and visibility call is delegated to it.
     */
    protected JPanel panel;

    protected String tag;

    /**
     * Position of the panel in the manager's ordering. It starts at 0 and is reset to 0 by every
     * setVisible call.
     */
    private int order;

    protected ItemRegistry manager;

    protected JPopupMenu popupMenu;

    /**
     * Guards enable and disable so the background change and renameItem run once per state change.
     * Repeated calls with the same state do nothing.
     */
    private boolean active;

    protected JMenuItem addMenu;

    protected ArrayList<JMenuItem> addItems;

    private double scale;

    protected JMenuItem hideItem;

    /**
     * BOTH adds the hide/move entries and the global entries. MOVEHIDE adds only the hide, move
     * and customize entries. GLOBAL adds only the separator, the "Add panel..." submenu and
     * "Restore".
     */
    public static enum MenuMode {
        BOTH, MOVEHIDE, GLOBAL
    }

    /**
     * Constructs new PanelWrapper to contain panel
     * 
     * @param panel
     *            the panel contained in this wrapper
     * @param tag
     *            id of the panel that shouldn't be null
     * @param manager
     *            reference to ItemRegistry manager, that manages this wrapper
     */
    public PanelWrapper(final JPanel panel, final String tag, final ItemRegistry manager) {
        this(panel, tag, manager, true);
    }

    /**
     * With addMenu false the popup stays empty here, and addItems and addMenu stay null. buildMenu
     * must then run with BOTH or GLOBAL before refresh or the popup is used, because updateAddMenu
     * iterates addItems.
     */
    protected PanelWrapper(final JPanel panel, final String tag, final ItemRegistry manager, final boolean addMenu) {
        // Fails before any field is set. matchesTag and buildMenu call methods on tag and rely on
        // it being non-null.
        if (tag == null)
            throw new NullPointerException(this.getClass().getName() + " tag can't be null");
        this.panel = panel;
        this.tag = tag;
        this.manager = manager;
        this.popupMenu = new JPopupMenu();
        popupMenu.setBorder(BorderFactory.createEtchedBorder());

        if (addMenu) {
            buildMenu(popupMenu, addMenu, MenuMode.BOTH);
        }
        this.order = 0;
        this.scale = 1;
        this.active = false;
    }

    /**
     * In enable, active becomes true before renameItem runs. In disable, renameItem runs while
     * active is still true.
     */
    public void enable() {
        if (!active) {
            this.active = true;
            setBackground(PanelTypes.dragBackground);
            manager.renameItem(tag);
        }
    }

    public void disable() {
        if (active) {
            setBackground(PanelTypes.defaultBackground);
            manager.renameItem(tag);
            this.active = false;
        }
    }

    /**
     * Sets bounds to wrapped panel
     * 
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     * @param width
     *            the width
     * @param height
     *            the height
     */
    public void setBounds(final int x, final int y, final int width, final int height) {
        panel.setBounds(x, y, width, height);
    }

    /**
     * Returns tag of the panel that can't be null
     * 
     * @return tag of the panel
     */
    public String getTag() {
        return tag;
    }

    /**
     * Returns minimum X coordinate so the panel fits into this coordinate
     * 
     * @return minimum X bound of the panel
     */
    public int getX() {
        return panel.getX();
    }

    /**
     * Returns minimum Y coordinate so the panel fits into this coordinate
     * 
     * @return minimum Y bound of the panel
     */
    public int getY() {
        return panel.getY();
    }

    /**
     * Returns width of the panel
     * 
     * @return the width of the panel
     */
    public int getWidth() {
        return panel.getWidth();
    }

    /*
     * Changes background of the panel of this wrapper
     */
    public void setBackground(final Color color) {
        ComponentUtils.setBackgroundColor(panel, color);
    }

    /**
     * Checks if provided tag matches with tag of this wrapper
     * 
     * @param tag
     *            the tag to check
     * @return true if the tag of this wrapper equals to provided, false
     *         otherwise
     */
    public boolean matchesTag(final String tag) {
        if (tag == null)
            return false;
        return this.tag.equals(tag);
    }

    /**
     * Returns maximum possible height of panel, however arbitrary height up to
     * this height can be set
     * 
     * @return height of this panel
     */
    public int getHeight() {
        // Reports the maximum height, not the current one. fitsBelow, isAbove and containsY
        // therefore measure against the maximum height.
        return (int) panel.getMaximumSize().getHeight();
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean isVisible() {
        return panel.isVisible();
    }

    /**
     * Order is reset to 0 whether the panel is shown or hidden.
     */
    public void setVisible(final boolean value) {
        panel.setVisible(value);
        order = 0;
    }

    public void setScale(final double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    /**
     * Sets the order of the panel
     * 
     * @param order
     *            the order to set
     */
    public void setOrder(final int order) {
        this.order = order;
    }

    /**
     * Returns order of the panel
     * 
     * @return the order of this panel
     */
    public int getOrder() {
        return order;
    }

    /**
     * Returns string representation of the panel coordinates to aid
     * debugging-related tasks
     */
    @Override
    public String toString() {
        return tag + " " + "x: " + this.getX() + "|y: " + this.getY() + "|width: " + this.getWidth() + "|height:" + this.getHeight();
    }

    /**
     * Call after the panel's children are added. Only children present at this moment receive the
     * forwarding listener. Calling it twice registers every listener twice.
     */
    public void addMouseListeners() {
        if (tag == "Enable") {
            return;
        }

        addForwardingListeners();

        // When the manager is ready, a left or right click enables this item. Otherwise a
        // right-button release opens the popup at the cursor.
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent event) {
                if (manager.isReady()) {
                    return;
                }
                if (SwingUtilities.isRightMouseButton(event)) {
                    showPopup(panel, event.getX(), event.getY());
                }
            }

            @Override
            public void mouseClicked(final MouseEvent event) {
                if (manager.isReady()) {
                    if (SwingUtilities.isRightMouseButton(event) || SwingUtilities.isLeftMouseButton(event)) {
                        manager.enableItem(tag);
                    }
                }
            }
        });
    }

    private void showPopup(final JPanel panel, final int x, final int y) {
        this.refreshMenu(popupMenu);
        popupMenu.show(panel, x, y);
    }

    /**
     * Child components receive their own mouse events, so clicks on them would not reach the
     * panel's listener. Each click and release is re-dispatched to the panel with coordinates
     * converted into the panel's space. This keeps the popup position correct.
     */
    private void addForwardingListeners() {
        MouseAdapter listener = new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                panel.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                panel.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, panel));
            }
        };

        addListenerRecursively(panel, listener);
    }

    /**
     * Walks every descendant depth-first and attaches the same listener instance to each.
     */
    private void addListenerRecursively(final Container container, final MouseListener listener) {
        for (Component component : container.getComponents()) {
            component.addMouseListener(listener);
            if (component instanceof Container) {
                addListenerRecursively((Container) component, listener);
            }
        }
    }

    protected void buildMenu(final JPopupMenu popupMenu, final boolean addMenu, final MenuMode menuMode) {
        if (menuMode == MenuMode.BOTH || menuMode == MenuMode.MOVEHIDE) {
            if (addMenu == true) {
                if (tag != "Order size panel") {
                    hideItem = new JMenuItem("Hide panel");
                    this.popupMenu.add(hideItem);
                    hideItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            manager.removeItem(tag);
                            updateAddMenu();
                        }
                    });
                }
                JMenuItem moveItem = new JMenuItem("Move panel");
                this.popupMenu.add(moveItem);
                moveItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        manager.selectItem(tag);
                    }
                });
                // Only this tag gets "Customize sizes", which calls disableItem instead of opening
                // another menu.
                if ("Order size panel".equals(tag)) {
                    JMenuItem customizeSizesItem = new JMenuItem("Customize sizes");
                    this.popupMenu.add(customizeSizesItem);
                    customizeSizesItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            manager.disableItem(tag);
                        }
                    });
                }
            }
        }

        if (menuMode == MenuMode.BOTH || menuMode == MenuMode.GLOBAL) {
            popupMenu.addSeparator();

            this.addMenu = new JMenu("Add panel...");
            this.popupMenu.add(this.addMenu);
            addItems = new ArrayList<>();

            for (int i = 0; i < PanelTypes.panelNamesAlt.length; i++) {
                // Copied into a final local so each listener keeps its own panel name for
                // replaceItem.
                final String name = PanelTypes.panelNamesAlt[i];
                JMenuItem addButton = new JMenuItem(name);
                addButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        manager.replaceItem(name, tag);
                        updateAddMenu();
                    }
                });
                addItems.add(addButton);
                this.addMenu.add(addButton);
            }

            // "Restore" hands the whole layout back to the manager through clearItems.
            JMenuItem restoreItem = new JMenuItem("Restore");
            restoreItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    manager.clearItems();
                }
            });
            this.popupMenu.add(restoreItem);
        }
    }

    /**
     * Runs before every popup show, so the hide entry and the "Add panel..." submenu reflect the
     * manager's current contents.
     */
    protected void refreshMenu(final JPopupMenu popupMenu) {
        updateHideItem(popupMenu);
        updateAddMenu();
    }

    /**
     * Updates "Add Panel" submenu so only non-added items are visible. If no
     * non-added items are available, the submenu is disabled
     */
    private void updateAddMenu() {
        // True only if at least one panel type is not yet added. The same flag drives the
        // manager's auto refresh and the submenu's enabled state. If addItems is empty, the flag
        // stays false and the submenu is disabled.
        boolean needsAutoRefresh = false;
        for (JMenuItem addButton : addItems) {
            if (manager.containsItem(addButton.getText())) {
                addButton.setVisible(false);
            } else {
                needsAutoRefresh = true;
                addButton.setVisible(true);
            }
        }
        manager.setAutoRefresh(needsAutoRefresh);
        addMenu.setEnabled(needsAutoRefresh);
    }

    /**
     * Only the cross instrument trading panel changes its hide entry, which is disabled while the
     * manager is empty. For that tag, hideItem must have been built.
     */
    private void updateHideItem(final JPopupMenu popupMenu) {
        switch (tag) {
            case "Cross instrument trading panel":
                hideItem.setEnabled(!manager.isEmpty());
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if bottom bound of panel is less or equal to provided y and
     * false otherwise
     * 
     * @param y
     *            the y to compare with
     * @return true if bounds of panel is less or equal to provided y and false
     *         otherwise
     */
    public boolean fitsBelow(final int y) {
        // Example: y 100 and height 50 give a bottom of 150, so fitsBelow(150) is true and
        // fitsBelow(149) is false.
        return getY() + getHeight() <= y;
    }

    /**
     * Returns true if top bound of panel is less than provided y and false
     * otherwise
     * 
     * @param y
     *            the y to compare with
     * @return true if top bound of panel is less than provided y and false
     *         otherwise
     */
    public boolean isAbove(final int y) {
        return getY() < y;
    }

    /**
     * Checks if vertical bounds of panel contains provided y
     * 
     * @param y
     *            the y to check
     * @return true if provided y is between top and bottom bounds of the panel
     *         and false otherwise
     */
    public boolean containsY(final int y) {
        // Half-open range, with the top inclusive and the bottom exclusive. With y 100 and height
        // 50 it covers 100 to 149.
        return y >= getY() && y < getY() + getHeight();
    }

    /**
     * Refreshes the "Add panel" submenu
     */
    public void refresh() {
        updateAddMenu();
    }
}
