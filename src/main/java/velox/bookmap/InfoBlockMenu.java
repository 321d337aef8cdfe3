/*
 * Context menu for a panel built from info blocks: a Configure submenu holds one check box per
 * block plus a radio group choosing how P&L is shown, and ticking a box shows or hides the
 * matching block panel. Initial visibility comes from the block states saved in settings, falling
 * back to the PanelTypes defaults. On each change the panel's tag is added to or removed from the
 * registry, an empty selection is replaced by the default set, and separators are adjusted so the
 * first visible block shows none.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import velox.config.beans.TradeControlPanelSettings;
import velox.config.beans.TradeControlPanelSettings.InfoBlockPanelState;
import velox.config.beans.TradeControlPanelSettings.PnlType;

class InfoBlockMenu extends PanelWrapper {
    private ArrayList<InfoBlockMenu.InfoBlock> infoBlocks;
    private ArrayList<JCheckBoxMenuItem> menuItems;
    private TradeControlPanelSettings settings;
    /**
     * Starts true so that selections made during construction do not trigger the check box
     * listeners; cleared once the menu is built.
     */
    boolean updating = true;

    public InfoBlockMenu(JPanel origPanel, String tag, ItemRegistry manager, ArrayList<InfoBlockMenu.InfoBlock> infoBlocks, TradeControlPanelSettings settings) {
        super(origPanel, tag, manager, false);
        this.infoBlocks = infoBlocks;
        this.settings = settings;
        this.menuItems = new ArrayList<>();
        this.buildMenu(this.popupMenu, true, MenuMode.BOTH);
        this.updating = false;
    }

    @Override
    protected void buildMenu(JPopupMenu popupMenu, boolean active, MenuMode mode) {
        // The menu is built in three passes: the base class's MOVEHIDE entries, then this class's
        // Configure submenu, then the base class's GLOBAL entries last.
        super.buildMenu(popupMenu, active, MenuMode.MOVEHIDE);
        this.popupMenu.addSeparator();
        JMenu configureMenu = new JMenu("Configure...");
        this.popupMenu.add(configureMenu);

        // Check boxes are added in the same order as infoBlocks, so index i of menuItems matches
        // block i; the other methods rely on this.
        for (int i = 0; i < this.infoBlocks.size(); ++i) {
            JCheckBoxMenuItem b = new JCheckBoxMenuItem(this.infoBlocks.get(i).toString());
            this.menuItems.add(b);
            b.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only user clicks arrive here with updating false; every check box is then
                    // applied to its block panel before relayout.
                    if (!InfoBlockMenu.this.updating) {
                        InfoBlockMenu.this.onItemsChanged(true);
                        InfoBlockMenu.this.refreshLayout();
                    }

                }
            });
            configureMenu.add(this.menuItems.get(i));
        }

        // Add PnlType items
        ButtonGroup group = new ButtonGroup();
        configureMenu.add(new JSeparator());
        // The radio button for the saved P&L type starts selected, the ButtonGroup keeps just one
        // selected, and each choice writes straight to settings.
        PnlType type = this.settings.getPnlType();

        JRadioButtonMenuItem cur = new JRadioButtonMenuItem("P&L in currency", (type == PnlType.CURRENCY));
        cur.addActionListener(e -> {
            this.settings.setPnlType(PnlType.CURRENCY);
        });
        group.add(cur);
        configureMenu.add(cur);

        JRadioButtonMenuItem tick = new JRadioButtonMenuItem("P&L in ticks", (type == PnlType.TICKS));
        tick.addActionListener(e -> {
            this.settings.setPnlType(PnlType.TICKS);
        });
        group.add(tick);
        configureMenu.add(tick);

        JRadioButtonMenuItem points = new JRadioButtonMenuItem("P&L in points", (type == PnlType.POINTS));
        points.addActionListener(e -> {
            this.settings.setPnlType(PnlType.POINTS);
        });
        group.add(points);
        configureMenu.add(points);

        this.loadState();
        super.buildMenu(popupMenu, active, MenuMode.GLOBAL);
    }

    /**
     * Registers the tag when at least one block is ticked; when none is, it removes the tag and
     * falls back to the defaults. With updateVisibility false the panels keep their current
     * visibility. Separators are recomputed either way.
     */
    private void onItemsChanged(boolean updateVisibility) {
        boolean anySelected = false;

        for (int i = 0; i < this.menuItems.size(); ++i) {
            if (this.menuItems.get(i).isSelected()) {
                anySelected = true;
            }

            if (updateVisibility) {
                this.infoBlocks.get(i).setPanelVisible(this.menuItems.get(i).isSelected());
            }
        }

        if (!anySelected) {
            this.manager.removeItem(this.tag);
            this.selectDefaults();
        } else {
            this.manager.addItem(this.tag);
        }

        this.addForwardingListeners();
    }

    /**
     * Ticks and shows every block except the one named "realised P&L", which is hidden; updating
     * suppresses the listeners meanwhile, so this does not re-enter onItemsChanged.
     */
    private void selectDefaults() {
        this.updating = true;

        for (int i = 0; i < this.menuItems.size(); ++i) {
            if (!"realised P&L".equals(this.infoBlocks.get(i).name)) {
                this.infoBlocks.get(i).setPanelVisible(true);
                this.menuItems.get(i).setSelected(true);
            } else {
                this.infoBlocks.get(i).setPanelVisible(false);
                this.menuItems.get(i).setSelected(false);
            }
        }

        this.updating = false;
        this.refreshLayout();
        this.manager.addItem(this.tag);
    }

    // Hides the separators of the first visible block and shows those of all others
    public void addForwardingListeners() {
        // True until the first visible block is reached; hidden blocks before it, and every block
        // after it, get their separators shown.
        boolean seenFirst = true;

        for (InfoBlockMenu.InfoBlock block : this.infoBlocks) {
            if (seenFirst && block.isPanelVisible()) {
                for (Component c : block.getPanel().getComponents()) {
                    if (c instanceof JSeparator) {
                        c.setVisible(false);
                    }
                }

                seenFirst = false;
                continue;
            }

            for (Component c : block.getPanel().getComponents()) {
                if (c instanceof JSeparator) {
                    c.setVisible(true);
                }
            }
        }

    }

    public void updateAddMenu() {
        this.selectDefaults();
    }

    private void refreshLayout() {
        this.manager.refresh();
    }

    /**
     * Applies saved or default visibility to each block, mirrors it onto the check boxes, then
     * registers the tag and refreshes; if nothing ends up visible, onItemsChanged swaps in the
     * defaults.
     */
    private void loadState() {
        ArrayList<InfoBlockPanelState> states = this.settings.getInfoBlockStateList();
        // Holding the list's monitor keeps other code that locks the same list from changing it
        // while it is read.
        synchronized (states) {
            for (InfoBlockMenu.InfoBlock block : this.infoBlocks) {
                block.setPanelVisible(this.isBlockVisible(block.getName(), states));
            }

            for (int i = 0; i < this.infoBlocks.size(); ++i) {
                boolean visible = this.infoBlocks.get(i).isPanelVisible();
                this.menuItems.get(i).setSelected(visible);
            }
        }

        this.onItemsChanged(false);
        this.manager.refresh();
        this.manager.addItem(this.tag);
    }

    /**
     * Unknown names are hidden, and a saved entry for the name wins. Otherwise the default at the
     * same index is used, e.g. a known block at position 2 of infoFieldNames with no saved entry
     * takes infoFieldDefaults[2].
     */
    private boolean isBlockVisible(String blockName, ArrayList<InfoBlockPanelState> state) {
        if (!this.isKnownBlock(blockName)) {
            return false;
        }

        for (InfoBlockPanelState blockState : state) {
            if (blockName.equals(blockState.getName())) {
                return blockState.isVisible();
            }
        }

        for (int i = 0; i < PanelTypes.infoFieldNames.length; ++i) {
            if (PanelTypes.infoFieldNames[i].equals(blockName)) {
                return PanelTypes.infoFieldDefaults[i];
            }
        }

        return false;
    }

    private boolean isKnownBlock(String block) {
        String[] knownBlocks = PanelTypes.infoFieldNames;

        for (String knownBlock : knownBlocks) {
            if (knownBlock.equals(block)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pairs a block's panel with the name shown in the menu; visibility is read from and written
     * to the panel itself.
     */
    static class InfoBlock {
        private JPanel panel;
        private String name;

        public InfoBlock(JPanel panel, String name) {
            this.panel = panel;
            this.name = name;
        }

        public boolean isPanelVisible() {
            return this.panel.isVisible();
        }

        public void setPanelVisible(boolean visible) {
            this.panel.setVisible(visible);
        }

        public String getName() {
            return this.name;
        }

        public JPanel getPanel() {
            return this.panel;
        }

        @Override
        public String toString() {
            return this.getName();
        }
    }
}
