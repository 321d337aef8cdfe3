/*
 * Shows a modal chooser with one radio button per entry point, grouped so that at most one can be
 * selected. Selecting a button stores its entry point and enables Load. Load only hides the dialog
 * and keeps that choice, while Cancel clears it before hiding. A checkbox switches every button
 * label between the strategy name and the class name. Callers read getSelectedEntryPoint after the
 * dialog is hidden and get null when nothing was chosen or Cancel was pressed.
 */
package velox.bookmap;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import velox.config.beans.strategy.EntryPoint;

public class EntryPointDialog extends BaseDialog {
    /**
     * Stays null until a radio button fires its listener; Cancel sets it back to null.
     */
    private EntryPoint selectedEntryPoint = null;

    private JButton loadButton;

    private JCheckBox fullNamesCheckBox;
    /**
     * Maps each entry point to its button so the checkbox handler can relabel all of them; only
     * the text changes, so HashMap iteration order does not matter.
     */
    private Map<EntryPoint, JRadioButton> radioButtons = new HashMap<>();


    public EntryPointDialog(Dialog parent, EntryPoint[] entryPoints) {
        super(parent, true, true);
        setName("strategy-entry-point-dialog");
        setTitle("Entry point selection");

        GridBagLayout gridBagLayout = new GridBagLayout();
        // Column 0 and row 0 get weight 1.0, so extra space goes to the list and to the checkbox
        // column, which pushes Load and Cancel to the right in row 1.
        gridBagLayout.columnWidths = new int[]{0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0};
        gridBagLayout.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);

        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        // Spans all three columns above the checkbox, Load and Cancel.
        gbc_scrollPane.gridwidth = 3;
        gbc_scrollPane.insets = new Insets(0, 0, 5, 5);
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 0;
        getContentPane().add(scrollPane, gbc_scrollPane);
        scrollPane.setPreferredSize(new Dimension(300, 150));

        JPanel radioButtonsPanel = new JPanel();
        scrollPane.setViewportView(radioButtonsPanel);
        radioButtonsPanel.setLayout(new BoxLayout(radioButtonsPanel, BoxLayout.Y_AXIS));

        ButtonGroup buttonGroup = new ButtonGroup();
        for(EntryPoint entryPoint : entryPoints) {
            JRadioButton radioButton = new JRadioButton(entryPoint.strategyName);
            radioButton.setName("radio-button-strategy-" + entryPoint.className);
            radioButtonsPanel.add(radioButton);
            buttonGroup.add(radioButton);
            // The listener reads the loadButton field when clicked, and by then the constructor
            // has already assigned it further down.
            radioButton.addActionListener(e -> {
                selectedEntryPoint = entryPoint;
                loadButton.setEnabled(true);
            });
            radioButtons.put(entryPoint, radioButton);
        }

        GridBagConstraints gbc_fullNamesCheckBox = new GridBagConstraints();
        gbc_fullNamesCheckBox.anchor = GridBagConstraints.WEST;
        gbc_fullNamesCheckBox.gridx = 0;
        gbc_fullNamesCheckBox.gridy = 1;
        gbc_fullNamesCheckBox.insets = new Insets(0, 5, 0, 5);
        fullNamesCheckBox = new JCheckBox("Show full class names");
        fullNamesCheckBox.addActionListener(e -> {
            for(Map.Entry<EntryPoint, JRadioButton> entry : radioButtons.entrySet()) {
                EntryPoint key = entry.getKey();
                JRadioButton value = entry.getValue();
                // Reads the checkbox state at click time: when selected the label shows className,
                // and when cleared it shows strategyName again, which is also the initial text.
                value.setText(fullNamesCheckBox.isSelected() ? key.className : key.strategyName);
            }
        });
        getContentPane().add(fullNamesCheckBox, gbc_fullNamesCheckBox);

        loadButton = new JButton("Load");
        loadButton.setName("load-button");
        // Disabled until a radio button is chosen, so Load cannot hide the dialog while the
        // selection is still null.
        loadButton.setEnabled(false);
        loadButton.addActionListener(e -> {
            // Hides without clearing selectedEntryPoint, so the caller sees the chosen entry
            // point.
            setVisible(false);
        });
        GridBagConstraints gbc_loadButton = new GridBagConstraints();
        gbc_loadButton.anchor = GridBagConstraints.EAST;
        gbc_loadButton.insets = new Insets(0, 0, 0, 5);
        gbc_loadButton.gridx = 1;
        gbc_loadButton.gridy = 1;
        getContentPane().add(loadButton, gbc_loadButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {
            selectedEntryPoint = null;
            setVisible(false);
        });
        GridBagConstraints gbc_cancelButton = new GridBagConstraints();
        gbc_cancelButton.anchor = GridBagConstraints.EAST;
        gbc_cancelButton.gridx = 2;
        gbc_cancelButton.gridy = 1;
        getContentPane().add(cancelButton, gbc_cancelButton);

        // Sizes the dialog from the preferred sizes, including the 300x150 scroll pane.
        pack();
    }

    public EntryPoint getSelectedEntryPoint() {
        return selectedEntryPoint;
    }
}
