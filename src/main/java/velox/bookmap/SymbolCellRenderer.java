/*
 * Renders symbol list entries. When the symbol combo is editable, each row is a
 * DeletableLabelPanel whose icon shows only on the selected row, and a RemoveItemMouseAdapter is
 * attached to the list.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class SymbolCellRenderer implements ListCellRenderer {
	/**
	 * Remembered so the mouse listener is added to a list only once, even though rendering runs
	 * for every cell.
	 */
	private MouseListener hoverListener = null;
	private DefaultListCellRenderer renderer = new DefaultListCellRenderer();
	final SubscribeDialog dialog;
	SymbolCellRenderer(SubscribeDialog dialog) {
		this.dialog = dialog;
	}
	public Component renderItem(JList<? extends String> list, String value, int index,
			boolean isSelected, boolean cellHasFocus) {
		Component comp = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (!dialog.symbolCombo.isEditable()) {
			return comp;
		}
		boolean addHoverListener = true;
		for (MouseListener l : list.getMouseListeners()) {
			if (l == hoverListener) {
				addHoverListener = false;
				break;
			}
		}
		
		Dimension size;
		{
			Dimension originalSize = comp.getPreferredSize();
			// keeps list items no wider than the symbol combo box
			size = new Dimension(Math.min(originalSize.width, dialog.symbolCombo.getWidth()), originalSize.height);
		}
			
		if (addHoverListener) {
			hoverListener = new RemoveItemMouseAdapter(this, list, size);
			list.addMouseListener(hoverListener);
		}
			
		DeletableLabelPanel panel = new DeletableLabelPanel(value);
		panel.setPreferredSize(size);
		panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		panel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		panel.setIconVisible(isSelected);
			
		return panel;
	}
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The raw interface passes Object, so the value is cast to String.
		return renderItem(list, (String) value, index, isSelected, cellHasFocus);
	}
}
