/*
 * Lets the user pick another chart symbol to inherit settings from, out of a filterable
 * single-column list, and reports the choice to a SymbolSelectionListener. The constructor builds
 * the widgets once, and showDialog then fills the table from the general settings and shows the
 * window. Typing in the filter field narrows the rows through the table's row sorter. Selecting a
 * row enables OK and records the symbol. OK or a double click passes that symbol to the listener
 * and disposes the dialog, while Cancel disposes it without notifying anyone.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import velox.config.beans.BookMapSettings;
import velox.config.beans.ChartSettings;

public class InheritSettingsDialog extends BaseDialog {
    /**
     * Symbol of the chart being configured; addSymbolRow leaves it out of the list, so a chart
     * can't pick itself.
     */
    private String currentSymbol;
    private JPanel mainPanel;
    private JTextField filterField;
    private SymbolSelectionListener listener;
    /**
     * Symbol of the most recent selection, read from the table by the selection listener and
     * consumed by onOkClicked.
     */
    private String selectedSymbol;
    private JButton okButton;
    private JTable symbolTable;
    private TableRowSorter<DefaultTableModel> rowSorter;
    /**
     * Symbols already placed in the table, kept for the dialog's whole life, so a second
     * populateTable call adds only symbols not seen before.
     */
    private Set<String> addedSymbols;
    private JScrollPane scrollPane;

    public InheritSettingsDialog(Frame parent, String currentSymbol, SymbolSelectionListener listener) {
        super(parent, false);
        this.listener = listener;
        this.currentSymbol = currentSymbol;
        addedSymbols = new HashSet<>();

        buildUi();

        // Fixed 350x420 size; together with setResizable(false), the 350 px column width set in
        // buildUi fills the view.
        setSize(350, 420);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Inherit chart settings from...");
        setResizable(false);
    }

    public void showDialog() {
        populateTable();
        setVisible(true);
    }

    /**
     * The settings list is copied before sorting, so the stored list keeps its order. Symbols sort
     * in natural order with null first, and addSymbolRow then drops nulls, the current symbol and
     * duplicates.
     */
    private void populateTable() {
        BookMapSettings settings = SettingsManager.getInstance().getGeneralSettings();
        DefaultTableModel model = (DefaultTableModel) symbolTable.getModel();
        List<ChartSettings> list = settings.getChartsSettings();
        List<ChartSettings> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing(ChartSettings::getSymbol, Comparator.nullsFirst(Comparator.naturalOrder())));
        for(ChartSettings chartSettings: sorted) {
            addSymbolRow(chartSettings.getSymbol(), model);
        }
        model.fireTableDataChanged();
    }

    private void clearFilter() {
        // setText(null) empties the document; applyFilter is also called here explicitly, although
        // the document listener reacts to the removal too.
        filterField.setText(null);
        applyFilter();
    }

    /**
     * The listener is optional; the dialog closes whether or not anyone is notified.
     */
    private void confirmSelection(String newSymbol) {
        if(listener != null) {
            listener.onSymbolSelected(newSymbol);
        }
        dispose();
    }

    private void onOkClicked() {
        // Does nothing until a row has been selected at least once.
        if(selectedSymbol != null) {
            confirmSelection(selectedSymbol);
        }
    }

    private void onCancelClicked() {
        dispose();
    }

    private void buildUi() {
        // A single-cell grid, so the main panel fills the whole content pane.
        getContentPane().setLayout(new GridLayout(0, 1, 0, 0));

        mainPanel = new JPanel();
        mainPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
        getContentPane().add(mainPanel);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        mainPanel.add(filterPanel);
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));

        filterField = new JTextField();
        filterField.setToolTipText("Type to filter...");
        filterPanel.add(filterField);
        filterField.setColumns(10);
        // All three document events re-filter, so every keystroke, paste or clear updates the
        // visible rows at once.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });

        filterPanel.add(Box.createHorizontalStrut(10));

        JButton clearButton = new JButton("Clear");
        filterPanel.add(clearButton);
        clearButton.addActionListener(e -> clearFilter());

        scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(new EmptyBorder(5, 0, 5, 0));
        mainPanel.add(scrollPane);

        symbolTable = new JTable();
        symbolTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click goes through the OK button, so it follows the same enabled state
                // and handler as a click on OK.
                if(e.getClickCount() == 2) {
                    okButton.doClick(0);
                }
            }
        });
        symbolTable.setRowHeight(23);
        symbolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        symbolTable.setEnabled(true);
        scrollPane.setViewportView(symbolTable);
        // One unnamed column; the header is removed below and cells are read-only, so a click
        // selects a row instead of starting an edit.
        DefaultTableModel tableModel = new DefaultTableModel(new Object[][]{}, new String[] {
        ""
        }) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        symbolTable.setModel(tableModel);
        symbolTable.setTableHeader(null);
        symbolTable.getColumnModel().getColumn(0).setPreferredWidth(350);
        symbolTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // These are view row indices; JTable.getValueAt converts them to model rows, so
                // the right symbol is read even while the filter hides rows. OK is disabled
                // whenever nothing is selected.
                int[] selectedRows = symbolTable.getSelectedRows();
                if(selectedRows.length == 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                    selectedSymbol = (String)symbolTable.getValueAt(selectedRows[0], 0);
                }
            }
        });

        // The sorter is used only for filtering; applyFilter installs its row filter.
        rowSorter = new TableRowSorter<>(tableModel);
        symbolTable.setRowSorter(rowSorter);
        symbolTable.setBorder(new MatteBorder(1, 1, 0, 0, UIManager.getColor("Table.gridColor")));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        // A maximum height of 23 keeps the vertical BoxLayout from giving the button row extra
        // height, so the scroll pane takes the leftover space.
        buttonPanel.setMaximumSize(new Dimension(32767, 23));
        mainPanel.add(buttonPanel);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        okButton = new JButton("OK");
        okButton.setEnabled(false);
        okButton.setPreferredSize(new Dimension(65, 23));
        buttonPanel.add(okButton);
        okButton.addActionListener(e -> onOkClicked());

        buttonPanel.add(Box.createHorizontalStrut(10));

        JButton cancelButton = new JButton("Cancel");
        buttonPanel.add(cancelButton);
        cancelButton.addActionListener(e -> onCancelClicked());

        // Replaces the 65 px preferred width set on OK above, so both buttons share 80x23.
        setButtonSize(okButton);
        setButtonSize(cancelButton);
    }

    /**
     * Each accepted symbol is recorded in addedSymbols before its row is added.
     */
    private void addSymbolRow(String symbol, DefaultTableModel tableModel) {
        if(symbol == null) {
            return;
        }
        if(symbol.equals(currentSymbol)) {
            return;
        }
        if(addedSymbols.contains(symbol)) {
            return;
        }
        addedSymbols.add(symbol);
        tableModel.addRow(new String[]{symbol});
    }

    private void setButtonSize(JComponent button) {
        button.setPreferredSize(new Dimension(80, 23));
        button.setMinimumSize(new Dimension(80, 23));
        // A maximum width of 32767 lets BoxLayout stretch the button horizontally, while equal
        // minimum and maximum heights keep it 23 px tall.
        button.setMaximumSize(new Dimension(32767, 23));
    }

    private void applyFilter() {
        String filter = filterField.getText();
        if(filter == null) {
            filter = "";
        }
        RowFilter<DefaultTableModel, Integer> tableFilter = null;
        try {
            // Pattern.quote makes the typed text literal and (?i) makes it case-insensitive;
            // regexFilter uses find on column 0, so this is a substring test. Example: "ab" keeps
            // "XABC" and hides "XYZ", and empty text keeps every row.
            tableFilter = RowFilter.regexFilter("(?i)" + Pattern.quote(filter), 0);
        } catch (PatternSyntaxException ex) {
            // If building the filter throws, the previous filter stays installed.
            return;
        }
        rowSorter.setRowFilter(tableFilter);
    }

    /**
     * Receives the chosen symbol just before the dialog is disposed.
     */
    public interface SymbolSelectionListener {
        public void onSymbolSelected(String newSymbol);
    }
}
