/*
 * Shows a table of activation tokens fetched from LicenseFacade, with one row per token holding a
 * checkbox, a host name and an IP, and sends the checked ones to LicenseFacade.kickTokens. Loading
 * runs when the window is shown, and a placeholder row stands in until a successful response
 * replaces it. Each committed checkbox edit re-checks whether the remove button is enabled. After
 * the window hides, callers read isRemoveRequested to tell removal apart from Cancel, a close or a
 * failed load.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;

public class DisconnectDialog extends BaseDialog {
    private final JPanel contentPanel = new JPanel();
    private JTable tokenTable;
    private JButton removeButton;
    /**
     * Filled by loadTokens only on an OK response, in the same order as the table rows;
     * removeSelectedTokens relies on this to map row index i to tokens.get(i).
     */
    private List<ActivationToken> tokens;

    /**
     * Set only by the remove button, after kickTokens has already been called.
     */
    private boolean removeRequested = false;

    public DisconnectDialog(JDialog owner) {
        super(owner, true, true);
        setTitle("Disconnect other instances");
        setBounds(100, 100, 504, 310);
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        gbl_contentPanel.columnWidths = new int[] {0, 0};
        gbl_contentPanel.rowHeights = new int[] {0, 0};
        gbl_contentPanel.columnWeights = new double[] {1.0, Double.MIN_VALUE};
        gbl_contentPanel.rowWeights = new double[] {1.0, Double.MIN_VALUE};
        contentPanel.setLayout(gbl_contentPanel);
        {
            JScrollPane scrollPane = new JScrollPane();
            GridBagConstraints gbc_scrollPane = new GridBagConstraints();
            gbc_scrollPane.fill = GridBagConstraints.BOTH;
            gbc_scrollPane.gridx = 0;
            gbc_scrollPane.gridy = 0;
            contentPanel.add(scrollPane, gbc_scrollPane);
            {
                tokenTable = new JTable();
                tokenTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                scrollPane.setViewportView(tokenTable);
                // The single row is a placeholder that stays until loadTokens succeeds and removes
                // it.
                tokenTable.setModel(new DefaultTableModel(
                        new Object[][] {{false, "Loading...", "Loading..."}, },
                        new String[] { "Disconnect?", "Computer name", "IP" }) {
                    // Declaring column 0 as Boolean makes JTable render and edit it with its
                    // default checkbox renderer and editor; the other two columns use the plain
                    // Object ones.
                    Class<?>[] columnClasses = new Class<?>[] {Boolean.class, Object.class, Object.class};
                    @Override
                    public Class<?> getColumnClass(int columnIndex) {
                        return columnClasses[columnIndex];
                    }
                });
                tokenTable.getColumnModel().getColumn(0).setPreferredWidth(80);
                tokenTable.getColumnModel().getColumn(0).setMinWidth(80);
                tokenTable.getColumnModel().getColumn(1).setPreferredWidth(150);
                tokenTable.getColumnModel().getColumn(1).setMinWidth(150);
                tokenTable.getColumnModel().getColumn(2).setPreferredWidth(150);
                tokenTable.getColumnModel().getColumn(2).setMinWidth(150);
                tokenTable.setFocusable(false);
                // The listener sits on the table's shared default Boolean editor, so it fires each
                // time a checkbox edit is committed and keeps the remove button in step with the
                // checked rows.
                tokenTable.getDefaultEditor(Boolean.class).addCellEditorListener(new CellEditorListener() {
                    @Override
                    public void editingStopped(ChangeEvent e) {
                        updateRemoveButton();
                    }
                    @Override public void editingCanceled(ChangeEvent e) { }
                });
            }
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                removeButton = new JButton("Remove tokens");
                removeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        removeSelectedTokens();
                        removeRequested = true;
                        setVisible(false);
                    }
                });
                // Starts disabled and stays so until at least one row is checked.
                removeButton.setEnabled(false);
                buttonPane.add(removeButton);
                // Pressing Enter triggers this button only while it is enabled.
                getRootPane().setDefaultButton(removeButton);
            }
            {
                JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                    }
                });
                buttonPane.add(cancelButton);
            }
        }
        // Tokens are fetched when the dialog becomes visible, not in the constructor.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                loadTokens();
            }
        });
    }

    /**
     * Scans every row's checkbox and enables the button if any is true; for example rows false,
     * true, false give true, and a table with no rows disables it.
     */
    protected void updateRemoveButton() {
        DefaultTableModel model = (DefaultTableModel)tokenTable.getModel();
        boolean selectedExists = false;
        for (int i = model.getRowCount() - 1; i >= 0; --i) {
            // The unboxing cast holds because column 0 only ever holds Boolean values, the
            // placeholder's false included.
            boolean rowSelected = (boolean)model.getValueAt(i, 0);
            selectedExists = selectedExists || rowSelected;
        }
        removeButton.setEnabled(selectedExists);
    }

    /**
     * Collects the token string of each checked row, walking from the last row to the first, and
     * passes the whole list to kickTokens in a single call.
     */
    protected void removeSelectedTokens() {
        DefaultTableModel model = (DefaultTableModel)tokenTable.getModel();
        List<String> toRemove = new ArrayList<>();
        for (int i = model.getRowCount() - 1; i >= 0; --i) {
            boolean rowSelected = (boolean)model.getValueAt(i, 0);
            if (rowSelected) {
                toRemove.add(tokens.get(i).getToken());
            }
        }
        LicenseFacade.kickTokens(toRemove);
    }

    private void loadTokens() {
        // The returned status picks one of three warnings: CONNECTION_LOST, INVALID, or any other
        // non-OK status with its value in the text.
        TokenListResponse tokenResponse = LicenseFacade.requestTokens();
        String errorTitle = "Token list retreival failed";

        LoginStatus loginStatus = tokenResponse.getResult();
        if (loginStatus == LoginStatus.CONNECTION_LOST) {
            JOptionPane.showMessageDialog(null, "Token list retreival failed.\nFailed to reach activation server.", errorTitle, JOptionPane.WARNING_MESSAGE);
        } else if (loginStatus == LoginStatus.INVALID){
            JOptionPane.showMessageDialog(null, "Token list retreival failed.\nInvalid master key?", errorTitle, JOptionPane.WARNING_MESSAGE);
        } else if (loginStatus != LoginStatus.OK){
            JOptionPane.showMessageDialog(null, "Token list retreival failed.\nError code: " + loginStatus, errorTitle, JOptionPane.WARNING_MESSAGE);
        }

        // On success the placeholder at row 0 is removed before the token rows are appended, so
        // table row i matches tokens index i.
        if (loginStatus == LoginStatus.OK) {
            DefaultTableModel model = (DefaultTableModel)tokenTable.getModel();
            // Drop the "Loading..." placeholder row
            model.removeRow(0);
            tokens = tokenResponse.getTokens();

            for (ActivationToken token : tokens) {
                // The computer name comes from the token's machine info via HardwareInfo.fromJson,
                // while the IP is read straight from the token.
                HardwareInfo info = HardwareInfo.fromJson(token.getMachineInfo());
                String computerName = info.getHostName();
                String ip = token.getIp();

                // Every new row starts unchecked, so the remove button stays disabled until the
                // user checks one.
                model.addRow(new Object[] {false, computerName, ip});
            }
        } else {
            // Hides without setting removeRequested, so the caller sees the same result as after
            // Cancel.
            setVisible(false);
        }
    }

    public boolean isRemoveRequested() {
        return removeRequested;
    }
}
