/*
 * Edits, one at a time, the list of custom color schemes kept as JSON under the
 * "custom-color-maps" setting. Each action reloads the full list from the settings store, changes
 * it, and writes it back through saveMappings, which also makes ColorMapRegistry reload. The shown
 * scheme is held in currentMapping and its position in selectedIndex. One KeyPointPanel per key
 * point is built into keyPointsPanel, and their callbacks edit the KeyPoint objects in place,
 * repaint the gradient preview and save. onChange runs after each save of the current scheme.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import velox.contrast.CustomColorMapping;

public class CustomColorMapDialog extends JDialog {

    private static final Gson gson = new Gson();
    
    /**
     * Replaced by showMapping with the entry loaded from settings; the key point rows and the
     * gradient painter all work on this object.
     */
    private CustomColorMapping currentMapping = new CustomColorMapping();
    /**
     * Callers move this before calling showMapping, which reads the index it is given but does not
     * store it; saveCurrentMapping writes back at this position.
     */
    private int selectedIndex = 0;
    
    private final JPanel mainPanel = new JPanel();
    private JPanel keyPointsPanel;
    private JPanel gradientPanel;
    private JCheckBox splinesCheckBox;
    private JButton previousButton;
    private JLabel indexLabel;
    private JButton nextButton;
    private JButton newSchemeButton;
    private JButton okButton;
    private JButton deleteSchemeButton;
    
    /**
     * True while showMapping loads a scheme, so the splines checkbox listener does not write back
     * during the load.
     */
    private boolean updating = true;
    
    private Runnable onChange;
    
    public CustomColorMapDialog(Runnable onChange) {
        this.onChange = onChange;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setModal(true);
        
        setBounds(100, 100, 594, 405);
        getContentPane().setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        gbl_panel.rowHeights = new int[] { 0, 0, 80, 0, 0 };
        gbl_panel.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
        gbl_panel.rowWeights = new double[] { 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
        mainPanel.setLayout(gbl_panel);

        splinesCheckBox = new JCheckBox("Use splines (linear if unchecked)");
        splinesCheckBox.addActionListener(e -> {
            if (!updating) {
                currentMapping.setUseSplines(splinesCheckBox.isSelected());
                gradientPanel.repaint();
                saveCurrentMapping();
            }
        });
        {
            GridBagConstraints gbc_splinesCheckBox = new GridBagConstraints();
            gbc_splinesCheckBox.gridwidth = 8;
            gbc_splinesCheckBox.anchor = GridBagConstraints.WEST;
            
            gbc_splinesCheckBox.insets = new Insets(0, 0, 5, 0);
            gbc_splinesCheckBox.gridx = 0;
            gbc_splinesCheckBox.gridy = 0;
            mainPanel.add(splinesCheckBox, gbc_splinesCheckBox);
        }

        keyPointsPanel = new JPanel();
        {
            GridBagConstraints gbc_panel_1 = new GridBagConstraints();
            
            gbc_panel_1.insets = new Insets(0, 0, 5, 0);
            gbc_panel_1.anchor = GridBagConstraints.NORTH;
            gbc_panel_1.gridwidth = 8;
            gbc_panel_1.fill = GridBagConstraints.HORIZONTAL;
            gbc_panel_1.gridx = 0;
            gbc_panel_1.gridy = 1;
            mainPanel.add(keyPointsPanel, gbc_panel_1);
        }
        
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        gbl_panel_1.columnWidths = new int[]{0};
        gbl_panel_1.rowHeights = new int[]{0};
        gbl_panel_1.columnWeights = new double[]{Double.MIN_VALUE};
        gbl_panel_1.rowWeights = new double[]{Double.MIN_VALUE};
        keyPointsPanel.setLayout(gbl_panel_1);

        gradientPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                paintGradient(gradientPanel, g);
            }
        };
        {
            GridBagConstraints gbc_panel = new GridBagConstraints();
            gbc_panel.insets = new Insets(0, 0, 5, 0);
            gbc_panel.gridwidth = 8;
            gbc_panel.fill = GridBagConstraints.BOTH;
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 2;
            mainPanel.add(gradientPanel, gbc_panel);
        }

        previousButton = new JButton("<");
        previousButton.addActionListener(e -> {
            // Previous is enabled only when selectedIndex is above zero, so the decrement stays in
            // range.
            showMapping(--selectedIndex);
        });
        {
            GridBagConstraints gbc_button = new GridBagConstraints();
            gbc_button.insets = new Insets(0, 0, 0, 5);
            gbc_button.gridx = 0;
            gbc_button.gridy = 3;
            mainPanel.add(previousButton, gbc_button);
        }

        indexLabel = new JLabel("? / ?");
        {
            GridBagConstraints gbc_label = new GridBagConstraints();
            gbc_label.insets = new Insets(0, 0, 0, 5);
            gbc_label.gridx = 1;
            gbc_label.gridy = 3;
            mainPanel.add(indexLabel, gbc_label);
        }

        nextButton = new JButton(">");
        nextButton.addActionListener(e -> {
            // Next is enabled only while another scheme follows, so the increment never passes the
            // last index.
            showMapping(++selectedIndex);
        });
        {
            GridBagConstraints gbc_nextButton = new GridBagConstraints();
            gbc_nextButton.insets = new Insets(0, 0, 0, 5);
            gbc_nextButton.gridx = 2;
            gbc_nextButton.gridy = 3;
            mainPanel.add(nextButton, gbc_nextButton);
        }

        newSchemeButton = new JButton("New scheme");
        newSchemeButton.addActionListener(e -> {
            List<CustomColorMapping> mappings = new ArrayList<>(Arrays.asList(loadMappings()));

            // Inserts the selected scheme again at its own index. With schemes A,B and index 1,
            // the saved list is A,B,B and the view stays on index 1; Gson writes the two entries
            // as separate JSON objects.
            mappings.add(selectedIndex, mappings.get(selectedIndex));

            saveMappings(mappings.toArray(new CustomColorMapping[0]));

            showMapping(selectedIndex);
        });
        {
            GridBagConstraints gbc_btnNewScheme = new GridBagConstraints();
            gbc_btnNewScheme.insets = new Insets(0, 0, 0, 5);
            gbc_btnNewScheme.gridx = 4;
            gbc_btnNewScheme.gridy = 3;
            mainPanel.add(newSchemeButton, gbc_btnNewScheme);
        }

        deleteSchemeButton = new JButton("Delete scheme");
        deleteSchemeButton.addActionListener(e -> {
            List<CustomColorMapping> mappings = new ArrayList<>(Arrays.asList(loadMappings()));

            // Delete is enabled only when there is more than one scheme, so at least one remains.
            mappings.remove(selectedIndex);

            saveMappings(mappings.toArray(new CustomColorMapping[0]));

            // Selection moves to the preceding scheme. Deleting index 0 is pulled back to 0, which
            // then shows what was at index 1.
            selectedIndex--;
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

            showMapping(selectedIndex);
        });
        {
            GridBagConstraints gbc_btnDeleteScheme = new GridBagConstraints();
            gbc_btnDeleteScheme.insets = new Insets(0, 0, 0, 5);
            gbc_btnDeleteScheme.gridx = 5;
            gbc_btnDeleteScheme.gridy = 3;
            mainPanel.add(deleteSchemeButton, gbc_btnDeleteScheme);
        }
        
        okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            dispose();
        });
        {
            GridBagConstraints gbc_okButton = new GridBagConstraints();
            
            gbc_okButton.gridx = 7;
            gbc_okButton.gridy = 3;
            mainPanel.add(okButton, gbc_okButton);
        }

        // Builds the first view; if nothing is stored yet, showMapping creates and saves a default
        // scheme.
        showMapping(0);
    }

    private void showMapping(int index) {
        updating = true;
        
        CustomColorMapping[] mappings = loadMappings();
        // A missing or empty setting is replaced by one new scheme, so index 0 is valid from here
        // on.
        if (mappings.length == 0) {
            mappings = new CustomColorMapping[] { new CustomColorMapping() };
            saveMappings(mappings);
        }

        currentMapping = mappings[index];

        // The buttons are set from the loaded list. With 3 schemes at index 2, the label reads
        // "3/3", next is off and previous is on.
        deleteSchemeButton.setEnabled(mappings.length > 1);

        nextButton.setEnabled(index < mappings.length - 1);
        previousButton.setEnabled(index > 0);

        indexLabel.setText((index + 1) + "/" + mappings.length);

        rebuildKeyPoints();

        splinesCheckBox.setSelected(currentMapping.isUseSplines());
        
        updating = false;
    }

    /**
     * Loads the stored list, overwrites the entry at selectedIndex with the scheme in memory, and
     * saves all entries back.
     */
    private void saveCurrentMapping() {
        CustomColorMapping[] mappings = loadMappings();
        mappings[selectedIndex] = currentMapping;
        saveMappings(mappings);

        if (onChange != null) {
            onChange.run();
        }
    }

    private void rebuildKeyPoints() {
        // A scheme is never shown without key points: an empty one gets a black point at 0.0,
        // including after its last point is removed.
        if (currentMapping.size() == 0) {
            currentMapping.addKeyPoint(new CustomColorMapping.KeyPoint(Color.BLACK, 0.0));
        }

        // Sorted before the rows are built, because each row's gridy is its list position.
        currentMapping.sort();

        // All old KeyPointPanels are dropped and new ones created, so adding, removing and
        // releasing a slider all rebuild every row.
        keyPointsPanel.removeAll();

        List<CustomColorMapping.KeyPoint> keyPoints = currentMapping.getKeyPoints();

        for (int k = 0; k < keyPoints.size(); k++) {

            final CustomColorMapping.KeyPoint keyPoint = keyPoints.get(k);

            final GridBagConstraints gbc_keyPointPanel = new GridBagConstraints();

            gbc_keyPointPanel.gridy = k;
            gbc_keyPointPanel.gridx = 1;
            gbc_keyPointPanel.weightx = 1;
            gbc_keyPointPanel.fill = GridBagConstraints.HORIZONTAL;
            gbc_keyPointPanel.insets = new Insets(5, 0, 0, 0);

            KeyPointPanel keyPointPanel = new KeyPointPanel(keyPoint, this::addKeyPoint, this::removeKeyPoint, this::onKeyPointColorChanged, this::onKeyPointDragged, this::onKeyPointReleased);
            keyPointsPanel.add(keyPointPanel, gbc_keyPointPanel);
        }

        keyPointsPanel.revalidate();
        keyPointsPanel.repaint();

        gradientPanel.repaint();

        // This save also runs onChange, including while showMapping is loading.
        saveCurrentMapping();
    }

    private void addKeyPoint(CustomColorMapping.KeyPoint keyPoint) {
        // The copy keeps the color and is placed 0.00001 to the right, so 0.3 gives 0.30001.
        currentMapping.addKeyPoint(new CustomColorMapping.KeyPoint(keyPoint.getColor(), keyPoint.getX() + 0.00001));
        rebuildKeyPoints();
        saveCurrentMapping();
    }

    private void removeKeyPoint(CustomColorMapping.KeyPoint keyPoint) {
        currentMapping.removeKeyPoint(keyPoint);
        rebuildKeyPoints();
        saveCurrentMapping();
    }

    private void onKeyPointColorChanged(CustomColorMapping.KeyPoint keyPoint) {
        gradientPanel.repaint();
        saveCurrentMapping();
    }

    /**
     * Dragging only repaints and saves; the rows are rebuilt once the slider is released, through
     * onKeyPointReleased.
     */
    private void onKeyPointDragged(CustomColorMapping.KeyPoint keyPoint) {
        gradientPanel.repaint();
        saveCurrentMapping();
    }

    private void onKeyPointReleased(CustomColorMapping.KeyPoint keyPoint) {
        rebuildKeyPoints();
        saveCurrentMapping();
    }

    /**
     * Samples the mapping once per pixel column into a one-pixel-high image, then stretches it
     * downward from y = 5 to the panel's bottom. Column w is scaled by width - 1, so for a width
     * of 101, column 50 maps to 0.5 and the last column to 1.0.
     */
    private void paintGradient(JPanel panel, Graphics g) {
        // Built again on every paint, so any change to currentMapping shows on the next repaint.
        CustomColorMapping.ColorMapping colorMapping = currentMapping.buildMapping();
        int width = panel.getWidth();
        BufferedImage img = new BufferedImage(width, 1, BufferedImage.TYPE_INT_ARGB);

        for (int w = 0; w < width; w++) {
            img.setRGB(w, 0, colorMapping.toColor((double) w / (width - 1)).getRGB());
        }

        g.drawImage(img, 0, 5, width, panel.getHeight() - 5, null);
    }
    
    public static CustomColorMapping[] loadMappings() {
        String json = SettingsStore.getSetting("custom-color-maps");
        // With no stored setting this returns an empty array, and showMapping then creates a
        // default scheme.
        if (json == null) {
            return new CustomColorMapping[0];
        } else {
            return gson.fromJson(json, CustomColorMapping[].class);
        }
    }
    
    public static void saveMappings(CustomColorMapping[] mappings) {
        SettingsStore.putSetting("custom-color-maps", gson.toJson(mappings));        
        // Every save also reloads ColorMapRegistry's custom mappings.
        ColorMapRegistry.reloadCustomMappings();
    }
}
