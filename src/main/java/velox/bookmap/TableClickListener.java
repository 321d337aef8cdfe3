/*
 * Turns mouse clicks on the alerts table into clicks on the button a cell holds, since painted
 * button cells cannot be pressed directly.
 */
package velox.bookmap;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JTable;

class TableClickListener extends MouseAdapter {

    private final JTable table;

    public TableClickListener(JTable table) {
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int col = table.getColumnModel().getColumnIndexAtX(e.getX());
        // Assumes every row has the same height: y 40 with 16-pixel rows maps to row 2. The check
        // below drops clicks outside the table's rows and columns.
        int row = e.getY() / table.getRowHeight();

        if (row < table.getRowCount() && row >= 0 && col < table.getColumnCount() && col >= 0) {
            Object value = table.getValueAt(row, col);
            if (value instanceof JButton) {
                JButton button = ((JButton) value);
                button.doClick(0);
            }
        }
    }

}
