/*
 * Places a dialog beside the table column under a stored anchor point. setAnchor records the
 * anchor, and computePosition finds the column whose span holds the anchor's x. It puts the
 * dialog's right edge at that column's left edge and keeps the dialog on screen.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

public class DialogPlacer {

	private static DialogPlacer instance;

	/**
	 * Created on first call; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized DialogPlacer getInstance() {
		if (instance == null) {
			instance = new DialogPlacer();
		}

		return instance;
	}

	private int anchorScreenX = 0;

	int anchorX = 0;
	int anchorY = 0;

	/**
	 * anchorScreenX keeps x before conversion to screen coordinates, while anchorX and anchorY
	 * hold the converted point; the copy leaves the caller's point untouched.
	 */
	public void setAnchor(Point position, Component component) {
		position = new Point(position);
		anchorScreenX = position.x;
		SwingUtilities.convertPointToScreen(position, component);
		anchorX = position.x;
		anchorY = position.y;
	}

	public Point computePosition(BookmapGlPanel bookMapPanel, JDialog dialog) {
		return computeDialogLocation(bookMapPanel, anchorScreenX, anchorY, dialog.getWidth(),
				dialog.getHeight());
	}

	private static Point computeDialogLocation(BookmapGlPanel bookMapPanel, int mouseX, int mouseY, int dialogWidth,
			int dialogHeight) {
		if (bookMapPanel == null) {
			Log.warn("ColumnDialog could not be places correctly");
			return new Point(0, 0);
		}

		int sum = 0;
		int columnWidth = 0;
		// Widths 100, 80, 120 and mouseX 150: sum becomes 100, then column 1 ends past 150,
		// leaving sum 100 and columnWidth 80.
		for (int i = 0; i < bookMapPanel.getColumnCount(); ++i) {
			SettingsColumn column = (SettingsColumn) bookMapPanel.getColumnTable().getColumnModel()
					.getColumn(i);
			columnWidth = column.getWidth();
			if (sum + columnWidth <= mouseX) {
				sum += columnWidth;
				continue;
			}

			break;
		}

		int x = sum - dialogWidth;
		int y = mouseY;

		Point columnPosition = new Point(x, 0);
		SwingUtilities.convertPointToScreen(columnPosition, bookMapPanel);
		int realColumnX = columnPosition.x;

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension size = tk.getScreenSize();

		// Moves the dialog up so its bottom stays on screen.
		int dialogY = Math.min(y, size.height - dialogHeight);
		int dialogX = realColumnX;

		// if the dialog is off-screen, try to move it to the right or overlap it with the
		// column
		if (dialogX < 0) {
			// Same numbers with a 200-wide dialog: the column x is 100 - 200 = -100 before
			// conversion; if the screen x is negative and there is room, the dialog goes to that x
			// + 80 + 200.
			if (realColumnX + columnWidth + dialogWidth * 2 < size.width) {
				dialogX = realColumnX + columnWidth + dialogWidth;
			} else {
				dialogX = realColumnX + (columnWidth + dialogWidth) / 2;
			}
		}

		return new Point(dialogX, dialogY);
	}
}
