/*
 * Shows a checkbox that mirrors and edits the connection's demo flag, with a label for the demo
 * configuration name two grid rows below it. The checkbox starts from the flag's current value,
 * and each click writes the new state straight back to the same configuration object.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import velox.config.beans.tradingplatformconnections.TradingPlatformConnection;

public class DemoAccountPanel extends JPanel {
    private JCheckBox demoCheckBox;
    public DemoAccountPanel(String demoConfigurationName, String demoCaption, TradingPlatformConnection config) {
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Columns 0 and 2 are 20 pixel side margins, so both widgets sit in column 1; rows 0 and 2
        // add 30 and 10 pixels of space above the checkbox and the label.
        gridBagLayout.columnWidths = new int[]{20, 0, 20, 0};
        gridBagLayout.rowHeights = new int[]{30, 0, 10, 0, 0, 0};
        gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        demoCheckBox = new JCheckBox(demoCaption, config.isDemo());
        // Gives the checkbox a fixed component name, so it can be found by name rather than by
        // position.
        demoCheckBox.setName("demo-account-checkbox"); //$NON-NLS-1$

        GridBagConstraints gbc_demoCheckBox = new GridBagConstraints();

        gbc_demoCheckBox.anchor = GridBagConstraints.WEST;
        gbc_demoCheckBox.insets = new Insets(0, 0, 5, 5);
        gbc_demoCheckBox.gridx = 1;
        gbc_demoCheckBox.gridy = 1;
        add(demoCheckBox, gbc_demoCheckBox);

        // Updates the config on every click, not on a later save, so the passed object changes as
        // soon as the box is toggled.
        demoCheckBox.addActionListener(e -> {
            config.setDemo(demoCheckBox.isSelected());
        });

        JLabel label = new JLabel();
        label.setText(demoConfigurationName);
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.insets = new Insets(0, 0, 5, 5);
        gbc_label.anchor = GridBagConstraints.WEST;
        gbc_label.gridx = 1;
        gbc_label.gridy = 3;
        add(label, gbc_label);
    }

}
