/*
 * Source of a debug panel and where its item sits in the menu.
 */
package velox.bookmap;

import javax.swing.JPanel;

public interface DebugPanelSource {
	String[] getMenuPath();
	JPanel getPanel();
}
