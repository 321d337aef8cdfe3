/*
 * Builds one row of the indicator configuration popup: a graph toggle, a widget toggle, a color
 * bar, the indicator's user name, a color picker button and a settings button, laid out in six
 * GridBag columns. The constructor builds the controls, loads the saved per-indicator settings
 * into them, then subscribes to color changes when the indicator has a color interface. Toggle
 * clicks write their flag into the bottom panel settings, save the chart settings and notify the
 * IndicatorRowListener. Color choices go through applyColor and then onColorsChanged. The color
 * bar is repainted through refreshColorPreview, which defers its work to the Swing event thread.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.colors.ColorsChangedListener;
import velox.colors.WeakReferenceColorsChangedListener;
import velox.common.Utils;
import velox.config.beans.BookmapBottomPanelSettings;
import velox.config.beans.ChartSettings;
import velox.gui.laf.newbookmap.enums.Placement;

/**
 * Compound widget that represents single indicator (list row).
 */
public class IndicatorRow extends JPanel {
    /*-----------------------------
     *  I N T E R F A C E S
     *-----------------------------*/

    public static interface IndicatorRowListener {
        /**
         * Called before the modal color chooser opens, so the popup is closed while the dialog is
         * up.
         */
        void hideMenu();
        void onColorsChanged();
        void showIndicatorSettings(String ownerClassName, String fullName);
        void onGraphToggled();
        void onWidgetToggled();
    }

    /*-----------------------------
     *  C O N S T S
     *-----------------------------*/

    private static final Dimension iconSize = new Dimension(24, 24);
    /**
     * A fixed 150x24 preferred size gives the name column the same preferred width in every row.
     */
    private static final Dimension labelSize = new Dimension(150, 24);
    private static final Dimension colorPreviewSize = new Dimension(50, 24);
    private static final Dimension buttonSize = new Dimension(24, 24);
    /*-----------------------------
     *  V A R S
     *-----------------------------*/

    private final ChartSettings chartSettings;
    private final BookmapBottomPanelSettings bottomPanelSettings;
    private JToggleButton graphToggle;
    private JToggleButton widgetToggle;
    private JLabel nameLabel;
    private JButton colorButton, settingsButton;
    private Component parentComponent;
    /**
     * Holds the lambda that is handed, inside a wrapper, to the indicator's color interface, so
     * the row itself keeps a reference to it for as long as the row exists.
     */
    private ColorsChangedListener colorsListener;
    /**
     * Used for colors only when the indicator has no color interface of its own; see applyColor
     * and refreshColorPreview.
     */
    private ColorManager colorStorage = ColorManager.getInstance();
    /**
     * fullName keys the saved indicator settings; ownerId is passed with every get and set on the
     * indicator's color interface.
     */
    private final String fullName, ownerId;
    private Layer1ApiUserMessageModifyIndicator indicator;
    private IndicatorRowListener rowListener;
    private ColorBarPanel colorPreview;

    /*-----------------------------
     *  I N I T I A L I Z A T I O N
     *-----------------------------*/

    public IndicatorRow(String ownerId, Layer1ApiUserMessageModifyIndicator indicator, IndicatorRowListener listener,
                        ChartSettings chartSettings,
                        Component parentComponent) {
        // Order matters: buildControls must create the toggles, label and color bar before
        // applySettings writes into them.
        setLayout(new GridBagLayout());
        this.parentComponent = parentComponent;
        this.ownerId = ownerId;
        this.chartSettings = chartSettings;
        this.bottomPanelSettings = chartSettings.getBookmapBottomPanelSettings();
        this.indicator = indicator;
        this.rowListener = listener;
        fullName = indicator.fullName;
        buildControls();
        // Loads the stored settings for this fullName. Because applySettings uses setSelected,
        // which fires no action events, loading neither saves nor notifies the listener.
        applySettings(bottomPanelSettings.getIndicatorSettingsCopy(indicator.fullName, indicator));
        // Without a color interface no subscription is made, and the color bar changes only when
        // refreshColorPreview is called.
        if (indicator.colorInterface != null) {
            colorsListener = () -> {
                refreshColorPreview();
            };
            indicator.colorInterface.addColorChangeListener(new WeakReferenceColorsChangedListener(colorsListener));
        }
    }

