/*
 * Synth combo box delegate that removes the popup border and renders list rows with its own label.
 * The renderer distinguishes three states: the row under the list selection, the row holding the
 * combo box's current item (colored from UIManager keys), and all other rows. It reads the
 * enclosing delegate's comboBox field, so it only works as an inner instance of this UI.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.synth.SynthComboBoxUI;

/**
 * @see SynthComboBoxUI
 */
public class NewBookmapComboBoxUi extends SynthComboBoxUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapComboBoxUi();
    }

    @Override
    protected ComboPopup createPopup() {
        // The cast requires the superclass popup to be a BasicComboPopup. The empty border
        // replaces its default frame.
        BasicComboPopup popup = (BasicComboPopup) super.createPopup();
        popup.setBorder(BorderFactory.createEmptyBorder());
        return popup;
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new NewBookmapComboBoxRenderer();
    }

    /**
     * List renderer that highlights the combo box's currently selected item.
     */
    class NewBookmapComboBoxRenderer extends JLabel implements ListCellRenderer<Object>, UIResource {

        public NewBookmapComboBoxRenderer() {
            super();
            // A single space instead of empty text gives the label a text height before any value
            // is rendered.
            setText(" ");
        }

        @Override
        public String getName() {
            String name = super.getName();
            // Falls back to a fixed name when none is set, so Synth style lookups by component
            // name still find this renderer.
            return name == null ? "ComboBox.renderer" : name;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Set on every render, so the label carries the list-renderer name whatever name it
            // had before.
            setName("ComboBox.listRenderer");
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                // Compares by identity, so an equal but distinct object does not get the
                // current-item colors.
                if (isSelectedItem(value)) {
                    setBackground(UIManager.getColor("ComboBox.list.background.color"));
                    setForeground(UIManager.getColor("ComboBox.list.foreground.color"));
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
            }
            setFont(list.getFont());
            if (value instanceof Icon) {
                setIcon((Icon) value);
                setText("");
            } else {
                // Null and empty values both render as a single space so the row keeps its height;
                // for example, "" is shown as " ".
                String text = (value == null) ? " " : value.toString();
                if ("".equals(text)) {
                    text = " ";
                }
                setText(text);
            }
            // comboBox is null while the delegate is not installed; the enabled state and
            // orientation are then left unchanged.
            if (comboBox != null) {
                setEnabled(comboBox.isEnabled());
                setComponentOrientation(comboBox.getComponentOrientation());
            }
            return this;
        }

        private boolean isSelectedItem(Object value) {
            return comboBox.getSelectedItem() == value;
        }
    }
}
