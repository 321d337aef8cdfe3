/*
 * Builds a tabbed dialog for editing the columns passed in. It adds one DomColumnPanel tab per
 * column except heatmap and TCP columns, plus a factory form that creates a new column through the
 * main panel and opens a tab for it. Each tab loads its widgets from the column's ColumnSettings
 * and its DOM subcolumn settings, and every widget listener calls applySettings, which writes the
 * whole widget state back into those objects and then runs the dialog's onSettingsChanged
 * callback. updateVisibility shows only the sections that fit the column's current type, and both
 * it and applySettings do nothing while a panel is still being built. Click triggers live in the
 * settings' action map, which rebuildActions redraws row by row; hiding or disposing the dialog
 * runs onClose, and its height follows the selected tab's content.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;
import velox.config.beans.ColumnSettings;
import velox.config.beans.DomSettings;
import velox.gui.colors.Colors;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.opengl.painter.data.Alignment;

public class DomSettingsDialog extends BaseDialog {
    /**
     * Run by every DomColumnPanel as the last step of applySettings, after that panel's settings
     * objects have been updated.
     */
    private final Runnable onSettingsChanged;
    /**
     * Run each time the dialog is hidden through setVisible(false) or disposed.
     */
    private final Runnable onClose;
    private ClosableTabbedPane tabs;
    /**
     * Tab count at which closing a tab is refused. It is set to 2 in the constructor after the tab
     * pane exists, which works because the close listener only reads it later, when a tab is
     * actually closed.
     */
    private int maxTabs;

    /**
     * initialIndex counts positions in columns, not tabs; it is remapped below before a tab is
     * selected. onChange and onRedraw go into each tab's column editor arguments, and mainPanel is
     * used to add and remove chart columns and to show the type chooser.
     */
    public DomSettingsDialog(Frame parent, final List<SettingsColumn> columns, final int initialIndex, final Runnable onSettingsChanged, final Runnable onClose, final Runnable onReset, final Runnable onChange, final Runnable onRedraw, final BookmapGlPanel mainPanel) {
        super(parent, true, false);
        this.onSettingsChanged = onSettingsChanged;
        this.onClose = onClose;
        // 2 is WindowConstants.DISPOSE_ON_CLOSE, so the window's close button calls dispose, which
        // runs onClose.
        this.setDefaultCloseOperation(2);
        // The listener handles select and close events from the tab pane; the factory supplies the
        // form used to create a new column.
        this.tabs = new ClosableTabbedPane(new TabEventListener() {
            @Override
            public void onTabSelected(final Component component) {
                // A component that is not in this pane gives index -1 and is ignored, so nothing
                // is selected or resized for it.
                if (DomSettingsDialog.this.tabs.indexOfComponent(component) != -1) {
                    DomSettingsDialog.this.tabs.setSelectedComponent(component);
                    DomSettingsDialog.this.fitToContent();
                }
            }

            @Override
            public void onTabClose(final Component tab) {
                // Only column tabs are handled. Heatmap and TCP columns are never closed here, and
                // the close is also refused when the tab count equals maxTabs (2). Otherwise the
                // column is removed from the main panel before its tab, so the chart and the tab
                // list change together.
                if (tab instanceof DomColumnPanel) {
                    final ColumnSettings p = ((DomColumnPanel) tab).getSettings();
                    final ColumnType t = p.getTypeAsType();
                    if (t == ColumnType.HEATMAP || t == ColumnType.TCP || DomSettingsDialog.this.tabs.getTabCount() == DomSettingsDialog.this.maxTabs) {
                        return;
                    }
                    mainPanel.removeColumn(p);
                    DomSettingsDialog.this.tabs.remove(tab);
                }
            }
        }, new ClosableTabbedPane.TabFactory() {
            // Builds the new-column form: a title field preset to "title", a combo box of every
            // column type's display name except heatmap and TCP, and a Create button. The combo
            // offers the same types that the constructor gives tabs to, so each created column
            // gets a tab.
            public JPanel createNewTabPanel() {
                final JPanel panel = new JPanel(new GridBagLayout());
                final JLabel label = new JLabel("Title:");
                final JTextField titleField = new JTextField("title");
                final JButton addButton = new JButton("Create");
                final List<String> typeNames = new ArrayList<>();
                for (final ColumnType column : ColumnType.values()) {
                    if (column != ColumnType.HEATMAP && column != ColumnType.TCP) {
                        typeNames.add(column.getDisplayName());
                    }
                }
                final JComboBox<String> type_box = (JComboBox<String>) new JComboBox(typeNames.toArray(new String[typeNames.size()]));
                addButton.addActionListener(e -> {
                    // Create builds a fresh ColumnSettings in a set order: type from the chosen
                    // display name, then that type's defaults, then the title. Setting the title
                    // after loadDefaultSettings keeps the typed title whatever the defaults
                    // contain. addColumn returns the chart column whose header the new tab
                    // repaints on title edits.
                    final ColumnSettings settings = new ColumnSettings();
                    settings.setType(ColumnType.fromDisplayName(type_box.getSelectedItem().toString()));
                    settings.loadDefaultSettings();
                    settings.setTitle(titleField.getText());
                    final SettingsColumn newColumn = mainPanel.addColumn(settings, -1, false);
                    final ColumnSettingsEditor.PanelArgs args = new ColumnSettingsEditor.PanelArgs(newColumn, onChange, onRedraw);
                    DomSettingsDialog.this.tabs.add(settings.getTitle(), new DomColumnPanel(settings, DomSettingsDialog.this, DomSettingsDialog.this.tabs, args, () -> newColumn.getHeader().repaint(), mainPanel));
                    // The tab just added is the last one, so it is selected and shown at once.
                    DomSettingsDialog.this.tabs.setSelectedIndex(DomSettingsDialog.this.tabs.getTabCount() - 1);

                    return;
                });
                // GridBagConstraints constants are used by value here: fill 1 is BOTH, fill 0 is
                // NONE and anchor 13 is EAST. The title and type rows stretch across, while the
                // Create button keeps its size at the right.
                final Insets insets = new Insets(3, 10, 3, 10);
                final JPanel titlePanel = new JPanel(new GridBagLayout());
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.fill = 1;
                constraints.insets = insets;
                titlePanel.add(label, constraints);
                constraints.fill = 1;
                constraints.gridx = 1;
                constraints.weightx = 1.0;
                titlePanel.add(titleField, constraints);
                final JPanel typePanel = new JPanel(new GridBagLayout());
                constraints = new GridBagConstraints();
                constraints.fill = 1;
                constraints.insets = insets;
                constraints.weightx = 1.0;
                typePanel.add(type_box, constraints);
                final JPanel buttonPanel = new JPanel(new GridBagLayout());
                constraints = new GridBagConstraints();
                constraints.fill = 1;
                constraints.insets = insets;
                buttonPanel.add(addButton, constraints);
                constraints = new GridBagConstraints();
                constraints.fill = 1;
                constraints.weightx = 1.0;
                // The 30-pixel top inset leaves space above the title row; it is reset to zero for
                // the rows below.
                constraints.insets = new Insets(30, 0, 0, 0);
                panel.add(titlePanel, constraints);
                constraints.insets = new Insets(0, 0, 0, 0);
                constraints.gridy = 1;
                panel.add(typePanel, constraints);
                constraints.gridy = 2;
                constraints.fill = 0;
                constraints.anchor = 13;
                panel.add(buttonPanel, constraints);
                // An empty panel with weighty 1 in the last row takes all spare height, so the
                // three form rows stay packed at the top.
                constraints.gridy = 3;
                constraints.weighty = 1.0;
                panel.add(new JPanel(), constraints);
                return panel;
            }

            public boolean isActive() {
                return false;
            }
        });
        // Maps the column index to a tab index. Each skipped heatmap or TCP column at or before
        // the adjusted index moves it down one. Example: columns [HEATMAP, DOM, DOM] with
        // initialIndex 2 give 1, the second DOM column's tab.
        int newInitialIndex = initialIndex;
        this.maxTabs = 2;
        // Tabs are added in column order for non-heatmap, non-TCP columns only. Each tab edits the
        // object column.getSettings() returns and repaints that column's header on title edits.
        for (int i = 0; i < columns.size(); ++i) {
            final SettingsColumn column = columns.get(i);
            if (column.getSettings().getTypeAsType() != ColumnType.HEATMAP && column.getSettings().getTypeAsType() != ColumnType.TCP) {
                final ColumnSettingsEditor.PanelArgs args = new ColumnSettingsEditor.PanelArgs(column, onChange, onRedraw);
                this.tabs.add(column.getSettings().getTitle(), new DomColumnPanel(column.getSettings(), this, this.tabs, args, () -> column.getHeader().repaint(), mainPanel));
            } else if (newInitialIndex >= i) {
                --newInitialIndex;
            }
        }
        // Selects the tab of the column the caller asked for, using the index remapped above.
        this.tabs.setSelectedIndex(newInitialIndex);
        // 1 is JTabbedPane.SCROLL_TAB_LAYOUT: tabs stay on one row and scroll instead of wrapping
        // onto more rows.
        this.tabs.setTabLayoutPolicy(1);
        this.add(this.tabs);
        // The width of 500 is kept from here on, because fitToContent only changes the height and
        // the user cannot resize the dialog.
        this.setSize(500, 100);
        this.setResizable(false);
        // Sizes the dialog to the tab just selected. Calls made while the panels were built sized
        // it to whichever tab was selected at that moment, if any.
        this.fitToContent();
    }

    /**
     * Hiding the dialog (its Close button) hands the edited columns back to the owner, which saves
     * them. dispose below does the same for the window's close button.
     */
    @Override
    public void setVisible(final boolean visible) {
        // setVisible(true) only shows the dialog; a hide is what hands the columns back through
        // onClose.
        if (!visible) {
            this.onClose.run();
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        this.onClose.run();
        super.dispose();
    }

    /**
     * Sets the height to the selected component's preferred height plus its tab component's height
     * plus 75, for example 420 + 24 + 75 = 519. The width is unchanged. Column panels call this
     * while they are built, before the first of them is in the pane: with no tab selected yet,
     * nothing is resized.
     */
    public void fitToContent() {
        if (this.tabs.getSelectedIndex() == -1) {
            return;
        }
        final int tabHeight = this.tabs.getSelectedComponent().getPreferredSize().height + this.tabs.getTabComponentAt(this.tabs.getSelectedIndex()).getPreferredSize().height + 75;
        this.setSize(this.getWidth(), tabHeight);
    }

    /**
     * Choices in the ask and bid COB combo boxes. Each choice maps onto the two settings flags for
     * bars and numbers, which the DomColumnPanel constructor reads and applySettings writes back.
     */
    public enum CobDisplayMode {
        BARS("Bars"),
        NUMBERS("Numbers"),
        BARS_AND_NUMBERS("Bars and numbers");

        private final String label;

        CobDisplayMode(final String label) {
            this.label = label;
        }

        /**
         * The combo boxes render their items through toString, so they show the label, not the
         * constant name.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Editor for one column's tab. Its widgets cover every DOM column type at once, and
     * updateVisibility hides the parts that do not apply, so a type change through typeButton
     * reuses the same widgets. settings and domSettings are edited in place by applySettings and
     * by the trigger rows.
     */
    class DomColumnPanel extends JPanel {
        private JPanel actionsPanel;
        private JRadioButton buyOrdersRadio;
        private JRadioButton sellOrdersRadio;
        private JCheckBox limitsBox;
        private JCheckBox stopsBox;
        private JCheckBox limitsRowBox;
        private JCheckBox stopsRowBox;
        private JToggleButton bidsLeftButton;
        private JToggleButton bidsCenterButton;
        private JToggleButton bidsRightButton;
        private JToggleButton asksLeftButton;
        private JToggleButton asksCenterButton;
        private JToggleButton asksRightButton;
        private JCheckBox coloredBackgroundBox;
        private JCheckBox coloredBackgroundCheck;
        private JCheckBox cancelIconBox;
        private JPopupMenu actionsMenu;
        private JMenu sendOrderMenu;
        private JMenuItem moveMenuItem;
        private JMenuItem resizeMenuItem;
        private JMenuItem cancelMenuItem;
        private JPanel ordersPanel;
        private JPanel cobPanel;
        private JPanel lastTradePanel;
        private JCheckBox highlightLastTradeBox;
        private JCheckBox bidCobBox;
        private JCheckBox askCobBox;
        private JComboBox<CobDisplayMode> askCobModeBox;
        private JComboBox<CobDisplayMode> bidCobModeBox;
        /**
         * True from the start of the constructor until just before its final updateVisibility
         * call. While it is set, applySettings and updateVisibility return at once, so listeners
         * or callbacks fired during building neither touch widgets not yet created nor overwrite
         * the settings with half-built widget state.
         */
        private boolean building;
        private JPanel titlePanel;
        private JLabel titleLabel;
        private JTextField titleField;
        private DomSettingsDialog owner;
        /**
         * The DOM subcolumn part of settings, taken once in the constructor; every DOM widget
         * reads from it and applySettings writes to it.
         */
        private DomSettings.DomSubcolumnSettings domSettings;
        private ColumnSettings settings;
        private JScrollPane actionsScroll;
        /**
         * Colour picker for the default background. Its colour adapter reads from domSettings and
         * ignores writes, so a chosen colour reaches domSettings only through applySettings.
         */
        private ColorsConfigItem backgroundColorItem;
        private JPanel actionsSection;
        private JCheckBox extendedBox;
        private JPanel editorPanel;
        private JPanel displayPanel;
        private JButton typeButton;

        private DomColumnPanel(final ColumnSettings settings, final DomSettingsDialog owner, final ClosableTabbedPane tabs, final ColumnSettingsEditor.PanelArgs args, final Runnable onSettingToBeReapplied, final BookmapGlPanel mainPanel) {
            // Field initialisers, syncConflictingTriggers among them, have already run when this
            // body starts, so rebuildActions can call it later in the constructor.
            this.sendOrderMenu = new JMenu("Send a new order");
            this.moveMenuItem = new JMenuItem("Move order(s)");
            this.resizeMenuItem = new JMenuItem("Resize order(s)");
            this.cancelMenuItem = new JMenuItem("Cancel order(s)");
            this.building = true;
            this.owner = owner;
            this.settings = settings;
            // domSettings must be assigned before backgroundColorItem is built, because the colour
            // adapter's getOrDefault reads it.
            this.domSettings = settings.getDomSettings().getDomSubcolumnSettings();
            this.backgroundColorItem = new ColorsConfigItem(null, null, false, ColorManager.getInstance().getColor("bookmap.TABLE_COLUMNS_COLOR"), new IndicatorColorInterface() {
                // Writes are ignored on purpose of this adapter's design in the code: the picker's
                // change callback below runs applySettings, which copies the picker's colour into
                // domSettings.
                public void set(final String colorName, final Color color) {
                }

                public Color getOrDefault(final String colorName, final Color defaultColor) {
                    return DomColumnPanel.this.domSettings.getBackgroundColor();
                }

                public void addColorChangeListener(final ColorsChangedListener listener) {
                }
            }, () -> DomColumnPanel.this.applySettings(), null, false, new Insets(0, 0, 0, 0));
            // general has four rows: 0 title and type, 1 the DISPLAY section, 2 both the ACTIONS
            // section and the non-DOM column editor, and 3 the Close button. Row 2 can be shared
            // because updateVisibility never shows the actions section and the editor at the same
            // time.
            final JPanel general = new JPanel();
            this.add(general);
            final GridBagLayout gbl_general = new GridBagLayout();
            gbl_general.columnWidths = new int[]{0, 0};
            gbl_general.rowHeights = new int[]{0, 0, 0, 0};
            gbl_general.columnWeights = new double[]{1.0, Double.MIN_VALUE};
            gbl_general.rowWeights = new double[]{1.0, 1.0, 0.0, Double.MIN_VALUE};
            general.setLayout(gbl_general);
            this.displayPanel = new JPanel();
            this.displayPanel.setBorder(new TitledLineBorder("DISPLAY"));
            GridBagConstraints gbc_panel = new GridBagConstraints();
            gbc_panel.insets = new Insets(0, 0, 5, 0);
            gbc_panel.fill = 1;
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 1;
            general.add(this.displayPanel, gbc_panel);
            final GridBagLayout gbl_displayPanel = new GridBagLayout();
            gbl_displayPanel.columnWidths = new int[]{0, 0};
            gbl_displayPanel.rowHeights = new int[]{0, 0, 0};
            gbl_displayPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
            gbl_displayPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
            this.displayPanel.setLayout(gbl_displayPanel);
            this.titlePanel = new JPanel();
            GridBagConstraints gbc_panel_3 = new GridBagConstraints();
            gbc_panel_3.fill = 1;
            gbc_panel_3.insets = new Insets(0, 0, 5, 0);
            gbc_panel_3.gridx = 0;
            gbc_panel_3.gridy = 0;
            general.add(this.titlePanel, gbc_panel_3);
            final GridBagLayout gbl_panel_3 = new GridBagLayout();
            gbl_panel_3.columnWidths = new int[]{0, 0};
            gbl_panel_3.rowHeights = new int[]{0, 0};
            gbl_panel_3.columnWeights = new double[]{0.0, 1.0, 1.0, 0.0, Double.MIN_VALUE};
            gbl_panel_3.rowWeights = new double[]{0.0, Double.MIN_VALUE};
            this.titlePanel.setLayout(gbl_panel_3);
            this.titleLabel = new JLabel("Title:");
            GridBagConstraints gbc_titleLabel = new GridBagConstraints();
            gbc_titleLabel.anchor = 13;
            gbc_titleLabel.insets = new Insets(0, 5, 0, 5);
            gbc_titleLabel.gridx = 0;
            gbc_titleLabel.gridy = 0;
            this.titlePanel.add(this.titleLabel, gbc_titleLabel);
            // The field gets its text before the document listener is attached, so filling it here
            // fires no update.
            this.titleField = new JTextField(settings.getTitle());
            final GridBagConstraints gbc_titleField = new GridBagConstraints();
            gbc_titleField.insets = new Insets(0, 5, 0, 5);
            gbc_titleField.fill = 1;
            gbc_titleField.gridx = 1;
            gbc_titleField.gridy = 0;
            this.titlePanel.add(this.titleField, gbc_titleField);
            this.titleField.setColumns(8);
            // Every document change, including setText from a type change, applies all settings,
            // renames the selected tab to the field text and repaints the column header. The
            // selected tab is this panel's tab whenever the user types into this field, since only
            // the selected tab's content is shown.
            this.titleField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(final DocumentEvent e) {
                    DomColumnPanel.this.applySettings();
                    tabs.setTitleAt(tabs.getSelectedIndex(), DomColumnPanel.this.titleField.getText());
                    onSettingToBeReapplied.run();
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    DomColumnPanel.this.applySettings();
                    tabs.setTitleAt(tabs.getSelectedIndex(), DomColumnPanel.this.titleField.getText());
                    onSettingToBeReapplied.run();

                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                    DomColumnPanel.this.applySettings();
                    tabs.setTitleAt(tabs.getSelectedIndex(), DomColumnPanel.this.titleField.getText());
                    onSettingToBeReapplied.run();
                }
            });
            // initialType only labels the button at build time; later labels come from
            // applySettings.
            final ColumnType initialType = settings.getTypeAsType();
            this.typeButton = new JButton(initialType.getDisplayName() + " (click to change type)");
            // The width is fixed at 470 and the height kept, which fits inside the dialog's fixed
            // width of 500.
            this.typeButton.setPreferredSize(new Dimension(470, this.typeButton.getPreferredSize().height));
            this.typeButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    // prevType is read before the type chooser opens, so the callback can tell
                    // whether a different type was picked. The callback first applies the widgets
                    // and rebuilds the column editor for the current type through showEditor.
                    final ColumnType prevType = settings.getTypeAsType();
                    mainPanel.getMouseHandlerInstance().showFor(settings, DomColumnPanel.this.typeButton, () -> {
                        DomColumnPanel.this.applySettings();
                        DomColumnPanel.this.showEditor(general, args);
                        final ColumnType curType = settings.getTypeAsType();
                        // Only a real type change resets the title to the type's default, and
                        // setText fires the document listener, which applies again and renames the
                        // tab. Switching to DOM_ORDERS turns on sell orders, limits and stops in
                        // domSettings; updateVisibility then copies these into the radio buttons
                        // and checkboxes, so later applySettings calls keep them.
                        if (prevType != curType) {
                            DomColumnPanel.this.titleField.setText(settings.getTypeAsType().getDefaultTitle());
                            if (curType == ColumnType.DOM_ORDERS) {
                                DomColumnPanel.this.domSettings.setShowAskOrders(true);
                                DomColumnPanel.this.domSettings.setShowLimits(true);
                                DomColumnPanel.this.domSettings.setShowStops(true);
                            }
                        }
                        DomColumnPanel.this.updateVisibility();
                        return;
                    });
                }
            });
            // The type button spans both columns of the title panel's third row, below the title
            // label and field.
            final JPanel typePanel = new JPanel(new GridBagLayout());
            GridBagConstraints typeButtonGbc = new GridBagConstraints();
            typeButtonGbc.fill = 1;
            typePanel.add(this.typeButton, typeButtonGbc);
            GridBagConstraints typePanelGbc = new GridBagConstraints();
            typePanelGbc.fill = 1;
            typePanelGbc.gridx = 0;
            typePanelGbc.gridy = 2;
            typePanelGbc.gridwidth = 2;
            typePanelGbc.insets = new Insets(5, 5, 5, 5);
            this.titlePanel.add(typePanel, typePanelGbc);
            // ordersPanel, cobPanel and lastTradePanel all sit in row 0 of domPanel. They belong
            // to different column types and updateVisibility shows at most one of them, so they
            // never overlap on screen. The background colour row sits at gridy 5, below them.
            final JPanel domPanel = new JPanel();
            final GridBagConstraints gbc_panel_4 = new GridBagConstraints();
            gbc_panel_4.fill = 1;
            gbc_panel_4.gridx = 0;
            gbc_panel_4.gridy = 1;
            this.displayPanel.add(domPanel, gbc_panel_4);
            final GridBagLayout gbl_panel_4 = new GridBagLayout();
            gbl_panel_4.columnWidths = new int[]{170, 0, 0};
            gbl_panel_4.rowHeights = new int[]{23, 0, 0, 0};
            gbl_panel_4.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
            gbl_panel_4.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
            domPanel.setLayout(gbl_panel_4);
            final JPanel panel_2 = new JPanel();
            final GridBagConstraints gbc_panel_2 = new GridBagConstraints();
            // Anchor 17 is WEST; the background colour row stays at the left instead of
            // stretching.
            gbc_panel_2.anchor = 17;
            gbc_panel_2.gridwidth = 2;
            gbc_panel_2.insets = new Insets(0, 0, 5, 0);
            gbc_panel_2.gridx = 0;
            gbc_panel_2.gridy = 5;
            domPanel.add(panel_2, gbc_panel_2);
            panel_2.add(new JLabel("Default background"));
            panel_2.add(this.backgroundColorItem);
            this.ordersPanel = new JPanel(new GridBagLayout());
            final GridBagConstraints gbc_panel_5 = new GridBagConstraints();
            gbc_panel_5.fill = 1;
            gbc_panel_5.gridwidth = 2;
            gbc_panel_5.insets = new Insets(0, 0, 5, 0);
            gbc_panel_5.gridx = 0;
            gbc_panel_5.gridy = 0;
            domPanel.add(this.ordersPanel, gbc_panel_5);
            // Buy and Sell share a ButtonGroup, so one order side is chosen at a time. Each radio
            // applies and then refreshes visibility, which reloads the radios from the values just
            // written.
            this.buyOrdersRadio = new JRadioButton("Buy orders", domSettings.isShowBidOrders());
            this.buyOrdersRadio.addActionListener(e -> {
                DomColumnPanel.this.applySettings();
                DomColumnPanel.this.updateVisibility();
                return;
            });
            this.sellOrdersRadio = new JRadioButton("Sell orders", domSettings.isShowAskOrders());
            this.sellOrdersRadio.addActionListener(e -> {
                DomColumnPanel.this.applySettings();
                DomColumnPanel.this.updateVisibility();
                return;
            });
            final ButtonGroup group = new ButtonGroup();
            group.add(this.buyOrdersRadio);
            group.add(this.sellOrdersRadio);
            final GridBagConstraints gbc_sellOrders = new GridBagConstraints();
            gbc_sellOrders.insets = new Insets(5, 5, 5, 5);
            gbc_sellOrders.anchor = 17;
            gbc_sellOrders.fill = 1;
            gbc_sellOrders.gridx = 0;
            gbc_sellOrders.gridy = 1;
            gbc_sellOrders.weightx = 1.0;
            this.ordersPanel.add(this.sellOrdersRadio, gbc_sellOrders);
            // The orders panel has two rows, buy then sell, each with its own Limit and Stop box,
            // yet domSettings holds one limits flag and one stops flag. Each box copies its state
            // onto its twin in the other row before applying, so both rows always agree;
            // applySettings reads only limitsBox and stopsBox.
            this.limitsRowBox = new JCheckBox("Limit", domSettings.isShowLimits());
            this.limitsRowBox.addActionListener(e -> {
                DomColumnPanel.this.limitsBox.setSelected(DomColumnPanel.this.limitsRowBox.isSelected());
                DomColumnPanel.this.applySettings();
                return;
            });
            final GridBagConstraints gbc_limitsRow = new GridBagConstraints();
            gbc_limitsRow.insets = new Insets(5, 5, 5, 5);
            gbc_limitsRow.anchor = 17;
            gbc_limitsRow.fill = 1;
            gbc_limitsRow.gridx = 1;
            gbc_limitsRow.gridy = 1;
            gbc_limitsRow.weightx = 1.0;
            this.ordersPanel.add(this.limitsRowBox, gbc_limitsRow);
            this.stopsRowBox = new JCheckBox("Stop", domSettings.isShowStops());
            this.stopsRowBox.addActionListener(e -> {
                DomColumnPanel.this.stopsBox.setSelected(DomColumnPanel.this.stopsRowBox.isSelected());
                DomColumnPanel.this.applySettings();
                return;
            });
            final GridBagConstraints gbc_stopsRow = new GridBagConstraints();
            gbc_stopsRow.insets = new Insets(5, 5, 5, 5);
            gbc_stopsRow.anchor = 17;
            gbc_stopsRow.fill = 1;
            gbc_stopsRow.gridx = 2;
            gbc_stopsRow.gridy = 1;
            gbc_stopsRow.weightx = 1.0;
            this.ordersPanel.add(this.stopsRowBox, gbc_stopsRow);
            final GridBagConstraints gbc_buyOrders = new GridBagConstraints();
            gbc_buyOrders.insets = new Insets(5, 5, 5, 5);
            gbc_buyOrders.anchor = 17;
            gbc_buyOrders.fill = 1;
            gbc_buyOrders.gridx = 0;
            gbc_buyOrders.gridy = 0;
            gbc_buyOrders.weightx = 1.0;
            this.ordersPanel.add(this.buyOrdersRadio, gbc_buyOrders);
            this.limitsBox = new JCheckBox("Limit", domSettings.isShowLimits());
            this.limitsBox.addActionListener(e -> {
                DomColumnPanel.this.limitsRowBox.setSelected(DomColumnPanel.this.limitsBox.isSelected());
                DomColumnPanel.this.applySettings();
                return;
            });
            final GridBagConstraints gbc_limits = new GridBagConstraints();
            gbc_limits.insets = new Insets(5, 5, 5, 5);
            gbc_limits.anchor = 17;
            gbc_limits.fill = 1;
            gbc_limits.gridx = 1;
            gbc_limits.gridy = 0;
            gbc_limits.weightx = 1.0;
            this.ordersPanel.add(this.limitsBox, gbc_limits);
            this.stopsBox = new JCheckBox("Stop", domSettings.isShowStops());
            this.stopsBox.addActionListener(e -> {
                DomColumnPanel.this.stopsRowBox.setSelected(DomColumnPanel.this.stopsBox.isSelected());
                DomColumnPanel.this.applySettings();
                return;
            });
            final GridBagConstraints gbc_stops = new GridBagConstraints();
            gbc_stops.insets = new Insets(5, 5, 5, 5);
            gbc_stops.anchor = 17;
            gbc_stops.fill = 1;
            gbc_stops.gridx = 2;
            gbc_stops.gridy = 0;
            gbc_stops.weightx = 1.0;
            this.ordersPanel.add(this.stopsBox, gbc_stops);
            // Same setting as coloredBackgroundBox in the COB panel: applySettings takes this box
            // for DOM_ORDERS columns and the other for market depth columns.
            this.coloredBackgroundCheck = new JCheckBox("Data background coloring", domSettings.isColoredBackground());
            this.coloredBackgroundCheck.addActionListener(e -> DomColumnPanel.this.applySettings());
            // GridLayout(2, 1) stacks the cancel-icon box above the colouring box in one cell
            // placed below both order rows.
            final JPanel checkPanel = new JPanel(new GridLayout(2, 1));
            final GridBagConstraints checkGbc = new GridBagConstraints();
            checkGbc.gridy = 2;
            checkGbc.gridx = 0;
            checkGbc.gridwidth = 4;
            checkGbc.insets = new Insets(5, 5, 5, 5);
            checkGbc.anchor = 17;
            this.ordersPanel.add(checkPanel, checkGbc);
            (this.cancelIconBox = new JCheckBox("Display \"x\" icon for order cancellation", domSettings.isCancelIconVisible())).addActionListener(e -> {
                // Besides applying, toggling redraws the trigger rows, each of which is given
                // cancelIconBox when built.
                DomColumnPanel.this.applySettings();
                DomColumnPanel.this.rebuildActions();
                return;
            });
            checkPanel.add(this.cancelIconBox);
            checkPanel.add(this.coloredBackgroundCheck);
            this.cobPanel = new JPanel(new GridBagLayout());
            final GridBagConstraints gbc_cobPanel = new GridBagConstraints();
            gbc_cobPanel.insets = new Insets(0, 0, 5, 0);
            gbc_cobPanel.fill = 1;
            gbc_cobPanel.gridx = 0;
            gbc_cobPanel.gridy = 0;
            domPanel.add(this.cobPanel, gbc_cobPanel);
            // Checked when the ask side shows COB bars, numbers or both.
            this.askCobBox = new JCheckBox("Ask", domSettings.isShowCobAskBars() || domSettings.isShowCobAskNumbers());
            // Visibility is refreshed first so the mode combo's enabled state follows the new
            // checkbox state.
            this.askCobBox.addActionListener(e -> {
                DomColumnPanel.this.updateVisibility();
                DomColumnPanel.this.applySettings();
                return;
            });
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.insets = new Insets(0, 3, 5, 5);
            gbc2.gridx = 0;
            gbc2.gridy = 0;
            gbc2.weightx = 1.0;
            gbc2.anchor = 17;
            this.cobPanel.add(this.askCobBox, gbc2);
            this.askCobModeBox = (JComboBox<CobDisplayMode>)new JComboBox(CobDisplayMode.values());
            // The two flags map onto a mode: both on gives BARS_AND_NUMBERS, numbers alone gives
            // NUMBERS, and anything else gives BARS. With both off the Ask box is unchecked, so
            // the preset BARS only matters once it is checked again.
            if (domSettings.isShowCobAskBars() && domSettings.isShowCobAskNumbers()) {
                this.askCobModeBox.setSelectedItem(CobDisplayMode.BARS_AND_NUMBERS);
            } else {
                this.askCobModeBox.setSelectedItem(domSettings.isShowCobAskNumbers() ? CobDisplayMode.NUMBERS : CobDisplayMode.BARS);
            }
            this.askCobModeBox.addActionListener(e -> {
                DomColumnPanel.this.updateVisibility();
                DomColumnPanel.this.applySettings();
                return;
            });
            ++gbc2.gridx;
            gbc2.anchor = 13;
            gbc2.insets = new Insets(0, 0, 5, 5);
            // weightx 10 against 1 for the toggles gives the combo's cell most of the row's spare
            // width.
            gbc2.weightx = 10.0;
            this.cobPanel.add(this.askCobModeBox, gbc2);
            (this.asksLeftButton = new JToggleButton("")).setSelected(domSettings.getAsksAlignment() == Alignment.left);
            BuildFlags.placementBinder.accept(this.asksLeftButton, Placement.INDICATORS_CONFIG);
            this.asksLeftButton.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/left.png", BuildFlags.iconColor));
            GridBagConstraints gbc5 = new GridBagConstraints();
            gbc5.insets = new Insets(0, 0, 5, 5);
            gbc5.gridx = 2;
            gbc5.gridy = 0;
            gbc5.anchor = 13;
            gbc5.weightx = 1.0;
            this.cobPanel.add(this.asksLeftButton, gbc5);
            (this.asksCenterButton = new JToggleButton("")).setSelected(domSettings.getAsksAlignment() == Alignment.center);
            BuildFlags.placementBinder.accept(this.asksCenterButton, Placement.INDICATORS_CONFIG);
            this.asksCenterButton.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/center.png", BuildFlags.iconColor));
            GridBagConstraints gbc6 = new GridBagConstraints();
            gbc6.insets = new Insets(0, 0, 5, 5);
            gbc6.gridx = 3;
            gbc6.gridy = 0;
            gbc6.anchor = 13;
            gbc6.weightx = 1.0;
            this.cobPanel.add(this.asksCenterButton, gbc6);
            (this.asksRightButton = new JToggleButton("")).setSelected(domSettings.getAsksAlignment() == Alignment.right);
            BuildFlags.placementBinder.accept(this.asksRightButton, Placement.INDICATORS_CONFIG);
            this.asksRightButton.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/right.png", BuildFlags.iconColor));
            final GridBagConstraints asksRightBtnGbc = new GridBagConstraints();
            asksRightBtnGbc.insets = new Insets(0, 0, 5, 0);
            asksRightBtnGbc.gridx = 4;
            asksRightBtnGbc.gridy = 0;
            asksRightBtnGbc.anchor = 13;
            asksRightBtnGbc.weightx = 1.0;
            this.cobPanel.add(this.asksRightButton, asksRightBtnGbc);
            // The two sides' alignments are coupled so they are either both centred or on opposite
            // sides. Picking left or right for asks while bids are centred moves bids to the
            // opposite side, for example asks left with bids centred clicks bids right.
            this.asksLeftButton.addActionListener(e -> {
                if (this.bidsCenterButton.isSelected()) {
                    this.bidsRightButton.doClick(0);
                }
                return;
            });
            // Centring asks centres bids too, unless bids are already centred.
            this.asksCenterButton.addActionListener(e -> {
                // doClick(0) presses the other toggle with no visible delay and fires its action
                // listeners, so the other side's AlignmentAction and coupling listener run as for
                // a real click.
                if (!this.bidsCenterButton.isSelected()) {
                    this.bidsCenterButton.doClick(0);
                }
                return;
            });
            this.asksRightButton.addActionListener(e -> {
                if (this.bidsCenterButton.isSelected()) {
                    this.bidsLeftButton.doClick(0);
                }
                return;
            });
            // Each AlignmentAction receives its own alignment and all three buttons of the side.
            // Its callback ignores the alignment it is given, because applySettings reads the
            // toggles directly.
            this.asksLeftButton.addActionListener(new AlignmentAction(Alignment.left, this.asksLeftButton, this.asksCenterButton, this.asksRightButton, alignment -> DomColumnPanel.this.applySettings()));
            this.asksCenterButton.addActionListener(new AlignmentAction(Alignment.center, this.asksLeftButton, this.asksCenterButton, this.asksRightButton, alignment -> DomColumnPanel.this.applySettings()));
            this.asksRightButton.addActionListener(new AlignmentAction(Alignment.right, this.asksLeftButton, this.asksCenterButton, this.asksRightButton, alignment -> DomColumnPanel.this.applySettings()));
            // Checked when the bid side shows COB bars, numbers or both; the bid mode combo below
            // is preset by the same rule as the ask one.
            this.bidCobBox = new JCheckBox("Bid", domSettings.isShowCobBidBars() || domSettings.isShowCobBidNumbers());
            this.bidCobBox.addActionListener(e -> {
                DomColumnPanel.this.updateVisibility();
                DomColumnPanel.this.applySettings();
                return;
            });
            GridBagConstraints gbc3 = new GridBagConstraints();
            gbc3.insets = new Insets(0, 3, 5, 5);
            gbc3.gridx = 0;
            gbc3.gridy = 1;
            gbc3.anchor = 17;
            this.cobPanel.add(this.bidCobBox, gbc3);
            this.bidCobModeBox = (JComboBox<CobDisplayMode>)new JComboBox(CobDisplayMode.values());
            if (domSettings.isShowCobBidBars() && domSettings.isShowCobBidNumbers()) {
                this.bidCobModeBox.setSelectedItem(CobDisplayMode.BARS_AND_NUMBERS);
            } else {
                this.bidCobModeBox.setSelectedItem(domSettings.isShowCobBidNumbers() ? CobDisplayMode.NUMBERS : CobDisplayMode.BARS);
            }
            this.bidCobModeBox.addActionListener(e -> {
                DomColumnPanel.this.updateVisibility();
                DomColumnPanel.this.applySettings();
                return;
            });
            ++gbc3.gridx;
            gbc3.anchor = 13;
            gbc3.insets = new Insets(0, 3, 5, 5);
            this.cobPanel.add(this.bidCobModeBox, gbc3);
            (this.bidsLeftButton = new JToggleButton("")).setSelected(domSettings.getBidsAlignment() == Alignment.left);
            BuildFlags.placementBinder.accept(this.bidsLeftButton, Placement.INDICATORS_CONFIG);
            this.bidsLeftButton.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/left.png", BuildFlags.iconColor));
            GridBagConstraints gbc4 = new GridBagConstraints();
            gbc4.insets = new Insets(0, 3, 5, 5);
            gbc4.gridx = 2;
            gbc4.gridy = 1;
            gbc4.anchor = 13;
            this.cobPanel.add(this.bidsLeftButton, gbc4);
            // Mirror of the asks coupling: bids left with asks centred moves asks right, and bids
            // right with asks centred moves asks left.
            this.bidsLeftButton.addActionListener(e -> {
                if (this.asksCenterButton.isSelected()) {
                    this.asksRightButton.doClick(0);
                }
                return;
            });
            (this.bidsCenterButton = new JToggleButton("")).setSelected(domSettings.getBidsAlignment() == Alignment.center);
            BuildFlags.placementBinder.accept(this.bidsCenterButton, Placement.INDICATORS_CONFIG);
            this.bidsCenterButton.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/center.png", BuildFlags.iconColor));
            gbc4 = new GridBagConstraints();
            gbc4.insets = new Insets(0, 0, 0, 5);
            gbc4.gridx = 3;
            gbc4.gridy = 1;
            gbc4.anchor = 13;
            this.cobPanel.add(this.bidsCenterButton, gbc4);
            this.bidsCenterButton.addActionListener(e -> {
                // Centring bids centres asks too, unless asks are already centred.
                if (!this.asksCenterButton.isSelected()) {
                    this.asksCenterButton.doClick(0);
                }
                return;
            });
            (this.bidsRightButton = new JToggleButton("")).setSelected(domSettings.getBidsAlignment() == Alignment.right);
            BuildFlags.placementBinder.accept(this.bidsRightButton, Placement.INDICATORS_CONFIG);
            this.bidsRightButton.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/right.png", BuildFlags.iconColor));
            gbc4 = new GridBagConstraints();
            gbc4.gridx = 4;
            gbc4.gridy = 1;
            gbc4.anchor = 13;
            this.cobPanel.add(this.bidsRightButton, gbc4);
            this.bidsRightButton.addActionListener(e -> {
                if (this.asksCenterButton.isSelected()) {
                    this.asksLeftButton.doClick(0);
                }
                return;
            });
            // Colouring checkbox for market depth columns; see coloredBackgroundCheck for the
            // orders one.
            this.coloredBackgroundBox = new JCheckBox("Data background coloring", domSettings.isColoredBackground());
            this.coloredBackgroundBox.addActionListener(e -> DomColumnPanel.this.applySettings());
            gbc4 = new GridBagConstraints();
            gbc4.gridwidth = 2;
            gbc4.gridy = 2;
            gbc4.insets = new Insets(10, 3, 0, 5);
            gbc4.anchor = 17;
            this.cobPanel.add(this.coloredBackgroundBox, gbc4);
            // Extended is written in applySettings for every column type, unlike most flags here,
            // which are cleared for types that do not use them.
            this.extendedBox = new JCheckBox("Extended", domSettings.isExtended());
            this.extendedBox.addActionListener(e -> DomColumnPanel.this.applySettings());
            gbc4 = new GridBagConstraints();
            gbc4.gridwidth = 2;
            gbc4.gridy = 3;
            gbc4.insets = new Insets(10, 3, 0, 5);
            gbc4.anchor = 17;
            this.cobPanel.add(this.extendedBox, gbc4);
            this.bidsLeftButton.addActionListener(new AlignmentAction(Alignment.left, this.bidsLeftButton, this.bidsCenterButton, this.bidsRightButton, alignment -> DomColumnPanel.this.applySettings()));
            this.bidsCenterButton.addActionListener(new AlignmentAction(Alignment.center, this.bidsLeftButton, this.bidsCenterButton, this.bidsRightButton, alignment -> DomColumnPanel.this.applySettings()));
            this.bidsRightButton.addActionListener(new AlignmentAction(Alignment.right, this.bidsLeftButton, this.bidsCenterButton, this.bidsRightButton, alignment -> DomColumnPanel.this.applySettings()));
            // Shown only for price axis columns; applySettings writes the highlight flag as false
            // for every other type.
            this.lastTradePanel = new JPanel();
            GridBagConstraints gbc_lastTradePanel = new GridBagConstraints();
            gbc_lastTradePanel.insets = new Insets(0, 0, 5, 0);
            gbc_lastTradePanel.anchor = 17;
            gbc_lastTradePanel.gridx = 0;
            gbc_lastTradePanel.gridy = 0;
            domPanel.add(this.lastTradePanel, gbc_lastTradePanel);
            this.highlightLastTradeBox = new JCheckBox("Highlight last traded price", domSettings.isLastTradeHighlighted());
            this.highlightLastTradeBox.addActionListener(e -> DomColumnPanel.this.applySettings());
            this.lastTradePanel.add(this.highlightLastTradeBox);
            // Holds the trigger list and its buttons; shown for every DOM column type, with the
            // allowed actions decided by isActionHidden.
            this.actionsSection = new JPanel();
            this.actionsSection.setBorder(new TitledLineBorder("ACTIONS"));
            GridBagConstraints gbc_actionsSection = new GridBagConstraints();
            gbc_actionsSection.insets = new Insets(0, 0, 5, 0);
            gbc_actionsSection.fill = 1;
            gbc_actionsSection.gridx = 0;
            gbc_actionsSection.gridy = 2;
            general.add(this.actionsSection, gbc_actionsSection);
            final GridBagLayout gbl_actionsSection = new GridBagLayout();
            gbl_actionsSection.columnWidths = new int[]{0, 0, 0};
            gbl_actionsSection.rowHeights = new int[]{0, 0, 0, 0};
            gbl_actionsSection.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
            gbl_actionsSection.rowWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
            this.actionsSection.setLayout(gbl_actionsSection);
            final GridBagConstraints gbc_addActionButton = new GridBagConstraints();
            gbc_addActionButton.anchor = 17;
            gbc_addActionButton.insets = new Insets(0, 0, 5, 0);
            gbc_addActionButton.gridx = 0;
            gbc_addActionButton.gridy = 0;
            final JButton addActionButton = new JButton("Add action");
            addActionButton.setIcon(IconLoader.loadIcon("resources/icons/buttons/new_tab.png", Colors.TAB_DEFAULT, IconLoader.IconStyle.TINTED, BuildFlags.iconColor));
            addActionButton.setIconTextGap(10);
            this.actionsMenu = new JPopupMenu();
            final JMenuItem buyItem = new JMenuItem("Buy             ");
            buyItem.addActionListener(e -> DomColumnPanel.this.addAction(DomSettings.OrderAction.SEND_BUY_AUTO));
            this.sendOrderMenu.add(buyItem);
            final JMenuItem sellItem = new JMenuItem("Sell");
            sellItem.addActionListener(e -> DomColumnPanel.this.addAction(DomSettings.OrderAction.SEND_SELL_AUTO));
            this.sendOrderMenu.add(sellItem);
            // Each menu item adds a new trigger mapped to its order action; Buy and Sell sit in
            // the "Send a new order" submenu.
            this.moveMenuItem.addActionListener(e -> DomColumnPanel.this.addAction(DomSettings.OrderAction.MODIFY_PRICE_ALL));
            this.resizeMenuItem.addActionListener(e -> DomColumnPanel.this.addAction(DomSettings.OrderAction.MODIFY_SIZE_ALL));
            this.cancelMenuItem.addActionListener(e -> DomColumnPanel.this.addAction(DomSettings.OrderAction.CANCEL_ALL));
            this.actionsMenu.add(this.sendOrderMenu);
            this.actionsMenu.add(this.moveMenuItem);
            this.actionsMenu.add(this.resizeMenuItem);
            this.actionsMenu.add(this.cancelMenuItem);
            // A normal click opens the menu just below the button, at y equal to the button
            // height; setComponentPopupMenu also opens it on the platform's popup trigger.
            addActionButton.addActionListener(e -> DomColumnPanel.this.actionsMenu.show(addActionButton, 0, addActionButton.getHeight()));
            addActionButton.setComponentPopupMenu(this.actionsMenu);
            this.actionsSection.add(addActionButton, gbc_addActionButton);
            final JButton expandAllButton = new JButton("Expand all");
            expandAllButton.addActionListener(e -> {
                // Only TriggerRowPanel children are touched; the filler panel that rebuildActions
                // appends is skipped.
                for (final Component c : DomColumnPanel.this.actionsPanel.getComponents()) {
                    if (c instanceof TriggerRowPanel) {
                        ((TriggerRowPanel) c).setExpanded(true);
                    }
                }
                return;
            });
            gbc_addActionButton.gridx = 1;
            gbc_addActionButton.anchor = 13;
            gbc_addActionButton.insets = new Insets(0, 5, 5, 0);
            this.actionsSection.add(expandAllButton, gbc_addActionButton);
            final JButton collapseAllButton = new JButton("Collapse all");
            collapseAllButton.addActionListener(e -> {
                for (final Component c : DomColumnPanel.this.actionsPanel.getComponents()) {
                    if (c instanceof TriggerRowPanel) {
                        ((TriggerRowPanel) c).setExpanded(false);
                    }
                }
                return;
            });
            gbc_addActionButton.gridx = 2;
            this.actionsSection.add(collapseAllButton, gbc_addActionButton);
            this.actionsPanel = new JPanel();
            this.actionsScroll = new JScrollPane(this.actionsPanel);
            // The computed preferred width is kept but the height is fixed at 300, so a long
            // trigger list scrolls instead of making the dialog taller.
            this.actionsScroll.setPreferredSize(new Dimension(this.actionsScroll.getPreferredSize().width, 300));
            final GridBagConstraints gbc_scrollPane = new GridBagConstraints();
            gbc_scrollPane.gridwidth = 3;
            gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
            gbc_scrollPane.fill = 1;
            gbc_scrollPane.gridx = 0;
            gbc_scrollPane.gridy = 1;
            this.actionsSection.add(this.actionsScroll, gbc_scrollPane);
            final GridBagLayout gbl_actionsPanel = new GridBagLayout();
            this.actionsPanel.setLayout(gbl_actionsPanel);
            // The column editor must exist before the final updateVisibility call, which sets its
            // visibility.
            this.showEditor(general, args);
            final JPanel panel = new JPanel();
            final GridBagConstraints gbc_panel_1 = new GridBagConstraints();
            gbc_panel_1.fill = 1;
            gbc_panel_1.gridx = 0;
            gbc_panel_1.gridy = 3;
            general.add(panel, gbc_panel_1);
            final GridBagLayout gbl_panel = new GridBagLayout();
            gbl_panel.columnWidths = new int[]{0, 0};
            gbl_panel.rowHeights = new int[]{0, 0};
            gbl_panel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
            gbl_panel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
            panel.setLayout(gbl_panel);
            final JButton closeButton = new JButton("Close");
            // Hides the dialog, whose setVisible override then runs onClose.
            closeButton.addActionListener(e -> owner.setVisible(false));
            final GridBagConstraints gbc_closeButton = new GridBagConstraints();
            gbc_closeButton.insets = new Insets(0, 5, 5, 0);
            gbc_closeButton.gridx = 0;
            gbc_closeButton.gridy = 0;
            panel.add(closeButton, gbc_closeButton);
            // Drops triggers the column type does not allow and draws the rest. Nothing is applied
            // here, so such removals reach the chart only with a later applySettings.
            this.rebuildActions();
            owner.fitToContent();
            // building is cleared before updateVisibility, which would otherwise return without
            // hiding the sections that do not fit the type.
            this.building = false;
            this.updateVisibility();
        }

        /**
         * Replaces the non-DOM column editor. The previous one is only hidden and stays in panel;
         * a new ColumnSettingsEditor built from args goes into row 2 of panel, with its visual
         * panel left of its style panel. updateVisibility later decides whether it is shown.
         */
        private void showEditor(final JPanel panel, final ColumnSettingsEditor.PanelArgs args) {
            if (this.editorPanel != null) {
                this.editorPanel.setVisible(false);
            }
            final ColumnSettingsEditor p = new ColumnSettingsEditor(args);
            final JPanel mini = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = 1;
            gbc.weightx = 1.0;
            mini.add(p.getVisualPanel(), gbc);
            ++gbc.gridx;
            mini.add(p.getStylePanel(), gbc);
            this.editorPanel = mini;
            gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 0, 5, 0);
            gbc.fill = 1;
            gbc.gridx = 0;
            gbc.gridy = 2;

            panel.add(this.editorPanel, gbc);
        }

        /**
         * Shows the sections that fit the column type, limits the action menu, reloads the order
         * widgets from domSettings and resizes the dialog.
         */
        private void updateVisibility() {
            if (this.building) {
                return;
            }
            final boolean dom = this.settings.getTypeAsType().isDom();
            final boolean orders = this.settings.getTypeAsType() == ColumnType.DOM_ORDERS;
            final boolean depth = this.settings.getTypeAsType() == ColumnType.DOM_MARKET_DEPTH;
            final boolean trade = this.settings.getTypeAsType() == ColumnType.DOM_LAST_TRADE;
            final boolean axis = this.settings.getTypeAsType() == ColumnType.DOM_PRICE_AXIS;
            // A COB mode combo is enabled only for market depth columns whose side checkbox is
            // checked.
            final boolean askCobModeEnabled = depth && this.askCobBox.isSelected();
            final boolean bidCobModeEnabled = depth && this.bidCobBox.isSelected();
            this.askCobModeBox.setEnabled(askCobModeEnabled);
            this.bidCobModeBox.setEnabled(bidCobModeEnabled);
            // Move, resize and cancel items are offered only for columns other than price axis and
            // market depth; isActionHidden likewise keeps only Buy and Sell actions for those two
            // types. Adding an item that is already in the menu moves it instead of duplicating
            // it, so repeated calls keep the three items once, in this order.
            if (!axis && !depth) {
                this.actionsMenu.add(this.moveMenuItem);
                this.actionsMenu.add(this.resizeMenuItem);
                this.actionsMenu.add(this.cancelMenuItem);
            } else {
                this.actionsMenu.remove(this.moveMenuItem);
                this.actionsMenu.remove(this.resizeMenuItem);
                this.actionsMenu.remove(this.cancelMenuItem);
            }
            this.ordersPanel.setVisible(dom && orders);
            this.cobPanel.setVisible(dom && depth);
            this.lastTradePanel.setVisible(dom && axis);
            this.actionsSection.setVisible(dom);
            this.displayPanel.setVisible(dom);
            // The column editor is shown for non-DOM types other than TNS, so a TNS column shows
            // neither the editor nor any DOM section.
            this.editorPanel.setVisible(!dom && this.settings.getTypeAsType() != ColumnType.TNS);
            // applySettings forces or clears these flags by type; for example a DOM_LAST_TRADE
            // column writes all four as true, so the boxes show that if the column is switched
            // back to DOM_ORDERS.
            this.buyOrdersRadio.setSelected(this.domSettings.isShowBidOrders());
            this.sellOrdersRadio.setSelected(this.domSettings.isShowAskOrders());
            this.limitsBox.setSelected(this.domSettings.isShowLimits());
            this.stopsBox.setSelected(this.domSettings.isShowStops());
            this.limitsRowBox.setSelected(this.domSettings.isShowLimits());
            this.stopsRowBox.setSelected(this.domSettings.isShowStops());
            this.owner.fitToContent();
        }

        /**
         * Maps the first free trigger to action. Triggers are tried as ClickTrigger(0),
         * ClickTrigger(1) and so on, and the first one not isSameAs any existing key is taken;
         * with keys matching triggers 0 and 1, trigger 2 is used. The loop ends either on success
         * or when the constructor throws IllegalArgumentException, which is reported as every
         * trigger being taken.
         */
        private void addAction(final DomSettings.OrderAction action) {
            final Map<DomSettings.ClickTrigger, DomSettings.OrderAction> map = this.domSettings.getActions();
            try {
                boolean done = false;
                for (int i = 0; !done; ++i) {
                    final DomSettings.ClickTrigger newTrigger = new DomSettings.ClickTrigger(i);
                    if (!map.keySet().stream().anyMatch(t -> t.isSameAs(newTrigger))) {
                        map.put(newTrigger, action);
                        done = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                // Message type 2 is JOptionPane.WARNING_MESSAGE. The rows are rebuilt and settings
                // applied even when no trigger was added.
                JOptionPane.showMessageDialog(this, "All possible triggers are already allocated. Please delete some.", "Failed to create trigger", 2);
            }
            this.rebuildActions();
            this.applySettings();
        }

        /**
         * Redraws one TriggerRowPanel per allowed entry of the action map, removes entries the
         * column type hides, updates the cancel-icon box, resizes the dialog and refreshes
         * conflict highlights.
         */
        private void rebuildActions() {
            this.actionsPanel.removeAll();
            final Map<DomSettings.ClickTrigger, DomSettings.OrderAction> map = this.domSettings.getActions();
            int gridY = 0;
            final Set<DomSettings.ClickTrigger> toErase = new HashSet<>();
            for (final Map.Entry<DomSettings.ClickTrigger, DomSettings.OrderAction> entry : map.entrySet()) {
                // Hidden entries are collected and removed after the loop, so the map is not
                // changed while its entry set is being iterated.
                if (this.isActionHidden(entry.getValue())) {
                    toErase.add(entry.getKey());
                } else {
                    final Runnable onRefresh = () -> DomColumnPanel.this.rebuildActions();
                    final TriggerRowPanel p = new TriggerRowPanel(entry.getKey(), entry.getValue(), (pKey, pAction) -> {
                        // A row reports a delete as a null action: the entry is removed, rows are
                        // redrawn, and settings are applied only if something was actually
                        // removed. The return value tells the row whether its change took effect.
                        if (pAction == null) {
                            final boolean removed = map.remove(pKey) != null;
                            this.rebuildActions();
                            if (removed) {
                                this.applySettings();
                            }
                            return removed;
                        } else {
                            // Another key object, compared by identity, that is the same click and
                            // whose action is in the same action group blocks the change. The
                            // row's own key is skipped, so changing the action on a row's own
                            // trigger is allowed when no other trigger clashes.
                            final boolean conflict = map.entrySet().stream().anyMatch(e -> e.getKey() != pKey && e.getKey().isSameAs(pKey) && e.getValue().getActionGroup() == pAction.getActionGroup());
                            if (!conflict) {
                                map.put(pKey, pAction);
                                this.applySettings();
                            }
                            return !conflict;
                        }
                    }, DomSettingsDialog.this, this.syncConflictingTriggers, this.cancelIconBox, onRefresh);
                    final GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.insets = new Insets(0, 0, 10, 0);
                    c.gridy = gridY;
                    // fill 2 is HORIZONTAL and anchor 11 is NORTH: rows stretch across and keep
                    // their natural height.
                    c.fill = 2;
                    c.anchor = 11;
                    c.weightx = 1.0;
                    this.actionsPanel.add(p, c);
                }
                // gridY advances for hidden entries as well; their rows stay empty, and
                // GridBagLayout gives empty rows no height.
                ++gridY;
            }
            // The filler takes all spare height below the last row, keeping the trigger rows at
            // the top of the scroll pane.
            final GridBagConstraints c2 = new GridBagConstraints();
            c2.gridy = gridY;
            c2.weightx = 1.0;
            c2.weighty = 1.0;
            this.actionsPanel.add(new JPanel(), c2);
            for (final DomSettings.ClickTrigger hidden : toErase) {
                map.remove(hidden);
            }
            // While any trigger is bound to the icon, the cancel-icon box is disabled, so it
            // cannot be switched off under such a trigger.
            final boolean anyIcon = map.keySet().stream().anyMatch(t -> t.isByIcon());
            if (!anyIcon) {
                this.cancelIconBox.setToolTipText("Display \"x\" icon for order cancellation");
            }
            this.cancelIconBox.setEnabled(!anyIcon);
            this.actionsScroll.repaint();
            this.owner.fitToContent();
            // Highlights are refreshed last, once the new rows exist, because
            // syncConflictingTriggers marks rows found among actionsPanel's children.
            this.syncConflictingTriggers.run();
        }

        /**
         * Decides per column type which actions its trigger list may hold: price axis and market
         * depth keep only actions labelled Buy or Sell, orders and last-trade columns keep all,
         * and any other type keeps none. rebuildActions deletes what this hides, so a type change
         * can drop triggers from the map.
         */
        private boolean isActionHidden(final DomSettings.OrderAction action) {
            final ColumnType type = this.settings.getTypeAsType();
            switch (type) {
                case DOM_PRICE_AXIS:
                case DOM_MARKET_DEPTH: {
                    return !action.label.equals("Buy") && !action.label.equals("Sell");
                }
                case DOM_ORDERS:
                case DOM_LAST_TRADE: {
                    return false;
                }
                default: {
                    return true;
                }
            }
        }

        // Marks "Move" triggers that share a click with a press action other than move or resize
        private final Runnable syncConflictingTriggers = new Runnable() {
            @Override
            public void run() {
                // Splits the action map into press actions and move actions, then marks each move
                // trigger that isSameAs a press trigger.
                final Map<DomSettings.ClickTrigger, DomSettings.OrderAction> pressActions = new HashMap<>();
                final Map<DomSettings.ClickTrigger, DomSettings.OrderAction> moveActions = new HashMap<>();
                for (final Map.Entry<DomSettings.ClickTrigger, DomSettings.OrderAction> entry : DomColumnPanel.this.domSettings.getActions().entrySet()) {
                    // A press action fires on press rather than on release and is neither Move nor
                    // Resize. Move triggers are gathered whatever their release setting.
                    final boolean isPressAction = !entry.getKey().isOnRelease()
                            && !entry.getValue().label.equals("Move")
                            && !entry.getValue().label.equals("Resize");
                    final boolean isMove = entry.getValue().label.equals("Move");
                    if (isPressAction) {
                        pressActions.put(entry.getKey(), entry.getValue());
                        continue;
                    }
                    if (isMove) {
                        moveActions.put(entry.getKey(), entry.getValue());
                    }
                }
                final Set<DomSettings.ClickTrigger> conflicting = new HashSet<>();
                // Every press trigger is compared with every move trigger, so a move trigger is
                // marked when its click matches any press trigger's click.
                for (final Map.Entry<DomSettings.ClickTrigger, DomSettings.OrderAction> press : pressActions.entrySet()) {
                    for (final Map.Entry<DomSettings.ClickTrigger, DomSettings.OrderAction> move : moveActions.entrySet()) {
                        if (press.getKey().isSameAs(move.getKey())) {
                            conflicting.add(move.getKey());
                        }
                    }
                }
                // All highlights are cleared first so rows whose conflict has gone lose their
                // mark.
                for (final Component c : DomColumnPanel.this.actionsPanel.getComponents()) {
                    if (c instanceof TriggerRowPanel) {
                        ((TriggerRowPanel) c).setHighlighted(false);
                    }
                }
                for (final Component c : DomColumnPanel.this.actionsPanel.getComponents()) {
                    if (c instanceof TriggerRowPanel) {
                        for (final DomSettings.ClickTrigger trigger : conflicting) {
                            // Rows are matched by identity with the map's key objects, which are
                            // the same objects handed to the rows in rebuildActions.
                            if (((TriggerRowPanel) c).getClickTrigger() == trigger) {
                                ((TriggerRowPanel) c).setHighlighted(true);
                            }
                        }
                    }
                }
            }
        };

        /**
         * Writes the whole widget state into settings and domSettings, then runs
         * onSettingsChanged. Flags that do not apply to the column type are written as false,
         * while a DOM_LAST_TRADE column always gets bid, ask, limit and stop orders shown.
         */
        public void applySettings() {
            if (this.building) {
                return;
            }
            this.typeButton.setText(this.settings.getTypeAsType().getDisplayName() + " (click to change type)");
            this.domSettings.setBackgroundColor(this.backgroundColorItem.getColor());
            this.settings.setTitle(this.titleField.getText());
            final boolean orders = this.settings.getTypeAsType() == ColumnType.DOM_ORDERS;
            final boolean depth = this.settings.getTypeAsType() == ColumnType.DOM_MARKET_DEPTH;
            final boolean trade = this.settings.getTypeAsType() == ColumnType.DOM_LAST_TRADE;
            final boolean axis = this.settings.getTypeAsType() == ColumnType.DOM_PRICE_AXIS;
            // askBars and bidBars mean that this side's COB is on at all. Example: a market depth
            // column with Ask checked and mode NUMBERS writes ask bars false and ask numbers true;
            // BARS_AND_NUMBERS writes both true; unchecking Ask writes both false whatever the
            // mode.
            final boolean askBars = depth && this.askCobBox.isSelected();
            final boolean bidBars = depth && this.bidCobBox.isSelected();
            final boolean enableBidCob = bidBars && (this.bidCobModeBox.getSelectedItem() == CobDisplayMode.BARS || this.bidCobModeBox.getSelectedItem() == CobDisplayMode.BARS_AND_NUMBERS);
            final boolean enableAskCob = askBars && (this.askCobModeBox.getSelectedItem() == CobDisplayMode.BARS || this.askCobModeBox.getSelectedItem() == CobDisplayMode.BARS_AND_NUMBERS);
            final boolean enableBidNum = bidBars && (this.bidCobModeBox.getSelectedItem() == CobDisplayMode.NUMBERS || this.bidCobModeBox.getSelectedItem() == CobDisplayMode.BARS_AND_NUMBERS);
            final boolean enableAskNum = askBars && (this.askCobModeBox.getSelectedItem() == CobDisplayMode.NUMBERS || this.askCobModeBox.getSelectedItem() == CobDisplayMode.BARS_AND_NUMBERS);
            this.domSettings.setLastTradeHighlighted(axis && this.highlightLastTradeBox.isSelected());
            this.domSettings.setShowBidOrders((orders && this.buyOrdersRadio.isSelected()) || trade);
            this.domSettings.setShowAskOrders((orders && this.sellOrdersRadio.isSelected()) || trade);
            this.domSettings.setShowLimits((orders && this.limitsBox.isSelected()) || trade);
            this.domSettings.setShowStops((orders && this.stopsBox.isSelected()) || trade);
            this.domSettings.setShowCobBidBars(enableBidCob);
            this.domSettings.setShowCobAskBars(enableAskCob);
            this.domSettings.setShowCobBidNumbers(enableBidNum);
            this.domSettings.setShowCobAskNumbers(enableAskNum);
            // With no toggle of a side selected, the alignment reads as right.
            this.domSettings.setBidsAlignment(this.bidsLeftButton.isSelected() ? Alignment.left : (this.bidsCenterButton.isSelected() ? Alignment.center : Alignment.right));
            this.domSettings.setAsksAlignment(this.asksLeftButton.isSelected() ? Alignment.left : (this.asksCenterButton.isSelected() ? Alignment.center : Alignment.right));
            // Market depth columns take the COB panel's colouring box and orders columns the
            // orders panel's box; every other type is written as false.
            this.domSettings.setColoredBackground((depth && this.coloredBackgroundBox.isSelected()) || (orders && this.coloredBackgroundCheck.isSelected()));
            this.domSettings.setExtended(this.extendedBox.isSelected());
            this.domSettings.setCancelIconVisible(this.cancelIconBox.isSelected());
            DomSettingsDialog.this.onSettingsChanged.run();
        }

        /**
         * Used by the dialog's tab-close handling to find the column to remove from the main
         * panel.
         */
        public ColumnSettings getSettings() {
            return this.settings;
        }
    }
}
