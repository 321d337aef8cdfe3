/*
 * Wraps a caller-supplied text field in a panel that overlays a small icon at the field's trailing
 * edge. OverlayLayout stacks a transparent grid panel holding the icon label on top of the field,
 * so both cover the same area. Text, enablement, visibility, tooltip, focus, key and focus
 * listeners and change callbacks are passed on to the field, so callers can treat the panel as the
 * field. setAttribute tags the field with a MessageType client property and repaints it for any
 * painter that reads that property.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IconTextFieldPanel extends JPanel {

    public final JTextField textField;
    private JLabel iconLabel;
    
    public IconTextFieldPanel(JTextField textField) {
        // OverlayLayout gives every child the same area; the icon panel, added first at index 0,
        // sits above the field in z-order.
        setLayout(new OverlayLayout(this));
        JPanel iconPanel = new JPanel();
        add(iconPanel);
        iconPanel.setOpaque(false);
        iconPanel.setBackground(new Color(0,0,0,0));
        this.textField = textField;
        add(this.textField);
        // The overlay covers the field, so it takes the field's cursor to keep the text cursor
        // showing over it.
        iconPanel.setCursor(this.textField.getCursor());
        GridBagLayout gbl_iconPanel = new GridBagLayout();
        // Column 0 has weight 1 and takes all spare width, which pushes the label in column 1
        // against the right edge, 5 pixels in.
        gbl_iconPanel.columnWidths = new int[]{1, 1, 0};
        gbl_iconPanel.rowHeights = new int[]{1, 0};
        gbl_iconPanel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        gbl_iconPanel.rowWeights = new double[]{1.0, Double.MIN_VALUE};
        iconPanel.setLayout(gbl_iconPanel);
        iconLabel = new JLabel("");
        iconLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        GridBagConstraints gbc_iconLabel = new GridBagConstraints();
        gbc_iconLabel.insets = new Insets(0, 0, 0, 5);
        gbc_iconLabel.gridx = 1;
        gbc_iconLabel.gridy = 0;
        iconPanel.add(iconLabel, gbc_iconLabel);
    }

    /**
     * False tells Swing that the children overlap, so repaints of the field also repaint the icon
     * layer above it.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    public void setText(String text) {
        this.textField.setText(text);
    }

    public void setAttribute(MessageType type) {
        textField.putClientProperty(MessageType.class, type);
        textField.repaint();
    }

    public String getText() {
        return this.textField.getText();
    }
    
    public void setIconTooltip(String tooltip) {
        this.iconLabel.setToolTipText(tooltip);
    }

    public void setIcon(Icon icon) {
        // icons larger than 16x16 are scaled down to fit the field
        if (icon != null && (icon.getIconWidth() > 16 || icon.getIconHeight() > 16)) {
            // Example: a 32x24 ImageIcon becomes 16x16 and does not keep its aspect ratio; the
            // cast requires oversized icons to be ImageIcon instances.
            icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
        }
        this.iconLabel.setIcon(icon);
    }

    @Override
    public void requestFocus() {
        textField.requestFocus();
    }

    public void addChangeCallback(final Runnable callback) {
        // The listener is attached to the document the field holds at this moment, and it runs the
        // callback for inserts, removals and attribute changes alike.
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent event) {
                notifyChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent event) {
                notifyChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                notifyChanged();
            }

            private void notifyChanged() {
                callback.run();
            }
        });
    }

    /**
     * Key and focus events arrive at the field and not at the panel, so listeners are registered
     * there and removed from there.
     */
    @Override
    public synchronized void addKeyListener(KeyListener keyListener) {
        this.textField.addKeyListener(keyListener);
    }

    @Override
    public synchronized void removeKeyListener(KeyListener keyListener) {
        this.textField.removeKeyListener(keyListener);
    }

    @Override
    public synchronized void addFocusListener(FocusListener focusListener) {
        this.textField.addFocusListener(focusListener);
    }

    @Override
    public synchronized void removeFocusListener(FocusListener focusListener) {
        this.textField.removeFocusListener(focusListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enablement, visibility and tooltip are set on both the panel and the field so the two
        // stay in step.
        super.setEnabled(enabled);
        this.textField.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean enabled) {
        super.setVisible(enabled);
        this.textField.setVisible(enabled);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        this.textField.setToolTipText(text);
    }
}
