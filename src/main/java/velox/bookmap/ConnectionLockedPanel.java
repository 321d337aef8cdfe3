/*
 * Shows one wrapped message saying the active connection cannot be edited until it is
 * disconnected.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConnectionLockedPanel extends JPanel {
  /**
   * Create the panel.
   */
  public ConnectionLockedPanel() {
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Column 1 takes all extra width between two 20-pixel margins and row 0 is a 30-pixel top gap,
    // so the HTML label in cell (1, 1) stretches across and wraps.
    gridBagLayout.columnWidths = new int[] { 20, 0, 20, 0 };
    gridBagLayout.rowHeights = new int[] { 30, 0, 0, 0 };
    gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
    gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
    this.setLayout(gridBagLayout);
    
    JLabel userNameLabel = new JLabel();
    userNameLabel.setText("<html>Active connection can not be edited - please disconnect from it first</html>");
    
    GridBagConstraints gbc_userNameLabel = new GridBagConstraints();
    gbc_userNameLabel.fill = GridBagConstraints.HORIZONTAL;
    gbc_userNameLabel.insets = new Insets(0, 0, 5, 5);
    gbc_userNameLabel.gridx = 1;
    gbc_userNameLabel.gridy = 1;
    this.add(userNameLabel, gbc_userNameLabel);
  }
}
