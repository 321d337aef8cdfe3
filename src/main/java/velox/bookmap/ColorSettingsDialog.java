/*
 * Builds a non-modal, non-resizable dialog for editing chart colors. It holds a two-column grid of
 * color items, a heatmap selector, a button that opens the indicator colors dialog, and a
 * restore-all button. Every color read and write goes through the ColorManager singleton, either
 * through the field store or through the static indicatorColors adapter that other modules also
 * use. The constructor must create the heatmap selector before it fills the color names, because
 * that step may select a default heatmap. Restoring defaults resets the store first, then reloads
 * each visual part from it, and notifies the listener once at the end.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.colors.ColorsChangedListener;
import velox.gui.colors.ColorsConfigItem;

public class ColorSettingsDialog extends BaseDialog {
   
    /**
     * Field initializers run before the constructor body, so store is ready when the selector
     * callbacks and applyDefaultTheme use it.
     */
    private ColorManager store = ColorManager.getInstance();
    /**
     * The order of names in this list fixes each item's grid cell in the constructor.
     */
    private List<String> colorsList = new ArrayList<String>();
    private List<ColorsConfigItem> colorsConfigItems = new ArrayList<ColorsConfigItem>();
    private final ArrayList<Component> componentsByFF = new ArrayList<Component>();
    private IndicatorColorsDialog indicatorColorsDialog;
    private ColormapSelector cmapChooser;
    
    private ColorsChangedListener colorsListener;
    
    /**
     * A stateless adapter: each method looks up ColorManager.getInstance() at call time, so every
     * user shares one set of named colors and listeners.
     */
    public static final IndicatorColorInterface indicatorColors = new IndicatorColorInterface() {
        @Override
        public void set(String name, Color color) {
            ColorManager.getInstance().setColor(name, color);
        }

        @Override
        public Color getOrDefault(String name, Color defaultColor) {
            return ColorManager.getInstance().getColorOrDefault(name, defaultColor);
        }
        
        @Override
        public void addColorChangeListener(ColorsChangedListener listener) {
            ColorManager.getInstance().addColorsListener(listener);
        }
    };
    

    public ColorSettingsDialog(JFrame mainFrame, final ColorsChangedListener listener) {
        super(mainFrame, false);

        this.colorsListener = listener;
        
        this.setTitle("Colors settings");

        // The selector saves the chosen heatmap name to store's color scheme, and during
        // construction it loads its first selection from there.
        cmapChooser = new ColormapSelector(listener, new ColormapSelector.ColormapCallbacks() {
            public void saveMapping(String e) { store.setColorScheme(e); }
            public String loadMapping() { return store.getColorScheme(); }
        }, 
        true,
        UiSizes.BUTTON_SIZE,
        SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable());
        
        // Registers the selector as a ColorSchemeListener, so ColorManager can pass scheme changes
        // and reloads to it.
        ColorManager.getInstance().addSchemeListener(cmapChooser);

        // Color list init
        initColorNames();
        indicatorColorsDialog = new IndicatorColorsDialog(this, listener);
        
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        
        JPanel colorsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints cc = new GridBagConstraints();
        cc.gridy = 0;
        mainPanel.add(colorsPanel, cc);
        
        cc.gridy = 1;
        cc.fill = GridBagConstraints.HORIZONTAL;
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        mainPanel.add(separator, cc);
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 2;
        c.anchor = GridBagConstraints.LINE_START;
        RestoreAllPanel restoreAllPanel = new RestoreAllPanel(() -> {
            restoreDefaults();
        });
        mainPanel.add(restoreAllPanel, c);
        
        // init config items
        for (String colName : colorsList) {
            ColorsConfigItem configItem = new ColorsConfigItem(colName, 
                                                               ColorManager.defaultColors.get(colName),
                                                               indicatorColors,
                                                               listener);
            colorsConfigItems.add(configItem);
        }
        //add config items to panel
        Insets insets = new Insets(10, 10, 10, 10);
        GridBagConstraints colorsPanelGridC = new GridBagConstraints();
        colorsPanelGridC.insets = insets;
        colorsPanelGridC.anchor = GridBagConstraints.FIRST_LINE_END;
        int i = 0;
        // Items fill the grid left to right, two per row: item i goes to column i % 2 and row i /
        // 2. With 26 items, rows 0 to 12 are full and the loop ends with i = 26.
        for (;i < colorsConfigItems.size();++i) {
            ColorsConfigItem colorsConfigItem = colorsConfigItems.get(i);
            if (i % 2 == 0) colorsPanelGridC.gridx = 0;
            else colorsPanelGridC.gridx = 1;
            colorsPanelGridC.gridy = i / 2;
            colorsPanel.add(colorsConfigItem, colorsPanelGridC);
        }
        // Rounds an odd count up so the next row starts clean. With 27 items, i becomes 28, so the
        // heatmap selector and the INDICATORS button share row 14, below item 26, which sits alone
        // in row 13.
        if (i % 2 != 0) ++i;
        // heatmap chooser
        {
            colorsPanelGridC.gridx = 0;
            colorsPanelGridC.gridy = i / 2;
            colorsPanelGridC.fill = GridBagConstraints.VERTICAL;
            colorsPanel.add(cmapChooser, colorsPanelGridC);
        }  
        // Indicator colors config
        {
            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridx = 1;
            c1.gridy = i / 2;
            final JButton indicatorColorsButton = new JButton("INDICATORS");
            indicatorColorsButton.setPreferredSize(UiSizes.BUTTON_SIZE);
            
            c1.anchor = GridBagConstraints.LINE_START;
            c1.insets = new Insets(7, 20, 7, 20);
            // Each click shows the same IndicatorColorsDialog instance again, so its state carries
            // over between openings.
            indicatorColorsButton.addActionListener((actionevent) -> {
                indicatorColorsDialog.setVisible(true);
            });
            
            colorsPanel.add(indicatorColorsButton, c1);
        }
        {//  right separator
            GridBagConstraints c1 = new GridBagConstraints();
            c1.anchor = GridBagConstraints.FIRST_LINE_START;
            c1.gridx = 1;
            c1.gridy = 0;
            // Anchored at the left edge of column 1, it spans from row 0 through the selector row,
            // i / 2 + 1 rows in all, and so divides the two columns.
            c1.gridheight = i / 2 + 1;
            c1.fill = GridBagConstraints.VERTICAL;
            JSeparator rightSeparator = new JSeparator();
            rightSeparator.setOrientation(JSeparator.VERTICAL);
            colorsPanel.add(rightSeparator, c1);
        }
        {// horizontal separators
            GridBagConstraints c1 = new GridBagConstraints();
            // Adds one separator per item row, from 0 through i / 2 - 1, each spanning both
            // columns and anchored to the bottom of its row; the selector row gets none. With i =
            // 28 that covers rows 0 to 13.
            for (int row = 0; row <= i / 2 - 1; row++) {
                JSeparator rowSeparator = new JSeparator();
                c1.anchor = GridBagConstraints.PAGE_END;
                c1.gridx = 0;
                c1.fill = GridBagConstraints.HORIZONTAL;
                c1.gridwidth = 2;
                c1.gridy = row;
                colorsPanel.add(rowSeparator, c1);
            }
        }
        
        colorsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        this.add(mainPanel);
        pack();
        this.setResizable(false);
        this.setLocationRelativeTo(mainFrame);
        // Visibility flags are applied again each time the dialog is shown, and pack then refits
        // the window to the components that are now visible.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updateComponentVisibility();
                pack();
            }
        });
    }

    public void updateColors() {
        for (ColorsConfigItem colorsConfigItem : this.colorsConfigItems) {
            colorsConfigItem.updateColor();
        }
    }
    
    /**
     * Each component in componentsByFF takes the current global flag value, which hides or shows
     * it.
     */
    public void updateComponentVisibility() {
        for (Component c : componentsByFF) {
            c.setVisible(FeatureFlags.flaggedComponentsVisible);
        }
    }

    /**
     * Order matters here. The store is reset first so that applyDefaultTheme and each reload read
     * the reset values, and the listener is told last, once, after all parts are updated.
     */
    public void restoreDefaults() {
        store.resetToDefaultSettings();
        applyDefaultTheme();
        for (ColorsConfigItem colorsConfigItem : colorsConfigItems) {
            colorsConfigItem.onRestore(false);
        }
        // Reloads the saved scheme name through the selector's callbacks and applies it, then has
        // ColorManager notify its scheme listeners.
        cmapChooser.reloadMapping();
        indicatorColorsDialog.restoreColors();
        colorsListener.onColorsChanged();
    }

    public void updateIndicator(Layer1ApiUserMessageModifyIndicator msg) {
        indicatorColorsDialog.addIndicatorColors(msg);
    }
    
    public void clearIndicator(Layer1ApiUserMessageModifyIndicator msg) {
        indicatorColorsDialog.removeIndicatorColors(msg);
    }
    
    /**
     * Fills colorsList with the fixed color names. The hidden volume and large lot tracker entries
     * are added only when their chart option flags are set, and each one shifts every later item
     * by one grid cell. The method ends by applying the default heatmap, so cmapChooser must
     * already exist.
     */
    private void initColorNames() {
        colorsList.add("Buyers");
        colorsList.add("Sellers");
        colorsList.add("Best bid line");
        colorsList.add("Best ask line");
        colorsList.add("Last Price");
        if (FeatureFlags.ChartOptions.allowHidden) {
            colorsList.add("Hidden Volume");
        }
        colorsList.add("Text Highlight");
        colorsList.add("Time Line");
        colorsList.add("Price Foreground");
        colorsList.add("Time Axis");
        colorsList.add("Closed trading hours");
        colorsList.add("Buy Orders");
        colorsList.add("Pending Orders");
        colorsList.add("Sell Orders");
        colorsList.add("Order Queue");
        if (FeatureFlags.ChartOptions.allowLTracker) {
            colorsList.add("Large Lot Tracker");
        }
        colorsList.add("Buy Trades Circles");
        colorsList.add("Sell Trades Circles");
        colorsList.add("Crosshair");
        
        colorsList.add("Active drawing frame");        
        colorsList.add("Candlestick up");
        colorsList.add("Candlestick down");
        colorsList.add("Candlestick shadow");
        colorsList.add("OLHC Open price");
        colorsList.add("OLHC Close price");
        colorsList.add("OLHC High price");
        colorsList.add("OLHC Low price");
        colorsList.add("VWAP Line");
        
        applyDefaultTheme();
    }
    
    /**
     * Leaves the heatmap alone when a scheme is already stored. Otherwise only the CT edition gets
     * a default: it selects the map named Blue through cmapChooser, and selectName applies and
     * saves whatever it ends up selecting.
     */
    private void applyDefaultTheme() {
        boolean overridden = store.isColorSchemeSet();
        if (overridden) {
            return;
        }
        
        if (FeatureFlags.edition == FeatureFlags.EditionKind.CT) {
            // Default heatmap for this edition
            cmapChooser.selectName("Blue");
        }
    }
}
