/*
 * Table model with no rows whose columns are the ColumnTypes read from the settings at
 * construction; it supplies the column count, the header names and, as cell values, the types.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import velox.config.beans.ColumnSettings;

class ColumnTableModel extends AbstractTableModel {

	/**
	 * Filled only in the constructor, so columns added later never appear here.
	 */
	private List<ColumnType> types = new ArrayList<>();

	public ColumnTableModel(List<ColumnSettings> settings) {
		super();

		for (ColumnSettings s : settings) {
			this.types.add(ColumnType.valueOf(s.getType()));
		}
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public int getColumnCount() {
		return this.types.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return this.types.get(columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return this.types.get(column).getDisplayName();
	}
}
