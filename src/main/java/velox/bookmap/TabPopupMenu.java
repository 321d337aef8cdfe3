/*
 * Holds the popup menu behind the tab bar's more button. Each item is keyed by its text and starts
 * disabled until setItemEnabled. On selection an item passes its text to every registered
 * listener, in registration order. The owner's more button is enabled when the first item arrives
 * and disabled when the last one is removed.
 */
package velox.bookmap;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import velox.common.Utils;

public class TabPopupMenu {

    @FunctionalInterface
    public static interface MenuActionListener {
        void onItemSelected(String item);
    }

    private final ArrayList<MenuActionListener> listeners = new ArrayList<>();
    private final JPopupMenu menu = new JPopupMenu();
    private final HashMap<String, JMenuItem> itemsMap = new HashMap<>();
    private final TabBarPanel owner;

    public TabPopupMenu(TabBarPanel owner) {
        this.owner = owner;
    }

    public void showAt(Component invoker, int x, int y) {
        Utils.checkEdt();
        menu.show(invoker, x ,y);
    }

    public void addListener(MenuActionListener listener) {
        Utils.checkEdt();
        listeners.add(listener);
    }

    public void addItem(String el) {
        JMenuItem item = new JMenuItem(el);
        item.setEnabled(false);
        item.addActionListener(event -> {
            for (MenuActionListener listener : listeners) {
                listener.onItemSelected(el);
            }
        });
        menu.add(item);
        // Item names must be unique; a repeated name throws.
        JMenuItem old = itemsMap.put(el, item);
        if (old != null) {
            throw new RuntimeException("Menu item " + el + " was added twice");
        }
        if (itemsMap.size() == 1) {
            owner.setMoreEnabled(true);
        }
    }

    public void removeItem(String el) {
        JMenuItem item = itemsMap.remove(el);
        menu.remove(item);
        if (itemsMap.size() == 0) {
            owner.setMoreEnabled(false);
        }
    }

    public void setItemEnabled(String item, boolean enabled) {
        // The item must have been added, since an unknown name has no map entry.
        itemsMap.get(item).setEnabled(enabled);
    }
}