    private void buildControls() {
        graphToggle = createToggleButton();
        add(graphToggle);
        // Passes only the graph flag, with the other four arguments null. The chart settings are
        // saved on every click, before the listener hears of it.
        graphToggle.addActionListener(e -> {
            bottomPanelSettings.setIndicatorSettings(fullName, graphToggle.isSelected(),
                    null,
                    null, null, null);
            SettingsManager.getInstance().saveChartSettings(chartSettings);
            rowListener.onGraphToggled();
        });
        if (graphToggle.isEnabled()) {
			graphToggle.setToolTipText("Show/hide indicator's graph");
		}
        graphToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/indicators_config_1.png", BuildFlags.iconColor));
        graphToggle.setBackground(Utils.getUiColor("PopupMenu.background"));

        widgetToggle = createToggleButton();
        add(widgetToggle);
        widgetToggle.addActionListener(e -> {
            bottomPanelSettings.setIndicatorSettings(fullName, null,
                    widgetToggle.isSelected(),
                    null, null, null);
            SettingsManager.getInstance().saveChartSettings(chartSettings);
            rowListener.onWidgetToggled();
        });
        // Indicators without widget support get a disabled widget toggle, and applySettings also
        // forces it unselected for them.
        widgetToggle.setEnabled(indicator.isSupportWidget);
        if (widgetToggle.isEnabled()) {
            widgetToggle.setToolTipText("Show/hide indicator's widget");
        }
        widgetToggle.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/indicators_config_2.png", BuildFlags.iconColor));
        widgetToggle.setBackground(Utils.getUiColor("PopupMenu.background"));

        // The color bar doubles as a click target that opens a color chooser for the indicator's
        // main color.
        colorPreview = new ColorBarPanel(); {
            colorPreview.setPreferredSize(colorPreviewSize);
            colorPreview.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        // hide the menu before showing the color dialog
                        rowListener.hideMenu();
                        // showDialog blocks until the dialog closes and returns null on cancel,
                        // which changes nothing; a scheme without a main color name also leaves
                        // colors untouched.
                        Color newColor = JColorChooser.showDialog(parentComponent, "Choose color for " + indicator.userName + " indicator",
                                colorPreview.getBarColor());
                        if (newColor != null) {
                            String colorName = indicator.indicatorColorScheme.getMainColorName();
                            if (colorName != null) {
                                applyColor(colorName, newColor);
                                rowListener.onColorsChanged();
                            }
                        }
                    }
                    super.mouseClicked(e);
                }
            });
        }
        // An empty label with the color bar's sizes fills the third column when color settings are
        // hidden, so the later columns keep their positions.
        JLabel blankColorPreview = new JLabel(""); {
            blankColorPreview.setPreferredSize(colorPreview.getPreferredSize());
            blankColorPreview.setMinimumSize(colorPreview.getMinimumSize());
            blankColorPreview.setMaximumSize(colorPreview.getMaximumSize());
        }
        // These first adds are repeated with GridBag constraints at the end of the method.
        // Container.add removes a component from its container before adding it again, so each
        // control ends up there once, in its own column.
        add(indicator.isShowColorSettings ? colorPreview : blankColorPreview);

        nameLabel = new JLabel();
        add(nameLabel);
        nameLabel.setPreferredSize(labelSize);

        // Same path as a click on the color bar, but through the picker button: a null color or a
        // missing main color name changes nothing.
        colorButton = ColorPickerFactory.createColorButton(new ColorPickerFactory.ColorPickCallback() {
            public void onColorPicked(Color color) {
                if (color != null) {
                    String colorName = indicator.indicatorColorScheme.getMainColorName();
                    if (colorName != null) {
                        applyColor(colorName, color);
                        rowListener.onColorsChanged();
                    }
                }
            }
        }); {
            colorButton.setPreferredSize(buttonSize);
            BuildFlags.placementBinder.accept(colorButton, Placement.COLORS_CONFIG); // mark the button as part of the colors config placement
            colorButton.putClientProperty(ButtonKind.class, ButtonKind.ICON);
        }
        JLabel blankColorButton = new JLabel(""); {
            blankColorButton.setPreferredSize(colorButton.getPreferredSize());
            blankColorButton.setMinimumSize(colorButton.getMinimumSize());
            blankColorButton.setMaximumSize(colorButton.getMaximumSize());
        }
        add(indicator.isShowColorSettings ? colorButton : blankColorButton);

        settingsButton = new JButton(); {
			try {
				// The icon bytes are loaded with BuildFlags.iconColor and scaled to 18x18 to sit
				// inside the 24x24 button. If loading throws IOException, the button shows a "*"
				// text instead.
				ImageIcon settingsIcon = new ImageIcon(IconLoader.loadIconBytes("resources/icons/newBookmapLAF/bottomPanel/iconSettings.png", BuildFlags.iconColor));
				ImageIcon scaledSettingsIcon = new ImageIcon(settingsIcon.getImage().getScaledInstance(18, 18, java.awt.Image.SCALE_SMOOTH));
				settingsButton.setIcon(scaledSettingsIcon);
			} catch (IOException e) {
				e.printStackTrace();
				settingsButton.setText("*");
			}
        }
        add(settingsButton);
        // Only indicators that allow it open their settings from here. Otherwise the button stays
        // in place but is disabled.
        if (indicator.isEnableSettingsFromConfigPopup) {
            settingsButton.addActionListener(e -> {
                rowListener.showIndicatorSettings(indicator.ownerClassName, indicator.fullName);
            });
        } else {
			settingsButton.setEnabled(false);
		}
        settingsButton.setPreferredSize(buttonSize);
        BuildFlags.placementBinder.accept(settingsButton, Placement.COLORS_CONFIG); // mark the button as part of the colors config placement
        settingsButton.putClientProperty(ButtonKind.class, ButtonKind.ICON);

        // Six cells in row 0, columns 0 to 5, in this order: graph, widget, color bar or blank,
        // name, color button or blank, settings. VERTICAL fill stretches each control to the row
        // height, and FIRST_LINE_START pins it to the top left of its cell.
        Insets insets = new Insets(5, 3, 5, 3);
        GridBagConstraints positioner = new GridBagConstraints();
        positioner.gridx=0;
        positioner.gridy=0;
        positioner.insets = insets;
        positioner.anchor = GridBagConstraints.FIRST_LINE_START;
        positioner.fill = GridBagConstraints.VERTICAL;
        add(graphToggle, positioner);
        positioner.gridx++;
        add(widgetToggle, positioner);
        positioner.gridx++;
        add(indicator.isShowColorSettings ? colorPreview : blankColorPreview, positioner);
        positioner.gridx++;
        add(nameLabel, positioner);
        positioner.gridx++;
        add(indicator.isShowColorSettings ? colorButton : blankColorButton, positioner);
        positioner.gridx++;
        add(settingsButton, positioner);
        positioner.gridx++;
    }

    /**
     * Called by {@link IndicatorsConfigMenu} to generate toggles of the same size.
     */
    public static JToggleButton createToggleButton() {
        // Minimum, preferred and maximum sizes are all 24x24, so layouts can neither stretch nor
        // shrink the toggle. The 10-pixel empty border replaces the default border.
        JToggleButton toggle = new JToggleButton(); {
            toggle.setPreferredSize(iconSize);
            toggle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            toggle.setMinimumSize(iconSize);
            toggle.setMaximumSize(iconSize);
            BuildFlags.placementBinder.accept(toggle, Placement.INDICATORS_CONFIG); // mark the toggle as part of the indicators config placement
        }
        return toggle;
    }

    /*-----------------------------
     *  M E T H O D S 
     *-----------------------------*/

    private void applyColor(String colorName, Color color) {
        // Indicators with a color interface store the color there under ownerId and color name;
        // the others store it in ColorManager under the color name alone.
        if (indicator.colorInterface != null) {
            indicator.colorInterface.setColor(ownerId, colorName, color);
        } else {
            colorStorage.setColor(colorName, color);
        }
    }

    private void applySettings(BookmapBottomPanelSettings.IndicatorSettings s) {
        // Example: a saved widgetIsVisible of true on an indicator whose isSupportWidget is false
        // leaves the widget toggle unselected, so isWidgetVisible reports false for that row.
        graphToggle.setSelected(s.graphIsVisible);
        widgetToggle.setSelected(s.widgetIsVisible && indicator.isSupportWidget);
        // set texts etc
        nameLabel.setText(indicator.userName);
        refreshColorPreview();
    }
    /**
     * Reads the toggle, not the saved settings; the menu's getEnabledIndicatorNames relies on
     * this.
     */
    public boolean isWidgetVisible() {
        return widgetToggle.isSelected();
    }

    public void refreshColorPreview() {
        // Deferred with invokeLater, so a call from any thread updates the bar on the event thread
        // after events already queued. Nothing happens when the scheme has no main color name or
        // color settings are hidden, since the bar is then not shown.
        SwingUtilities.invokeLater(() -> {
            String colorName = indicator.indicatorColorScheme.getMainColorName();
            if (colorName != null && indicator.isShowColorSettings) {
                Color barColor = Color.WHITE;
                if (indicator.colorInterface != null) {
                    barColor = indicator.colorInterface.getColor(ownerId, colorName);
                } else {
                    // A color missing from ColorManager falls back to the scheme's default color.
                    barColor = colorStorage.getColorOrDefault(colorName, indicator.indicatorColorScheme.getDefaultColor());
                }
                colorPreview.setBarColor(barColor);
            }
        });
    }

    public void setWidgetSelected(boolean enabled) {
        // doClick runs the toggle's action listener, so a change here saves settings and notifies
        // the listener just like a user click; when the state already matches, nothing fires. On a
        // disabled toggle the click has no effect.
        if (widgetToggle.isSelected() != enabled) {
            widgetToggle.doClick(0);
        }
    }

    public void setGraphSelected(boolean enabled) {
        // Same rule as setWidgetSelected, applied to the graph toggle.
        if (graphToggle.isSelected() != enabled) {
            graphToggle.doClick(0);
        }
    }
}
