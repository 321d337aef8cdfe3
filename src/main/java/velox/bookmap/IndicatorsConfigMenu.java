/*
 * Shows a popup with one IndicatorRow per indicator in a scroll pane, above a bar with two bulk
 * toggles and four widget-style radio buttons. Rows live in a LinkedHashMap keyed by the
 * indicator's full name, and every read or change of that map synchronizes on it. After each add
 * or remove, refreshIndicators asks the ConfigMenuHost for a display order and rebuilds the list
 * panel from it. As each row's listener, the menu closes itself, opens study dialogs and forwards
 * saves and visibility changes to the host. Showing or hiding the popup refreshes the color bars
 * and the selected widget style.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.Utils;
import velox.config.beans.BookmapBottomPanelSettings;
import velox.config.beans.ChartSettings;

/**
 * Configuration panel for indicators.
 * 
 * Overview:
 * Scrollable list of all indicators, toggle "show graph", "show widget", choose color.
 * Under list there's panel with widget settings: toggle "show graphs", toggle "show widgets", radio buttons for widgets style.
 * 
 */
public class IndicatorsConfigMenu extends JPopupMenu implements IndicatorRow.IndicatorRowListener {

    /*-----------------------------
     *  I N T E R F A C E S
     *-----------------------------*/

    public interface ConfigMenuHost {
        /**
         * Called after a row changes a color. Toggle clicks are saved by the row itself and only
         * reported through the two visibility callbacks.
         */
        void saveSettings();
        void onGraphVisibilityChanged();
        void onWidgetVisibilityChanged();
        /**
         * Returns the display order: refreshIndicators lays out the rows by ascending Long key of
         * the returned TreeMap.
         */
        TreeMap<Long,IndicatorRow> sortIndicators(Map<String,IndicatorRow> toSort);
    }

    /*-----------------------------
     *  C O N S T S
     *-----------------------------*/

    private static final Dimension maxScrollSize = new Dimension(Integer.MAX_VALUE, 800);

    /*-----------------------------
     *  V A R S
     *-----------------------------*/

    private final ChartSettings chartSettings;
    private final BookmapBottomPanelSettings bottomPanelSettings;
    /**
     * Only its symbol is used here, as the owner id given to each new row.
     */
    private final BookMapChart appContext;
    private final SettingsNavigator settingsNavigator;
    private final WidgetModeSetter widgetModeSetter;
    private final ConfigMenuHost menuHost;
    private PanelContainer indicatorsPanel;
    private JPanel widgetsBar;
    private JRadioButton circleButton, vBarButton, hBarButton, textButton;
    /**
     * Keeps insertion order, which is the order getEnabledIndicatorNames reports; the on-screen
     * order comes from the host. The map is also the lock for all access to it.
     */
    private Map<String, IndicatorRow> indicatorRows = new LinkedHashMap<>();
    /**
     * Set and cleared by addIndicator and removeIndicator for two fixed full names.
     */
    private IndicatorRow bookImbalanceRow, volumeImbalanceRow;
    private JToggleButton showGraphsToggle, showWidgetsToggle;

    /*-----------------------------
     *  I N I T I A L I Z A T I O N
     *-----------------------------*/

    public IndicatorsConfigMenu(ConfigMenuHost host, ChartSettings chartSettings, BookMapChart appContext, WidgetModeSetter widgetModeSetter, SettingsNavigator settingsNavigator) {
        // bottomPanelSettings must be assigned before buildWidgetBar, whose syncWidgetModeButtons
        // reads it. buildWidgetBar must run before buildIndicatorList, which adds widgetsBar under
        // the list. With no rows yet, the final refreshIndicators leaves the list empty.
        menuHost = host;
        this.chartSettings = chartSettings;
        bottomPanelSettings = chartSettings.getBookmapBottomPanelSettings();
        this.widgetModeSetter = widgetModeSetter;
        this.appContext = appContext;
        this.settingsNavigator = settingsNavigator;
        setBorder(new RoundedBorder());
        buildWidgetBar();
        putClientProperty(ButtonStyle.class, ButtonStyle.ROUND_RECT);
        buildIndicatorList();
        refreshIndicators();
    }

    /**
     * Build interactive list of all indicators.
     */
    private void buildIndicatorList() {
        indicatorsPanel = new PanelContainer();
        indicatorsPanel.setLayout(new BoxLayout(indicatorsPanel, BoxLayout.Y_AXIS));
        // put indicator rows into wrapping panel through scroll pane
        JScrollPane scroll = new FittedScrollPane(indicatorsPanel); {
            // Caps the list at 800 pixels high while leaving width unlimited; the BoxLayout
            // wrapper honours that maximum.
            scroll.setMaximumSize(maxScrollSize);
        }
        JPanel buttonsContainer = new JPanel(); {
            buttonsContainer.setLayout(new BoxLayout(buttonsContainer, BoxLayout.Y_AXIS));
            buttonsContainer.add(scroll);
        }
        // Added first, so the list sits above the widget bar.
        add(buttonsContainer);
        add(widgetsBar);
    }

