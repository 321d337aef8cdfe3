/*
 * Lets the user move instruments from a filterable, grouped tree of all known instruments into a
 * second tree of chosen ones, and exposes the chosen leaf names once the dialog is hidden. The
 * all-instruments tree is rebuilt from the instrument map, the optional exchange and type lists
 * and a wildcard text filter. Each leaf not yet added keeps a key in pendingPaths, which drives
 * both the renderer and the add button. addInstruments and removeInstruments keep pendingPaths,
 * selectedSymbols, the selected tree's model and the settings bean in step, and the user's add
 * actions check a 50-instrument limit first. The settings bean also restores earlier choices right
 * after the first rebuild.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.config.beans.NanoInstrumentDialogSettings;

@SuppressWarnings("serial")
public class InstrumentDialog extends BaseDialog {
    private JList<String> exchangeList;
    private JList<String> typeList;
    private JTree selectedTree;
    private JTree allTree;
    private JButton playButton;
    /**
     * Both popup menus are reused: buildTreeMenu empties and refills one on every right click.
     */
    private JPopupMenu allTreeMenu = new JPopupMenu();
    private JPopupMenu selectedTreeMenu = new JPopupMenu();
    /**
     * The exchange and type models are package-visible so addInstrumentToLists can check their
     * items lists directly to skip duplicates.
     */
    StringListModel exchangeModel = new StringListModel();
    StringListModel typeModel = new StringListModel();
    /**
     * Set when addInstrumentToLists schedules a delayed rebuild and cleared at the end of
     * rebuildTree, so a burst of additions schedules only one rebuild.
     */
    boolean updatePending = false;
    private JTextField filterField;

    /**
     * Records which allTree paths are chosen: addInstruments and removeInstruments report each
     * leaf change, and restoreSelection reads it back when the dialog opens.
     */
    private final NanoInstrumentDialogSettings settings;
    /**
     * Read at construction and on every rebuild; the dialog never changes this map.
     */
    private final Map<String, Instrument> instruments;

    /**
     * Symbols of selected instruments
     */
    private HashSet<String> selectedSymbols = new HashSet<String>();

    private JButton addButton;
    private JButton removeButton;

    /**
     * Node paths that are still to be enabled (not yet added)
     */
    private Set<String> pendingPaths = new HashSet<String>();

    /**
     * withTypes only decides whether the Exchanges and Types panels are placed; both lists are
     * built either way, and when hidden their selections stay empty, so rebuildTree applies no
     * exchange or type filter.
     */
    public InstrumentDialog(JFrame owner, Map<String, Instrument> instruments, boolean withTypes,
            NanoInstrumentDialogSettings settings) {
        super(owner, true);
        // Closing goes through the window listener below, which clears the chosen symbols before
        // hiding, so a closed dialog reports an empty selection while the play button keeps it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.instruments = instruments;
        this.settings = settings;

        setTitle("Add instrument");
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Columns are a 10px margin, the exchange/type lists (zero width without types), the
        // all-instruments tree, a 30px button strip, the selected tree and a 10px margin; rows 1
        // and 2 split the list column between exchanges and types, and both trees span the two
        // rows.
        gridBagLayout.columnWidths = new int[] { 10, withTypes ? 200 : 0, 300, 30, 300, 10 };
        gridBagLayout.rowHeights = new int[] { 10, 300, 250, 0, 5 };
        gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 1.0, 0.0, 1.0, 0.0 };
        gridBagLayout.rowWeights = new double[] { 0.0, 1.0, 1.0, 0.0, 0.0 };
        getContentPane().setLayout(gridBagLayout);

        JPanel panel2 = new JPanel();
        panel2.setBorder(new TitledLineBorder("Exchanges", TitledLineBorder.DEFAULT_ALIGNMENT));
        GridBagConstraints gbc_panel2 = new GridBagConstraints();
        gbc_panel2.insets = new Insets(0, 0, 5, 5);
        gbc_panel2.fill = GridBagConstraints.BOTH;
        gbc_panel2.gridx = 1;
        gbc_panel2.gridy = 1;
        if (withTypes) {
            getContentPane().add(panel2, gbc_panel2);
        }
        panel2.setLayout(new BorderLayout(0, 0));

        exchangeList = new JList<String>(exchangeModel);
        exchangeList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                rebuildTree();
            }
        });
        // Swaps in the toggling model from createSelectionModel, so clicking an already selected
        // row deselects it instead of keeping it.
        exchangeList.setSelectionModel(createSelectionModel(exchangeList));
        JScrollPane scroll = new JScrollPane(exchangeList);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A zero preferred size leaves the panel sizes to the grid weights rather than to the
        // width of the list content.
        scroll.setPreferredSize(new Dimension());
        panel2.add(scroll);

        JPanel panelAllInstruments = new JPanel();
        panelAllInstruments
                .setBorder(new TitledLineBorder("All instruments", TitledLineBorder.DEFAULT_ALIGNMENT));
        GridBagConstraints gbc_panelAllInstruments = new GridBagConstraints();
        gbc_panelAllInstruments.gridheight = 2;
        gbc_panelAllInstruments.insets = new Insets(0, 0, 5, 5);
        gbc_panelAllInstruments.fill = GridBagConstraints.BOTH;
        gbc_panelAllInstruments.gridx = 2;
        gbc_panelAllInstruments.gridy = 1;
        getContentPane().add(panelAllInstruments, gbc_panelAllInstruments);
        GridBagLayout gbl_panelAllInstruments = new GridBagLayout();
        gbl_panelAllInstruments.columnWidths = new int[] { 183 };
        gbl_panelAllInstruments.rowHeights = new int[] { 20, 257 };
        gbl_panelAllInstruments.columnWeights = new double[] { 0.0 };
        gbl_panelAllInstruments.rowWeights = new double[] { 0.0, 0.0 };
        panelAllInstruments.setLayout(gbl_panelAllInstruments);

        JPanel filterPanel = new JPanel();
        GridBagConstraints gbc_filterLabel = new GridBagConstraints();
        gbc_filterLabel.weightx = 1.0;
        gbc_filterLabel.anchor = GridBagConstraints.NORTH;
        gbc_filterLabel.fill = GridBagConstraints.HORIZONTAL;
        gbc_filterLabel.insets = new Insets(0, 0, 5, 0);
        gbc_filterLabel.gridx = 0;
        gbc_filterLabel.gridy = 0;
        panelAllInstruments.add(filterPanel, gbc_filterLabel);
        filterPanel.setLayout(new BorderLayout(0, 0));

        JLabel filterLabel = new JLabel("Filter:  ");
        filterPanel.add(filterLabel, BorderLayout.WEST);

        filterField = new JTextField();
        // Every insert, removal or change in the filter text rebuilds the all-instruments tree at
        // once.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                rebuildTree();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                rebuildTree();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                rebuildTree();
            }

        });
        filterPanel.add(filterField);
        filterField.setColumns(10);

        allTree = new JTree();
        allTree.setModel(new PathTreeModel());
        allTree.setRootVisible(false);
        // The renderer is given isPendingNode as its test, so a row's look follows whether any
        // leaf under it is still not added.
        EnabledNodeTreeCellRenderer cellRenderer = new EnabledNodeTreeCellRenderer(node -> isPendingNode(node));
        allTree.setCellRenderer(cellRenderer);
        // A toggle click count of 0 stops double clicks from expanding or collapsing rows, leaving
        // double clicks to handleTreeMouse for adding and removing.
        allTree.setToggleClickCount(0);
        scroll = new JScrollPane(allTree);
        scroll.setPreferredSize(new Dimension());
        GridBagConstraints gbc_scroll = new GridBagConstraints();
        gbc_scroll.weighty = 1.0;
        gbc_scroll.fill = GridBagConstraints.BOTH;
        gbc_scroll.gridx = 0;
        gbc_scroll.gridy = 1;
        panelAllInstruments.add(scroll, gbc_scroll);
        allTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                handleTreeMouse(e, allTree, allTreeMenu);
            }
        });
        allTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                updateButtons();
            }
        });

        JPanel buttonPanel_1 = new JPanel();
        GridBagConstraints gbc_buttonPanel_1 = new GridBagConstraints();
        gbc_buttonPanel_1.fill = GridBagConstraints.VERTICAL;
        gbc_buttonPanel_1.gridheight = 2;
        gbc_buttonPanel_1.insets = new Insets(0, 0, 5, 5);
        gbc_buttonPanel_1.gridx = 3;
        gbc_buttonPanel_1.gridy = 1;
        getContentPane().add(buttonPanel_1, gbc_buttonPanel_1);
        buttonPanel_1.setLayout(new BoxLayout(buttonPanel_1, BoxLayout.Y_AXIS));

        removeButton = new JButton("<");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedPaths(selectedTree);
            }
        });
        buttonPanel_1.add(removeButton);

        addButton = new JButton(">");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addSelectedInstruments();
            }
        });
        buttonPanel_1.add(addButton);

        JPanel panelSelectedInstruments = new JPanel();
        panelSelectedInstruments
                .setBorder(new TitledLineBorder("Selected instruments", TitledLineBorder.DEFAULT_ALIGNMENT));
        GridBagConstraints gbc_panelSelectedInstruments = new GridBagConstraints();
        gbc_panelSelectedInstruments.insets = new Insets(0, 0, 5, 5);
        gbc_panelSelectedInstruments.gridheight = 2;
        gbc_panelSelectedInstruments.fill = GridBagConstraints.BOTH;
        gbc_panelSelectedInstruments.gridx = 4;
        gbc_panelSelectedInstruments.gridy = 1;
        getContentPane().add(panelSelectedInstruments, gbc_panelSelectedInstruments);
        panelSelectedInstruments.setLayout(new BorderLayout(0, 0));

        selectedTree = new JTree();
        selectedTree.setRootVisible(false);
        selectedTree.setModel(new PathTreeModel());
        selectedTree.setToggleClickCount(0);
        scroll = new JScrollPane(selectedTree);
        scroll.setPreferredSize(new Dimension());
        panelSelectedInstruments.add(scroll);
        selectedTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                handleTreeMouse(e, selectedTree, selectedTreeMenu);
            }
        });
        // Delete removes every selected path in the chosen tree, like the < button.
        selectedTree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    removeChosenSelection();
                }
                super.keyPressed(e);
            }
        });
        selectedTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                updateButtons();
            }
        });

        JPanel panelTypes = new JPanel();
        panelTypes.setBorder(new TitledLineBorder("Types", TitledLineBorder.DEFAULT_ALIGNMENT));
        GridBagConstraints gbc_panelTypes = new GridBagConstraints();
        gbc_panelTypes.insets = new Insets(0, 0, 5, 5);
        gbc_panelTypes.fill = GridBagConstraints.BOTH;
        gbc_panelTypes.gridx = 1;
        gbc_panelTypes.gridy = 2;
        if (withTypes) {
            getContentPane().add(panelTypes, gbc_panelTypes);
        }
        panelTypes.setLayout(new BorderLayout(0, 0));

        typeList = new JList<String>(typeModel);
        typeList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                rebuildTree();
            }
        });
        typeList.setSelectionModel(createSelectionModel(typeList));
        scroll = new JScrollPane(typeList);
        scroll.setPreferredSize(new Dimension());
        panelTypes.add(scroll, BorderLayout.CENTER);

        playButton = new JButton("PLAY SELECTED INSTRUMENTS");
        // Play only hides the dialog and leaves selectedSymbols intact for the caller.
        playButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                clearSelectedSymbols();
                setVisible(false);
            }
        });

        GridBagConstraints gbc_playButton = new GridBagConstraints();
        gbc_playButton.anchor = GridBagConstraints.EAST;
        gbc_playButton.insets = new Insets(0, 0, 5, 5);
        gbc_playButton.gridx = 4;
        gbc_playButton.gridy = 3;
        getContentPane().add(playButton, gbc_playButton);

        for (Instrument instrument : instruments.values()) {
            addInstrumentToLists(instrument);
        }

        // Seeds every instrument as pending before the first rebuild, so at start each leaf counts
        // as not yet added.
        initPendingPaths();

        pack();

        // rebuildTree creates the rows that restoreSelection walks, so these two calls must stay
        // in this order.
        rebuildTree();
        restoreSelection();

        updatePlayButton();
        updateButtons();
    }

    /**
     * Builds a model where a click toggles: if every index in the clicked range is already
     * selected the selection is cleared, otherwise it is replaced by that range. Example: rows 2
     * and 3 are selected; clicking row 3 leaves nothing selected, while clicking row 5 leaves only
     * row 5.
     */
    private ListSelectionModel createSelectionModel(JList<String> list) {
        return new DefaultListSelectionModel() {
            // True from the first setSelectionInterval until an adjustment ends, so the repeated
            // calls during a drag are ignored and the first click's result stands.
            boolean adjusting = false;

            @Override
            public void setSelectionInterval(int beginIndex, int endIndex) {
                if (!adjusting) {
                    // deselect all others
                    int min = Math.min(beginIndex, endIndex);
                    int max = Math.max(beginIndex, endIndex);

                    boolean range = true;
                    for (int i = min; i <= max; ++i) {
                        if (!isSelectedIndex(i)) {
                            range = false;
                            break;
                        }
                    }

                    // list.clearSelection goes through this same model, emptying it before the
                    // range is optionally added back.
                    list.clearSelection();
                    if (!range) {
                        super.addSelectionInterval(beginIndex, endIndex);
                    }
                }
                adjusting = true;
            }

            @Override
            public void setValueIsAdjusting(boolean isAdjusting) {
                if (!isAdjusting) {
                    adjusting = false;
                }
            }
        };
    }

    /**
     * Each key is built from the same three segments a leaf path in allTree has (root, base name,
     * display name) and is compared later through TreePath.toString.
     */
    private void initPendingPaths() {
        for (Instrument instrument : instruments.values()) {
            pendingPaths.add(
                    new TreePath(new String[] { "", instrument.baseName, InstrumentNames.displayName(instrument) })
                            .toString());
        }
    }

    public void clearSelectedSymbols() {
        selectedSymbols.clear();
    }

    /**
     * A three-element path is a leaf and is pending when its string is in pendingPaths; a shorter
     * path (a group or the root) is pending when any child, checked recursively, is. Children are
     * read from allTree, so the path must come from that tree.
     */
    private boolean isPending(TreePath pathNode) {
        if (pathNode.getPath().length == 3) {
            return (pendingPaths.contains(pathNode.toString()));
        } else {
            TreeNode node = (TreeNode) pathNode.getLastPathComponent();
            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode child = (TreeNode) allTree.getModel().getChild(node, i);
                TreePath childPath = toTreePath(allTree, child);
                if (isPending(childPath)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Adapter for the cell renderer: turns the node into its allTree path and asks isPending; a
     * node with an empty path only logs a warning and counts as not pending.
     */
    private boolean isPendingNode(DefaultMutableTreeNode node) {
        TreeNode[] pathNodes = node.getPath();

        if (pathNodes.length > 0) {
            TreeNode last = pathNodes[pathNodes.length - 1];

            TreePath path = toTreePath(allTree, last);

            return isPending(path);
        } else {
            Log.warn("pathNodes of 0 size");

            return false;
        }
    }

    /**
     * Walks rows from the top; because rebuildTree expanded every group, both group and leaf rows
     * are visited, and the settings bean decides which are added. These adds skip the
     * 50-instrument check.
     */
    private void restoreSelection() {
        for (int i = 0; i < allTree.getRowCount(); i++) {
            if (settings.isInstrumentSelected(allTree.getPathForRow(i))) {
                addInstruments(allTree.getPathForRow(i), true);
            }
        }
    }

    /**
     * A right click keeps an existing multi-selection when the clicked row is part of it,
     * otherwise selects only that row, then shows a freshly built menu. Left double clicks,
     * meaning any even click count (2, 4 and so on), on a row toggle it.
     */
    private void handleTreeMouse(MouseEvent e, JTree tree, JPopupMenu menu) {
        boolean allTreeFlag = (tree == allTree);

        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (SwingUtilities.isRightMouseButton(e)) {
            if (path != null && !tree.isPathSelected(path)) {
                tree.setSelectionPath(path);
            }
            buildTreeMenu(tree, menu);
            menu.show(e.getComponent(), e.getX(), e.getY());
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            if ((e.getClickCount() >= 2 && e.getClickCount() % 2 == 0) && path != null) {
                if (allTreeFlag) {
                    // Dry run first: with addFlag false only the pending leaves under the path are
                    // counted. Example: 3 pending leaves with 48 already chosen gives 51 > 50, so
                    // the warning shows and nothing changes; 0 pending means the group is fully
                    // added, so the click removes it.
                    int result = addInstruments(path, false);

                    if (result + selectedSymbols.size() > 50) {
                        showLimitWarning();
                    } else {
                        if (result > 0) {
                            addInstruments(path, true);
                        } else {
                            removeInstruments(path);
                        }
                    }
                } else {
                    // In the selected tree a double click always removes.
                    removeInstruments(path);
                }
            }
        }
    }

    /**
     * For allTree the first item adds when the selection holds pending leaves and removes when it
     * holds none; with no selection it stays disabled. Clear all is offered only for the selected
     * tree.
     */
    private void buildTreeMenu(JTree tree, JPopupMenu menu) {
        boolean allTreeFlag = (tree == allTree);

        menu.removeAll();

        /*
         * First menu item
         */

        boolean addFlag = allTreeFlag;
        if (allTreeFlag) {
            TreePath[] paths = tree.getSelectionPaths();

            int count = 0;
            if (paths != null) {
                for (TreePath path : paths) {
                    count += addInstruments(path, false);
                }

                if (count == 0) {
                    addFlag = false;
                }
            }
        }

        final boolean addFlagFinal = addFlag;

        JMenuItem addSelected = new JMenuItem(addFlag ? "Add selected" : "Remove selected");
        addSelected.addActionListener(e -> {
            if (addFlagFinal) {
                addSelectedInstruments();
            } else {
                removeSelectedPaths(tree);
            }
        });
        addSelected.setEnabled(tree.getSelectionPaths() != null);
        menu.add(addSelected);

        /*
         * Select all
         */
        menu.addSeparator();

        JMenuItem selectAll = new JMenuItem("Select all");
        selectAll.addActionListener(e -> {
            selectAll(tree);
        });
        menu.add(selectAll);

        /*
         * Expand all
         */
        menu.addSeparator();

        JMenuItem expandAll = new JMenuItem("Expand all");
        expandAll.addActionListener(e -> {
            expandAll(tree);
        });
        menu.add(expandAll);
        JMenuItem collapseAll = new JMenuItem("Collapse all");
        collapseAll.addActionListener(e -> {
            collapseAll(tree);
        });
        menu.add(collapseAll);

        /*
         * Clear all
         */
        if (!allTreeFlag) {
            menu.addSeparator();

            JMenuItem clearAll = new JMenuItem("Clear all");
            clearAll.addActionListener(e -> {
                clearTree(selectedTree);
            });
            menu.add(clearAll);
        }
    }

    private void removeChosenSelection() {
        TreePath[] paths = selectedTree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                removeInstruments(path);
            }
        }
    }

    /**
     * Always removes row 0, because each removal shifts the remaining rows up; the loop ends when
     * the tree has no rows left.
     */
    private void clearTree(JTree tree) {
        while (tree.getRowCount() > 0) {
            removeInstruments(tree.getPathForRow(0));
        }
    }

    /**
     * Top-down with a live row count: expanding row i inserts its children right after it, and the
     * loop goes on to expand those as well.
     */
    private void expandAll(JTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private void selectAll(JTree tree) {
        tree.setSelectionInterval(0, tree.getRowCount());
    }

    /**
     * Bottom-up, so collapsing a row never shifts the indices of rows still to be visited.
     */
    private void collapseAll(JTree tree) {
        for (int i = tree.getRowCount() - 1; i >= 0; i--) {
            tree.collapseRow(i);
        }
    }

    /**
     * Applies the limit to the whole selection at once: pending leaves under all selected paths
     * are counted first, and nothing is added if that count plus the current total exceeds 50.
     */
    protected void addSelectedInstruments() {
        int result;
        TreePath[] paths = allTree.getSelectionPaths();

        if (paths != null) {
            int count = 0;
            for (TreePath path : paths) {
                count += addInstruments(path, false);
            }

            result = count;

            if (result + selectedSymbols.size() > 50) {
                showLimitWarning();
            } else {
                for (TreePath path : paths) {
                    addInstruments(path, true);
                }
            }
        }
    }

    private void showLimitWarning() {
        Utils.showMessageNow(this,
                "Instruments number limit reached.\nYou can replay up to 50 instruments at once",
                "Instruments selection limit reached", JOptionPane.WARNING_MESSAGE);
    }

    protected void removeSelectedPaths(JTree tree) {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                removeInstruments(path);
            }
        }
    }

    /**
     * Walks the node's parents up to the root, so the path belongs to whichever tree holds the
     * node.
     */
    private TreePath toTreePath(JTree tree, TreeNode node) {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        return new TreePath(model.getPathToRoot(node));
    }

    /**
     * Returns how many pending leaves lie under pathNode, recursing through group nodes. With
     * addFlag false nothing changes. With true, each leaf loses its pending key, is copied into
     * selectedTree under its group, and is recorded in selectedSymbols and settings, after which
     * the views refresh.
     */
    private int addInstruments(TreePath pathNode, boolean addFlag) {
        int count = 0;

        if (pathNode.getPath().length == 3) {
            if (isPending(pathNode)) {
                count = 1;
            } else {
                count = 0;
            }

            if (addFlag) {
                if (1 + selectedSymbols.size() > 50) {
                    Log.warn("Paths number limit reached, path " + pathNode + " was not added");
                }

                pendingPaths.remove(pathNode.toString());

                Object[] path = pathNode.getPath();

                // symbol takes the leaf's text and exchange the group node's text; the same two
                // strings form the path created in selectedTree.
                String symbol = ((DefaultMutableTreeNode) path[2]).toString();
                String exchange = ((DefaultMutableTreeNode) path[1]).toString();

                PathTreeModel model = (PathTreeModel) selectedTree.getModel();
                TreePath resultNode = model.getOrCreatePath(new String[] { exchange, symbol }, selectedTree);
                // Expands the group row in selectedTree so the new leaf is visible.
                if (resultNode != null && resultNode.getParentPath() != null) {
                    selectedTree.expandPath(resultNode.getParentPath());
                }

                selectedSymbols.add(symbol);

                settings.addInstrument(pathNode);
            }
        } else {
            TreeNode node = (TreeNode) pathNode.getLastPathComponent();

            for (int i = 0; i < allTree.getModel().getChildCount(node); i++) {
                TreeNode child = (TreeNode) allTree.getModel().getChild(node, i);
                TreePath childPath = toTreePath(allTree, child);
                count += addInstruments(childPath, addFlag);
            }
        }

        // These refreshes run at every recursion level when adding, so adding a group repaints
        // once per leaf and once more for the group itself.
        if (addFlag) {
            refreshTree(allTree);

            updatePlayButton();
            updateButtons();
        }

        return count;
    }

    /**
     * Reverses addInstruments for a leaf: its key returns to pendingPaths, and it is dropped from
     * selectedTree, settings and selectedSymbols. For a group it recurses over the children from
     * last to first, since each removal can shrink the child list.
     */
    private void removeInstruments(TreePath node) {
        if (node.getPath().length == 3) {
            pendingPaths.add(node.toString());

            Object[] path = node.getPath();

            String symbol = ((DefaultMutableTreeNode) path[2]).toString();
            String exchange = ((DefaultMutableTreeNode) path[1]).toString();

            PathTreeModel model = (PathTreeModel) selectedTree.getModel();
            model.removePath(new String[] { exchange, symbol });

            settings.removeInstrument(node);
            selectedSymbols.remove(symbol);
        } else {
            TreeNode treeNode = (TreeNode) node.getLastPathComponent();
            for (int i = selectedTree.getModel().getChildCount(treeNode) - 1; i >= 0; i--) {
                TreeNode child = (TreeNode) selectedTree.getModel().getChild(treeNode, i);
                removeInstruments(toTreePath(selectedTree, child));
            }
        }

        // Repaints allTree so rows show the restored pending state, then refreshes the buttons.
        refreshTree(allTree);

        updatePlayButton();
        updateButtons();
    }

    /**
     * Adds the instrument's exchange and type to the filter lists when new, then schedules one
     * rebuild 150 ms later on the event thread; calls made before that rebuild runs only update
     * the lists. The tree shows an instrument only if it is in the instruments map, which is what
     * rebuildTree reads.
     */
    public synchronized void addInstrumentToLists(Instrument instrument) {
        if (!exchangeModel.items.contains(instrument.exchange)) {
            exchangeModel.addItem(instrument.exchange);
        }
        if (!typeModel.items.contains(instrument.type)) {
            typeModel.addItem(instrument.type);
        }

        if (!updatePending) {
            updatePending = true;
            Thread newthr = TimerFactory.newThread(() -> {
                try {
                    Thread.sleep(150);
                    // invokeAndWait runs the rebuild on the event thread and blocks this helper
                    // thread until the rebuild finishes.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            rebuildTree();
                        }
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    Log.error("", e);
                }
            });
            newthr.start();
        }
    }

    /**
     * Signals a change on allTree's root so rows are redrawn with their current pending state; the
     * node structure is left as it is.
     */
    private void refreshTree(JTree tree) {
        PathTreeModel model = (PathTreeModel) allTree.getModel();

        model.nodeChanged((DefaultMutableTreeNode) model.getRoot());
    }

    /**
     * Regenerates allTree from scratch. Instruments are sorted and then filtered by the selected
     * exchanges and types (an empty selection means no filter), by selectedSymbols and by the text
     * filter. The survivors are grouped under one node per base name, with one leaf per display
     * name.
     */
    private synchronized void rebuildTree() {
        PathTreeModel model = (PathTreeModel) allTree.getModel();

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();

        Map<String, DefaultMutableTreeNode> baseNameExchangeNodes = new HashMap<>();

        List<String> selectedExchanges = exchangeList.getSelectedValuesList();
        List<String> selectedTypes = typeList.getSelectedValuesList();

        ArrayList<Instrument> sorted = new ArrayList<Instrument>();
        sorted.addAll(instruments.values());
        // Orders by base name ignoring case, then exchange ignoring case, then symbol with case;
        // this fixes the order of groups and leaves.
        Collections.sort(sorted, new Comparator<Instrument>() {
            public int compareInstruments(Instrument a, Instrument b) {
                int result = a.baseName.compareToIgnoreCase(b.baseName);
                if (result != 0) {
                    return result;
                }

                result = a.exchange.compareToIgnoreCase(b.exchange);
                if (result != 0) {
                    return result;
                }

                return a.symbol.compareTo(b.symbol);
            }

            @Override
            public int compare(Instrument o1, Instrument o2) {
                return compareInstruments(o1, o2);
            }
        });

        String filter = buildFilterRegex();
        for (Instrument instrument : sorted) {
            if (!selectedTypes.isEmpty() && !selectedTypes.contains(instrument.type))
                continue;
            if (!selectedExchanges.isEmpty() && !selectedExchanges.contains(instrument.exchange))
                continue;

            if (selectedSymbols.contains(instrument.symbol)) {
                continue;
            }

            String nodeText = instrument.baseName;

            // Lowercasing pairs with the lowercased filter so the search ignores case; matches
            // needs the whole text to fit, which the leading and trailing .* allow.
            if (!instrument.searchText().toLowerCase().matches(filter)) {
                continue;
            }

            // Groups are keyed by base name, so instruments that share one across several
            // exchanges become sibling leaves under a single node.
            DefaultMutableTreeNode baseNameNode = baseNameExchangeNodes.get(nodeText);
            if (baseNameNode == null) {
                baseNameNode = new DefaultMutableTreeNode(nodeText);
                root.add(baseNameNode);
                baseNameExchangeNodes.put(nodeText, baseNameNode);
            }

            DefaultMutableTreeNode exchangeNode = new DefaultMutableTreeNode(InstrumentNames.displayName(instrument));
            baseNameNode.add(exchangeNode);
        }

        // reload tells the tree its structure changed; the loop then follows the growing row count
        // so every group ends up expanded.
        model.reload();
        for (int i = 0; i < allTree.getRowCount(); i++) {
            allTree.expandRow(i);
        }

        updatePending = false;
    }

    /**
     * Turns the filter text into a regex where * matches any run, ? matches one character and
     * literal runs are quoted. A trailing * is appended and the result starts with .*, so it acts
     * as a contains search, and consecutive stars collapse into one. Example: e?s becomes
     * .*\Qe\E.\Qs\E.*; an empty field gives .*, which matches everything.
     */
    private String buildFilterRegex() {
        String text = filterField.getText().toLowerCase() + "*";

        boolean wasStar = true;
        StringBuffer result = new StringBuffer(".*");
        StringBuffer part = new StringBuffer("");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '*' || ch == '?') {
                if (part.length() > 0) {
                    result.append(Pattern.quote(part.toString()));
                    part = new StringBuffer();
                }
                if (ch == '*') {
                    if (!wasStar) {
                        result.append(".*");
                        wasStar = true;
                    }
                } else {
                    wasStar = false;
                    result.append(".");
                }
            } else {
                wasStar = false;
                part.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Append-only list model; addInstrumentToLists reads items directly for its duplicate checks,
     * and addItem reports the new last index as changed.
     */
    class StringListModel extends AbstractListModel {
        ArrayList<String> items = new ArrayList<String>();

        private StringListModel() {
        }

        @Override
        public int getSize() {
            return items.size();
        }

        public String getItem(int index) {
            return items.get(index);
        }

        public void addItem(String text) {
            items.add(text);
            fireContentsChanged(this, getSize() - 1, getSize() - 1);
        }

        @Override
        public Object getElementAt(int index) {
            return getItem(index);
        }
    }

    /**
     * > is enabled when any path selected in allTree still has a pending leaf under it; < is
     * enabled whenever selectedTree has a selection.
     */
    private void updateButtons() {
        boolean hasPending = false;
        TreePath[] paths = allTree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                if (isPending(path)) {
                    hasPending = true;
                    break;
                }

            }
        }

        addButton.setEnabled(hasPending);
        removeButton.setEnabled(selectedTree.getSelectionCount() > 0);
    }

    /**
     * Play stays disabled until at least one instrument is chosen.
     */
    private void updatePlayButton() {
        playButton.setEnabled(!selectedSymbols.isEmpty());
    }

    /**
     * Returns the dialog's own set rather than a copy, so holders see later adds and removes and
     * the clear that closing the window performs.
     */
    public HashSet<String> getSelectedSymbols() {
        return selectedSymbols;
    }

}
