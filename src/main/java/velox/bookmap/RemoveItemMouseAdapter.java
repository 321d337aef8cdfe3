/*
 * Mouse handler for a JList of symbol strings. A press in the rightmost strip of a cell, as wide
 * as a DeletableLabelPanel's icon label, removes the matching subscriptions through the owning
 * renderer's dialog. The filtered list is then reset with an empty filter on the event thread.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.SwingUtilities;

class RemoveItemMouseAdapter extends MouseAdapter {
    final JList list;
    final Dimension size;
    final SymbolCellRenderer owner;

    RemoveItemMouseAdapter(SymbolCellRenderer owner, JList list, Dimension size) {
        super();
        this.owner = owner;
        this.list = list;
        this.size = size;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        int currentIndex = list.locationToIndex(e.getPoint());
        // locationToIndex returns the nearest cell even for points below the last row, so the
        // bounds check rejects presses on empty list space.
        if (currentIndex < 0 || !list.getCellBounds(currentIndex, currentIndex).contains(e.getPoint())) {
            return;
        }
        // A throwaway panel with the same text and cell size, built only to measure the icon
        // label's preferred width.
        DeletableLabelPanel panel = new DeletableLabelPanel((String)(list.getModel().getElementAt(currentIndex)));
        panel.setSize(size);
        // The comparison uses the list's full width. For example, a 200 px list and a 16 px icon
        // trigger removal for x above 184.
        if (e.getPoint().x > list.getWidth() - panel.iconLabel.getPreferredSize().width) {
            owner.dialog.removeMatchingSubscriptions((String)(list.getModel().getElementAt(currentIndex)));
            //accessing list always from EDT
            SwingUtilities.invokeLater(() -> owner.dialog.updateFilteredItems(""));
        }
    }
}
