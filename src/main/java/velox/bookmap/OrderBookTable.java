/*
 * A JTable that draws LabeledFlag cells in buyer or seller text colors, chosen by each flag's
 * enabled field. The two colors are read from ColorManager when the table is built.
 */
package velox.bookmap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class OrderBookTable extends JTable {

	private DefaultTableCellRenderer buyerRenderer = new DefaultTableCellRenderer();
	private DefaultTableCellRenderer sellerRenderer = new DefaultTableCellRenderer();

	
	public OrderBookTable(){
		initRenderers();
	}
	
	/**
	 * Calling this again rereads both colors from ColorManager into the shared renderers.
	 */
	public void initRenderers(){
		buyerRenderer.setForeground(ColorManager.getInstance().getColor("Buyers"));
		sellerRenderer.setForeground(ColorManager.getInstance().getColor("Sellers"));
	
	}
	
	
	// Flag cells are colored as buyers or sellers; other cells use the default renderer
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		Object value=getValueAt(row, column);
		// The exact-class test means subclasses of LabeledFlag fall through to the default
		// renderer.
		if (value.getClass()==LabeledFlag.class)
			return ((LabeledFlag)value).enabled?buyerRenderer:sellerRenderer;		
		else
			return super.getCellRenderer(row,column);		
	}

}
