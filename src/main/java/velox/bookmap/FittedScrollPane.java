/*
 * A scroll pane whose preferredSize adds room for the vertical scrollbar when the view is taller
 * than the visible area, then clamps to the maximum size.
 */
package velox.bookmap;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FittedScrollPane extends JScrollPane {

	public FittedScrollPane(JComponent view) {
		super(view);
	}

	public FittedScrollPane() {
		super();
	}
	
	@Override
	public Dimension preferredSize() {
		Dimension dim = super.preferredSize();
		Dimension headerSize = getViewport().getView().getPreferredSize();
		// Adding the bar's width keeps the bar from covering the view's right edge.
		if (getViewport().getExtentSize().height < headerSize.height) {
			dim.width += getVerticalScrollBar().getPreferredSize().width;
		}
		Dimension maxSize = getMaximumSize();
		if (maxSize != null && dim != null) {
			dim.width = Math.min(dim.width, maxSize.width);
			dim.height = Math.min(dim.height, maxSize.height);
		}
		return dim;
	}
	
}
