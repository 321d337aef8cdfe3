/*
 * Provides one editable row for a single color map key point: a slider for its position, add and
 * remove buttons, and a color button. The controls change the KeyPoint object directly, then
 * report through the callbacks passed in. Changes to the list, repainting and saving are left to
 * the owner.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;

import velox.common.Utils;
import velox.contrast.CustomColorMapping;
import velox.contrast.CustomColorMapping.KeyPoint;

public class KeyPointPanel extends JPanel {

    private JSlider slider;

    public KeyPointPanel(KeyPoint keyPoint, Consumer<CustomColorMapping.KeyPoint> onAdd, Consumer<KeyPoint> onRemove, Consumer<KeyPoint> onColorChanged,
            Consumer<KeyPoint> onDragged, Consumer<KeyPoint> onReleased) {
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0, 0, 0, 0};
        gbl_panel.rowHeights = new int[]{0, 0};
        gbl_panel.columnWeights = new double[]{1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gbl_panel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        this.setLayout(gbl_panel);

        slider = new JSlider();
        slider.setMaximum(1000);
        // The slider runs from 0 to 1000, but positions are scaled by 999, so x = 0.5 gives
        // round(499.5) = 500 and x = 1.0 gives 999. The value is set before the listener is added,
        // so it fires no callbacks.
        slider.setValue((int) Math.round(keyPoint.getX() * (slider.getMaximum() - 1)));
        slider.addChangeListener(ce -> {
            // Reverses the scaling above: 500 gives about 0.5005, and the top value 1000 gives
            // 1000/999, slightly above 1, which is passed to Utils.clamp with bounds 0.0 and 1.0.
            keyPoint.setX(Utils.clamp(((double) slider.getValue()) / (slider.getMaximum() - 1), 0.0, 1.0));
            onDragged.accept(keyPoint);
            // onDragged fires on every change, but onReleased only when no drag is in progress. In
            // the owner dialog, the release rebuilds all rows and replaces this panel.
            if (!slider.getValueIsAdjusting()) {
                onReleased.accept(keyPoint);
            }
        });
        {
            GridBagConstraints gbc_slider = new GridBagConstraints();
            gbc_slider.insets = new Insets(0, 0, 0, 5);
            gbc_slider.fill = GridBagConstraints.HORIZONTAL;
            gbc_slider.gridx = 0;
            gbc_slider.gridy = 0;
            this.add(slider, gbc_slider);
        }

        JButton addButton = new JButton("+");
        addButton.addActionListener(e -> {
            onAdd.accept(keyPoint);
        });
        {
            GridBagConstraints gbc_addButton = new GridBagConstraints();
            gbc_addButton.fill = GridBagConstraints.VERTICAL;
            gbc_addButton.insets = new Insets(0, 0, 0, 5);
            gbc_addButton.gridx = 1;
            gbc_addButton.gridy = 0;
            this.add(addButton, gbc_addButton);
        }

        JButton removeButton = new JButton("-");
        removeButton.addActionListener(e -> {
            onRemove.accept(keyPoint);
        });
        {
            GridBagConstraints gbc_removeButton = new GridBagConstraints();
            gbc_removeButton.fill = GridBagConstraints.VERTICAL;
            gbc_removeButton.insets = new Insets(0, 0, 0, 5);
            gbc_removeButton.gridx = 2;
            gbc_removeButton.gridy = 0;
            this.add(removeButton, gbc_removeButton);
        }

        JButton changeColorButton = new JButton("   ");
        changeColorButton.addActionListener(e -> {
            // A cancelled chooser returns null and leaves the key point and the button unchanged.
            Color selectedColor = JColorChooser.showDialog(this, "Key point color", keyPoint.getColor());
            if (selectedColor != null) {
                keyPoint.setColor(selectedColor);
                changeColorButton.setBackground(selectedColor);
                onColorChanged.accept(keyPoint);
                
            }
        });
        // The button's text is only spaces, so it shows mainly as a swatch of the current color.
        changeColorButton.setBackground(keyPoint.getColor());
        {
            GridBagConstraints gbc_changeColorButton = new GridBagConstraints();
            gbc_changeColorButton.fill = GridBagConstraints.VERTICAL;
            gbc_changeColorButton.gridx = 3;
            gbc_changeColorButton.gridy = 0;
            this.add(changeColorButton, gbc_changeColorButton);
        }
    }
}