    private void buildWidgetBar() {
        widgetsBar = new JPanel();
        widgetsBar.setOpaque(false);
        widgetsBar.setLayout(new BoxLayout(widgetsBar, BoxLayout.X_AXIS));
        {
            // controls for graphs
            showGraphsToggle = IndicatorRow.createToggleButton(); {
                showGraphsToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/indicators_config_1.png", BuildFlags.iconColor));
                // Pushes the toggle's new state to every row in the panel, and the instanceof
                // check skips the separators. Each row clicks its own toggle only when it differs,
                // so each changed row saves chart settings and notifies the host once.
                showGraphsToggle.addActionListener(e -> {
                    for (Component c : indicatorsPanel.getComponents()) {
                        if (c instanceof IndicatorRow) {
                            ((IndicatorRow) c).setGraphSelected(showGraphsToggle.isSelected());
                        }
                    }
                });
            }
            showWidgetsToggle = IndicatorRow.createToggleButton(); {
                showWidgetsToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/indicators_config_2.png", BuildFlags.iconColor));
                // Same as the graph toggle, for widgets. Rows whose widget toggle is disabled stay
                // unchanged.
                showWidgetsToggle.addActionListener(e -> {
                    for (Component c : indicatorsPanel.getComponents()) {
                        if (c instanceof IndicatorRow) {
                            ((IndicatorRow) c).setWidgetSelected(showWidgetsToggle.isSelected());
                        }
                    }
                });
            }
        }
        {
            // controls for widget style
            circleButton = new JRadioButton("Circles");
            // Each radio forwards its mode to widgetModeSetter only on an action event.
            // setSelected from syncWidgetModeButtons fires none, so syncing never calls the
            // setter.
            circleButton.addActionListener(e -> widgetModeSetter
                    .setWidgetMode(BookmapBottomPanelSettings.WidgetType.CIRCLE));

            vBarButton = new JRadioButton("V bars");
            vBarButton.addActionListener(e -> widgetModeSetter
                    .setWidgetMode(BookmapBottomPanelSettings.WidgetType.VERTICAL_BAR));

            hBarButton = new JRadioButton("H bars");
            hBarButton.addActionListener(e -> widgetModeSetter
                    .setWidgetMode(BookmapBottomPanelSettings.WidgetType.HORIZONTAL_BAR));

            textButton = new JRadioButton("Text");
            textButton.addActionListener(e -> widgetModeSetter
                    .setWidgetMode(BookmapBottomPanelSettings.WidgetType.TEXT));

            // The group keeps exactly one of the four styles selected once syncWidgetModeButtons
            // has picked one.
            var buttonGroup = new ButtonGroup();
            buttonGroup.add(circleButton);
            buttonGroup.add(vBarButton);
            buttonGroup.add(hBarButton);
            buttonGroup.add(textButton);
        }
        widgetsBar.add(Box.createHorizontalStrut(6));
        widgetsBar.add(showGraphsToggle);
        widgetsBar.add(Box.createHorizontalStrut(6));
        widgetsBar.add(showWidgetsToggle);
        widgetsBar.add(Box.createHorizontalGlue());
        widgetsBar.add(circleButton);
        widgetsBar.add(vBarButton);
        widgetsBar.add(hBarButton);
        widgetsBar.add(textButton);
        widgetsBar.add(Box.createHorizontalStrut(6));

        // Selects the radio for the saved mode; the radios must already exist at this point.
        syncWidgetModeButtons();
    }

    /*-----------------------------
     *  A C C E S S O R S
     *-----------------------------*/

    /**
     * @return list of names of indicators whose widget
     * is selected to be shown
     */
    public ArrayList<String> getEnabledIndicatorNames() {
        // Reads each row's widget toggle under the map lock. Example: rows A (widget on) and B
        // (off), added in that order, give [A].
        synchronized (indicatorRows) {
            ArrayList<String> list = new ArrayList<>();
            for (Map.Entry<String,IndicatorRow> entry : indicatorRows.entrySet()) {
                if (entry.getValue().isWidgetVisible()) {
                    list.add(entry.getKey());
                }
            }
            return list;
        }
    }

