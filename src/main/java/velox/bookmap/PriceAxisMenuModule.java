/*
 * Specialises the popup menu for the price axis. It adds hide, lock and show-axis items for the
 * symbol under the pointer above a reduced set of standard items, and turns tooltips on. The
 * symbol is looked up once per menu build through PriceAxisListener using an axis-local x. The
 * menu actions then call back into that listener with the symbol captured at build time.
 */
package velox.bookmap;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class PriceAxisMenuModule extends PopupMenuModule {

    /**
     * Of the option groups, only the tooltip, time slices, events list and crosshair stay on; the
     * private constructor means only the outer class creates it.
     */
    static class PriceAxisMenuOptions extends MenuOptions {
        private PriceAxisMenuOptions() {
        }

        @Override
        protected boolean showTradingItems() {
            return false;
        }

        @Override
        protected boolean showWindowItems() {
            return true;
        }

        @Override
        protected boolean showChartSettings() {
            return false;
        }

        @Override
        protected boolean showDrawingItems() {
            return true;
        }

        @Override
        protected boolean showSettingsItems() {
            return false;
        }

        @Override
        protected boolean showPresetItems() {
            return false;
        }

        @Override
        protected boolean showHotkeyItems() {
            return true;
        }

        @Override
        protected boolean showSnapshotItems() {
            return true;
        }

        @Override
        protected boolean showSoundAlertItems() {
            return false;
        }

        @Override
        protected boolean showLayoutItems() {
            return false;
        }

        @Override
        protected boolean showAxisItems() {
            return false;
        }

        @Override
        protected boolean showFooterItems() {
            return false;
        }
    }

    public interface PriceAxisListener {
        public String getSymbolAt(int x);

        public boolean isAxisLocked(String symbol);

        public void hidePriceAxis(String symbol);

        public void setAxisLocked(String symbol, boolean b);

        public void addAxisMenuItems(JMenu menu);
    }

    private final PriceAxisListener axisListener;

    public PriceAxisMenuModule(SettingsNavigator chart, PixelRange axis, PriceAxisListener axisListener) {
        super(chart, axis);
        this.axisListener = axisListener;
    }

    @Override
    protected List<Component> getExtraComponents(int x, int y) {
        List<Component> items = new ArrayList<>();

        // getSymbolAt receives the axis-local x, not the component x of the event.
        int localX = axis.toLocal(x);
        String symbol = axisListener.getSymbolAt(localX);

        JMenuItem hideItem = new JMenuItem("Hide price axis");
        // The symbol is captured when the menu is built, so the action targets that symbol even if
        // the axis changes before the click.
        hideItem.addActionListener(e -> {
            axisListener.hidePriceAxis(symbol);
        });
        JCheckBoxMenuItem lockItem = new JCheckBoxMenuItem("Lock price axis");
        lockItem.addActionListener(e -> {
            // The checkbox has already toggled when the action fires, so isSelected gives the new
            // lock state.
            axisListener.setAxisLocked(symbol, lockItem.isSelected());
        });
        JMenu showMenu = new JMenu("Show price axis...");
        // With no symbol under the pointer, hide and lock are disabled, but isAxisLocked is still
        // called with null to set the checkbox.
        hideItem.setEnabled(symbol != null);
        lockItem.setSelected(axisListener.isAxisLocked(symbol));
        lockItem.setEnabled(symbol != null);
        // The show submenu is filled by the listener and stays enabled whatever the symbol.
        axisListener.addAxisMenuItems(showMenu);

        items.add(hideItem);
        items.add(lockItem);
        items.add(showMenu);

        return items;
    }

    @Override
    public boolean isTooltipEnabled() {
        return true;
    }

    @Override
    protected MenuOptions createMenuOptions() {
        return new PriceAxisMenuOptions();
    }
}
