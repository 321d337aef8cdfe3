/*
 * Callback interface handed a Swing TableColumnModel through its single method.
 */
package velox.bookmap;

import javax.swing.table.TableColumnModel;

public interface ColumnModelListener {
    abstract public void onColumnModelChanged(TableColumnModel newModel);
}