    public void addIndicator(Layer1ApiUserMessageModifyIndicator msgModInd) {
        // The whole addition runs through Utils.runOnEdt, with the map lock taken inside it. A
        // second message with the same full name only logs a warning, and the existing row and its
        // settings stay.
        Utils.runOnEdt(() -> {
            synchronized (indicatorRows) {
                // check if already exists
                if (indicatorRows.containsKey(msgModInd.fullName)) {
                    Log.warn("Configuraion menu already has entry for " + msgModInd.fullName);
                    return;
                }
                {
                    // Writes the settings copy back under this full name, so the settings are
                    // stored before the row is built from them.
                    BookmapBottomPanelSettings.IndicatorSettings settings = chartSettings.getBookmapBottomPanelSettings()
                            .getIndicatorSettingsCopy(msgModInd.fullName, msgModInd);
                    chartSettings.getBookmapBottomPanelSettings().setIndicatorSettings(settings);
                }
                // ownerId is the chart's symbol. The menu is both the row's listener and the
                // parent component for its color chooser.
                IndicatorRow newIndicatorRow = new IndicatorRow(appContext.getSymbol(), msgModInd, this, chartSettings, this);
                newIndicatorRow.setOpaque(false);
                indicatorRows.put(msgModInd.fullName, newIndicatorRow);
                // Rows for these two full names are also kept in a dedicated field each.
                if (msgModInd.fullName.equals("velox.indicator.Book Imbalance")) {
                    bookImbalanceRow = newIndicatorRow;
                } else if (msgModInd.fullName.equals("velox.indicator.Volume Imbalance")) {
                    volumeImbalanceRow = newIndicatorRow;
                }
                refreshIndicators();
            }
        });
    }

    /**
     * Unlike addIndicator, this runs on the caller's thread under the map lock, and an unknown
     * full name is ignored. The row stays on screen until the rebuild queued by refreshIndicators
     * runs.
     */
    public void removeIndicator(Layer1ApiUserMessageModifyIndicator msgModInd) {
        synchronized (indicatorRows) {
            if (!indicatorRows.containsKey(msgModInd.fullName)) {
                return;
            }
            indicatorRows.remove(msgModInd.fullName);
            if (msgModInd.fullName.equals("velox.indicator.Book Imbalance")) {
                bookImbalanceRow = null;
            } else if (msgModInd.fullName.equals("velox.indicator.Volume Imbalance")) {
                volumeImbalanceRow = null;
            }
            refreshIndicators();
        }
    }

    public void refreshIndicators() {
        synchronized (indicatorRows) {
            // The host sorts while the lock is held. The rebuild then works from this TreeMap
            // rather than the live map, so later changes to indicatorRows do not alter it.
            TreeMap<Long, IndicatorRow> entries = menuHost.sortIndicators(indicatorRows);

            Utils.runOnEdt(() -> {
                // Each rebuild clears the panel and re-adds all rows, each followed by a separator
                // tagged with its config section.
                indicatorsPanel.removeAll();
                for (IndicatorRow indicatorRow : entries.values()) {
                    indicatorsPanel.add(indicatorRow);
                    JSeparator separator = new JSeparator(); {
                        // tag the separator with its config section
                        separator.putClientProperty(ConfigSection.class, ConfigSection.INDICATORS_CONFIG);
                    }
                    indicatorsPanel.add(separator);
                }
            });
        }
    }

    /**
     * Runs on both show and hide. Before visibility changes, the color bars are re-read (each
     * update is queued with invokeLater) and the selected radio is synced from the saved widget
     * mode.
     */
    @Override
    public void setVisible(boolean b) {
        refreshRowColors();
        syncWidgetModeButtons();
        super.setVisible(b);
    }

    /*-----------------------------
     *  M E T H O D S 
     *-----------------------------*/
    private void syncWidgetModeButtons() {
        // Any mode other than the first three, null included, selects the text radio.
        if (bottomPanelSettings.getWidgetsMode() == BookmapBottomPanelSettings.WidgetType.CIRCLE) {
            circleButton.setSelected(true);
        } else if (bottomPanelSettings.getWidgetsMode() == BookmapBottomPanelSettings.WidgetType.VERTICAL_BAR) {
            vBarButton.setSelected(true);
        } else if (bottomPanelSettings.getWidgetsMode() == BookmapBottomPanelSettings.WidgetType.HORIZONTAL_BAR) {
            hBarButton.setSelected(true);
        } else {
            textButton.setSelected(true);
        }
    }

    private void refreshRowColors() {
        synchronized (indicatorRows) {
            for (IndicatorRow row : indicatorRows.values()) {
                row.refreshColorPreview();
            }
        }
    }

    @Override
    public void hideMenu() {
        setVisible(false);
    }

    @Override
    public void showIndicatorSettings(String ownerClassName, String fullName) {
        // Closes the popup first, then opens the indicator's study dialog by owner class and full
        // name.
        setVisible(false);
        settingsNavigator.openStudyDialog(ownerClassName, fullName);
    }

    @Override
    public void onColorsChanged() {
        // Saves through the host, then refreshes the color bar of every row, not just the one that
        // changed.
        menuHost.saveSettings();
        refreshRowColors();
    }

    @Override
    public void onGraphToggled() {
        // The row has already stored and saved the new graph flag; the host is only told to react.
        menuHost.onGraphVisibilityChanged();
    }

    @Override
    public void onWidgetToggled() {
        // As for graphs: the row has already saved the widget flag before the host is told.
        menuHost.onWidgetVisibilityChanged();
    }
}
