/*
 * Shows heatmap palettes in a combo box whose rows are drawn as color strips, with an optional
 * Heatmap label. Names come from ColorMapRegistry, plus a Manage mappings entry when custom color
 * maps are stored. Choosing a palette saves its name through the caller's callbacks, installs the
 * palette as ColorManager.integerList, notifies the colors listener, and records it as
 * lastSelection. As a ColorSchemeListener, it follows scheme changes and rebuilds its list on
 * reload while keeping the current choice.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import velox.colors.ColorsChangedListener;
import velox.config.beans.ColorSettingsNonResetable;

public class ColormapSelector extends JPanel implements ColorManager.ColorSchemeListener {

    private final JComboBox<String> mapComboBox;
    private final ColorsChangedListener colorsListener;
    private final ColormapCallbacks callbacks;
    private final ColorSettingsNonResetable colorSettings;
    /**
     * Holds the last palette actually applied; Manage mappings falls back to it, because that
     * entry is never saved or applied.
     */
    private String lastSelection;
    
    
    public interface ColormapCallbacks {
        void saveMapping(String e);
        String loadMapping();
    }
    
    public ColormapSelector(final ColorsChangedListener colorsListener, final ColormapCallbacks callbacks,
                            boolean setLabel, Dimension size, ColorSettingsNonResetable colorSettings) {
        this.colorsListener = colorsListener;
        this.callbacks = callbacks;
        this.colorSettings = colorSettings;
        
        final JLabel label = new JLabel("Heatmap");
        if (setLabel)
            this.add(label, BorderLayout.WEST);
        mapComboBox = new JComboBox<>();
        mapComboBox.setPreferredSize(size);
        if (!BuildFlags.useDefaultBorders)
            mapComboBox.setBorder(BorderFactory.createEmptyBorder(10, 4, 10, 10));
        ColormapRenderer renderer = new ColormapRenderer();
        renderer.setPreferredSize(new Dimension(size.width - 15, size.height));
        mapComboBox.setRenderer(renderer);
        
        // Items are loaded before the action listener is attached, so filling the list here
        // applies nothing.
        refreshItems();

        this.setLayout(new BorderLayout());
        
        final JPanel p = new JPanel(new GridBagLayout());
        Insets insets = new Insets(2, 10, 2, 10);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = insets;
        c.anchor = GridBagConstraints.LINE_END;
        c.fill = GridBagConstraints.VERTICAL;
        
        if (setLabel)
            p.add(label, c);
        c.gridx = 1;
        p.add(mapComboBox, c);
        this.add(p);

        mapComboBox.addActionListener((e) -> {
            // The selection is null when the combo is empty, for example while refreshItems
            // rebuilds it.
            if(getSelectedName() != null) {
                if(getSelectedName().equals("Manage mappings")) {
                    // Manage mappings is not a palette. The previous choice is restored first, and
                    // the dialog gets applySelectedMapping as its callback. After the dialog, the
                    // list is rebuilt to include any mappings it changed, and lastSelection is
                    // selected again.
                    selectName(lastSelection);
                    CustomColorMapDialog dialog = new CustomColorMapDialog(this::applySelectedMapping);
                    dialog.setVisible(true);
                    refreshItems();
                    selectName(lastSelection);
                } else {
                    applySelectedMapping();
                }
            }
        });

        // The first choice comes from the stored mapping and is applied at once through
        // selectName.
        selectName(callbacks.loadMapping());
    }
    
    private void refreshItems() {
        mapComboBox.removeAllItems();
        // Names are added in registry order, so combo index i is the i-th registry name, which is
        // what selectName relies on; Manage mappings, when added, comes last.
        for (String item : ColorMapRegistry.getMappingNames(colorSettings.isUseLegacyColormaps())) {
            mapComboBox.addItem(item);
        }
        if(SettingsStore.getSetting("custom-color-maps") != null) {
            mapComboBox.addItem("Manage mappings");
        }
    }

    class ColormapRenderer extends JPanel implements ListCellRenderer {

        private BufferedImage image;

        public Component configureRenderer(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
            // Manage mappings has no palette. A null image makes paint draw the label text
            // instead, and the background colors from the previous call are kept.
            if (value.equals("Manage mappings")) {
                image = null;
                return this;
            }
            List<Integer> colors = ColorMapRegistry.getPalette(value);
            // Builds a single row with one pixel per palette entry, which paint then stretches.
            // For example, a 256-color palette gives a 256 by 1 image, scaled to the cell size
            // minus 2 pixels each way.
            image = new BufferedImage(colors.size(), 1, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < image.getWidth(); i++) {
                image.setRGB(i, 0, colors.get(i));
            }
            
            if (isSelected) {
                this.setBackground(list.getSelectionBackground());
                this.setForeground(list.getSelectionForeground());
            }
            else {
                this.setBackground(list.getBackground());
                this.setForeground(list.getForeground());
            }
            
            return this;
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (image == null) {
                g.drawString("Manage mappings", 1, this.getHeight() / 2);
            }
            
            else {
                g.drawImage(image, 1, 1, this.getWidth() - 2, this.getHeight() - 2, null);
            }
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            return configureRenderer(list, (String)value, index, isSelected, cellHasFocus);
        }

    }
    
    private void applySelectedMapping() {
        String selected = getSelectedName();
        if(!selected.equals("Manage mappings")) {
            callbacks.saveMapping(selected);

            ColorManager.integerList = ColorMapRegistry.getPalette(selected);
            colorsListener.onColorsChanged();
            lastSelection = selected;
        }
    }
    
    public String getSelectedName() {
        return (String) mapComboBox.getSelectedItem();
    }
    
    /**
     * Selects the combo index of the matching registry name. An unknown name falls back to index
     * 0, and null leaves the selection unchanged. applySelectedMapping then runs in every case on
     * whatever is selected.
     */
    public void selectName(String name) {
        boolean matched = false;
        if (name != null) {
            List<String> mapNames = ColorMapRegistry.getMappingNames(colorSettings.isUseLegacyColormaps());
            for (int i = 0; i < mapNames.size(); ++i) {
                String mapName = mapNames.get(i);
                if (mapName.equals(name)) {
                    mapComboBox.setSelectedIndex(i);
                    matched = true;
                }
            }
            if (!matched && mapNames.size() > 0) {
                mapComboBox.setSelectedIndex(0);
            }
        }
        applySelectedMapping();
    }
    
    public void reloadMapping() {
        selectName(callbacks.loadMapping());
        ColorManager.getInstance().notifyColorSchemeChanged();
    }

    @Override
    public void onColorSchemeChanged(String scheme) {
        selectName(scheme);
    }

    @Override
    public void onColorSchemeReloaded() {
        // Read before refreshItems, because refreshItems empties the combo and loses the current
        // choice.
        String desiredSelection = (String)mapComboBox.getSelectedItem();
        refreshItems();
        selectName(desiredSelection);
    }
}
