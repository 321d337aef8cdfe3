/*
 * Debug window whose "Panels" menu is built as a tree from each registered panel's menu path.
 * Choosing a leaf item swaps that panel into the window's single content area.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class DebugControlsFrame extends JFrame {
	
	/**
	 * Panels are created once and shared by every frame; a Swing component has one parent, so
	 * showing a panel in one frame takes it out of another.
	 */
	private static final DebugPanelSource[] panels = new DebugPanelSource[] {
		new DotClusteringPanel()
	};

	/**
	 * Create the frame.
	 */
	public DebugControlsFrame() {
		setTitle("Debug controls");
		// The window's close button does nothing.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 550, 400);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		
		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		getContentPane().add(panel, gbc_panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu mnNewMenu = new JMenu("Panels");
		menuBar.add(mnNewMenu);
		
		// For a path such as {"Dots", "Clustering"}, the loop finds or creates a "Dots" submenu
		// under "Panels" and then adds a "Clustering" item to it; an empty path adds nothing.
		for (DebugPanelSource p: panels) {
			String[] path = p.getMenuPath();
			JMenu currentMenu = mnNewMenu;
			for (int i = 0; i < path.length; i++) {
				String segment = path[i];
				if (i == path.length - 1) {
					// last, i.e. last element
					JMenuItem item = new JMenuItem(segment);
					item.addActionListener(e -> {
						panel.removeAll();
						panel.add(p.getPanel());
						panel.revalidate();
						panel.repaint();
					});
					currentMenu.add(item);
				} else {
					// directory
					JMenu menu = null;
					// When several submenus share a segment's text, the last one found is reused;
					// non-menu items with that text are skipped.
					for (int ii = 0; ii < currentMenu.getItemCount(); ii++) {
						JMenuItem item = currentMenu.getItem(ii);
						if (!(item instanceof JMenu)) {
							continue;
						}
						if (item.getText().equals(segment)) {
							menu = (JMenu) item;
						}
					}
					if (menu != null) {
						currentMenu = menu;
					} else {
						menu = new JMenu(segment);
						currentMenu.add(menu);
						currentMenu = menu;
					}
				}
			}
		}
	}
	

}
