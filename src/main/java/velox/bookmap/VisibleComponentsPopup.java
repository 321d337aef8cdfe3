/*
 * Builds a popup of checkboxes, one per registry component and each followed by a separator, with
 * Show All, Default and Hide All buttons beneath them. Ticking a box stores that component's state
 * and reports to the listener along with the settings storage. The bulk buttons change every state
 * through the registry, resync the checkboxes and report once. The updating flag silences per-box
 * reports during a bulk change, and the label map links registry entries back to their checkboxes.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import velox.api.layer1.common.Log;

public class VisibleComponentsPopup extends JPopupMenu {
    /**
     * True only while a bulk action runs; during that time notifyChanged does nothing, so each
     * bulk action yields exactly one report.
     */
    private boolean updating = false;
    private final VisibilityListener listener;
    private JPanel buttonPanel;
    private final VisibleComponentsSettings visibilityStorage;
    /**
     * Keyed by component label; only the first checkbox created for a label is stored.
     */
    private final Map<String, JCheckBox> checkBoxes = new HashMap<>();
    private final VisibilityRegistry visibility;

    public VisibleComponentsPopup(VisibilityListener visibilityListener, VisibleComponentsSettings storage, VisibilityRegistry visibility) {
        this.listener = visibilityListener;
        this.visibilityStorage = storage;
        this.visibility = visibility;
        GridBagLayout gridBagLayout = new GridBagLayout();
        setLayout(gridBagLayout);

        JPanel contentPanel = new JPanel();
        contentPanel.setBackground(getBackground());
        GridBagLayout contentLayout = new GridBagLayout();
        // Eighteen zero weights and then a 1, so row 18 takes all spare height while rows 0 to 17
        // keep their natural height. Each stored component uses two rows, so which content lands
        // on row 18 depends on the component count.
        contentLayout.rowWeights = new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};  // components + fill
        contentLayout.columnWeights = new double[]{0, 1, 0};
        contentPanel.setLayout(contentLayout);
        contentPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
            }
        });

        int rowIndex = 0;
        for (VisibilityComponent trio : visibility.components) {
            JCheckBox checkbox = new JCheckBox(trio.label);
            checkbox.setSelected(trio.state);
            // Stores the box's new state on the component and reports it, unless a bulk update is
            // in progress.
            checkbox.addActionListener(e -> {
                trio.setState(checkbox.isSelected());
                notifyChanged();
            });
            trio.setControl(checkbox);
            GridBagConstraints checkboxGbc = new GridBagConstraints();
            checkboxGbc.anchor = GridBagConstraints.WEST;
            checkboxGbc.insets = new Insets(0, 0, 5, 5);
            checkboxGbc.gridx = 0;
            // Fill value 2 is GridBagConstraints.HORIZONTAL; with a width of 3 the box stretches
            // across all three columns.
            checkboxGbc.fill = 2;
            checkboxGbc.gridwidth = 3;
            checkboxGbc.gridy = rowIndex;
            contentPanel.add(checkbox, checkboxGbc);
            rowIndex++;
            // A repeated label still gets a checkbox in the panel, but it is logged, left out of
            // the map and given no separator, so it takes one row instead of two.
            if (checkBoxes.containsKey(trio.label)) {
                Log.error("Duplicate entry in visible popup: " + trio.label + " : already " + checkBoxes.keySet() + ", ignoring");
            } else {
                checkBoxes.put(trio.label, checkbox);
                JSeparator separator = new JSeparator();
                GridBagConstraints sepGbc = new GridBagConstraints();
                sepGbc.insets = new Insets(3, 0, 6, 0);
                sepGbc.fill = 2;
                sepGbc.gridwidth = 3;
                sepGbc.gridx = 0;
                sepGbc.gridy = rowIndex;
                contentPanel.add(separator, sepGbc);
                rowIndex++;
            }
        }

        // Runs after every component has been given its checkbox through setControl.
        visibility.refreshControls();

        buttonPanel = new JPanel();
        buttonPanel.setBackground(getBackground());

        GridBagConstraints btnPanelGbc = new GridBagConstraints();
        btnPanelGbc.gridwidth = 3;
        btnPanelGbc.fill = GridBagConstraints.BOTH;
        btnPanelGbc.gridx = 0;
        btnPanelGbc.gridy = rowIndex;
        contentPanel.add(buttonPanel, btnPanelGbc);
        rowIndex++;

        GridBagLayout buttonsPanelLayout = new GridBagLayout();
        // The fourth entry in each array, width 0 and weight Double.MIN_VALUE, belongs to a column
        // and a row that hold no button. The three button columns share spare width equally.
        buttonsPanelLayout.columnWidths = new int[]{0, 73, 67, 0};
        buttonsPanelLayout.rowHeights = new int[]{23, 0};
        buttonsPanelLayout.columnWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
        buttonsPanelLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        buttonPanel.setLayout(buttonsPanelLayout);
        JButton showAllButton = new JButton("Show All");
        showAllButton.setName("visible-components-show-all-button");
        GridBagConstraints showAllGbc = new GridBagConstraints();
        // Anchor 18 is GridBagConstraints.NORTHWEST.
        showAllGbc.anchor = 18;
        showAllGbc.insets = new Insets(0, 0, 0, 5);
        showAllGbc.gridx = 0;
        showAllGbc.gridy = 0;
        buttonPanel.add(showAllButton, showAllGbc);

        showAllButton.addActionListener(e -> setAllVisible(true));
        JButton defaultButton = new JButton("Default");
        GridBagConstraints defaultGbc = new GridBagConstraints();
        defaultGbc.insets = new Insets(0, 0, 0, 5);
        defaultGbc.gridx = 1;
        defaultGbc.gridy = 0;
        buttonPanel.add(defaultButton, defaultGbc);

        defaultButton.addActionListener(e -> resetToDefault());

        JButton hideAllButton = new JButton("Hide All");
        GridBagConstraints hideAllGbc = new GridBagConstraints();
        // Anchor 12 is GridBagConstraints.NORTHEAST, mirroring the top-left anchor of Show All.
        hideAllGbc.anchor = 12;
        hideAllGbc.gridx = 2;
        hideAllGbc.gridy = 0;
        buttonPanel.add(hideAllButton, hideAllGbc);
        hideAllButton.addActionListener(e -> setAllVisible(false));

        GridBagConstraints contentGbc = new GridBagConstraints();
        contentGbc.insets = new Insets(5, 10, 0, 10);
        contentGbc.anchor = 18;
        // The content panel is the only child of the popup's own grid and sits in column 1.
        contentGbc.gridx = 1;
        contentGbc.gridy = 0;
        add(contentPanel, contentGbc);
        // Makes the popup always use a heavyweight window.
        setLightWeightPopupEnabled(false);
    }

    private void notifyChanged() {
        // Drops per-box reports while setAllVisible or resetToDefault is running.
        if (updating) {
            return;
        }

        listener.bookmapVisibleComponentsChanged(visibilityStorage);
    }

    private void setAllVisible(boolean visible) {
        updating = true;
        // The registry changes every state first; the loop then copies each state into the
        // matching checkbox and passes it back through setState.
        visibility.setAllStates(visible);
        for (VisibilityComponent trio : visibility.components) {
            checkBoxes.get(trio.label).setSelected(trio.state);
            trio.setState(trio.state);
        }
        updating = false;
        // The single report comes after the flag is cleared, once every box matches its component.
        listener.bookmapVisibleComponentsChanged(visibilityStorage);
    }

    private void resetToDefault() {
        updating = true;

        // Same resync as setAllVisible, except that the registry restores its default states.
        visibility.resetStates();
        for (VisibilityComponent trio : visibility.components) {
            checkBoxes.get(trio.label).setSelected(trio.state);
            trio.setState(trio.state);
        }
        updating = false;

        listener.bookmapVisibleComponentsChanged(visibilityStorage);
    }

}
